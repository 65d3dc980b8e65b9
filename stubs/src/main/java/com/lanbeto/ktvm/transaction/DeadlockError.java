// Stand-in of the host platform's transaction deadlock error. The stand-in has no transactions,
// so nothing here throws it; Target passes it on when a command does.
package com.lanbeto.ktvm.transaction;

/**
 * Thrown when a transaction is chosen to end a deadlock.
 */
public class DeadlockError extends Error {
    private static final long serialVersionUID = 1L;
}
