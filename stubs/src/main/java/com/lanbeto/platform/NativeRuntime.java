// Stand-in of the host platform's runtime dispatch. There is one JVM here, so nothing is
// redirected; the stand-in only holds the last object given.
package com.lanbeto.platform;

/**
 * Chooses where the platform dispatches calls for an object.
 */
public final class NativeRuntime {
    private static volatile Object m_preferredDispatch = null;

    private NativeRuntime() {
    }

    /**
     * Prefer this JVM for calls to the object.
     *
     * @param object The object whose calls are dispatched here
     */
    public static void setPreferredDispatch(final Object object) {
        m_preferredDispatch = object;
    }
}
