// Stand-in of the host platform's delete callback for managed objects.
package com.lanbeto.platform;

/**
 * Implemented by a managed object that must act when it is deleted.
 */
public interface DeleteTrigger {
    /**
     * Called by {@link ManagedObject#delete(Object)} as the object is deleted.
     */
    void uponDelete();
}
