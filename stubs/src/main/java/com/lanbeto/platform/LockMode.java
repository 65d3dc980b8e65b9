// Stand-in of the host platform's lock modes. The stand-in's store serializes every query, which
// is at least as strong as any mode asked for.
package com.lanbeto.platform;

/**
 * How a query locks the objects it returns.
 */
public enum LockMode {
    /** Lock for writing. */
    WRITELOCK
}
