// Stand-in of the host platform's store of managed objects: a set of objects in this JVM, found
// through KeyQuery.
package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The store of managed objects.
 */
public final class ManagedObject {
    private static final Set<Object> m_store = Collections.newSetFromMap(new IdentityHashMap<>());

    private ManagedObject() {
    }

    /**
     * Delete a managed object: take it out of the store and call its
     * {@link DeleteTrigger#uponDelete()} when it has one.
     *
     * @param object The object to delete
     */
    public static void delete(final Object object) {
        synchronized (ManagedObject.class) {
            m_store.remove(object);
        }
        if (object instanceof DeleteTrigger) {
            ((DeleteTrigger) object).uponDelete();
        }
    }

    /**
     * @param object A managed object
     * @return The object's identity hash
     */
    public static int hashCode(final Object object) {
        return System.identityHashCode(object);
    }

    /*
     * The store is guarded by this class's lock, which KeyQuery holds across a look-up and the
     * creation that follows it.
     */
    static synchronized void store(final Object object) {
        m_store.add(object);
    }

    static synchronized List<Object> stored() {
        return new ArrayList<>(m_store);
    }
}
