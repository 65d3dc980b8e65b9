// Stand-in of the host platform's key query over the store of managed objects.
package com.lanbeto.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * A query for the one managed object whose key fields hold the given values.
 *
 * @param <T> The class of the objects queried
 */
public class KeyQuery<T> {
    private final Class<T> m_type;
    private final String m_keyName;
    private KeyFieldValueList m_key = null;

    KeyQuery(final Class<T> type, final String keyName) {
        m_type = type;
        m_keyName = keyName;
    }

    /**
     * @param key The key fields and the values they must hold
     */
    public void defineQuery(final KeyFieldValueList key) {
        m_key = key;
    }

    /**
     * @param lockMode How to lock the result
     * @return The stored object that matches, or null
     */
    public T getSingleResult(final LockMode lockMode) {
        for (Object object : ManagedObject.stored()) {
            if (m_type.isInstance(object) && matches(object)) {
                return m_type.cast(object);
            }
        }
        return null;
    }

    /**
     * Return the stored object that matches, or else create one through the class's constructor
     * that takes the key values in order, store it and return it.
     *
     * @param lockMode How to lock the result
     * @param additionalFields Fields beyond the key for a created object; the library passes
     *        none, and the stand-in sets none
     * @return The object found or created
     */
    public T getOrCreateSingleResult(final LockMode lockMode, final KeyFieldValueList additionalFields) {
        synchronized (ManagedObject.class) {
            T result = getSingleResult(lockMode);
            if (result == null) {
                result = create();
                ManagedObject.store(result);
            }
            return result;
        }
    }

    private boolean matches(final Object object) {
        for (int i = 0; i < m_key.m_fields.size(); i++) {
            try {
                if (!Objects.equals(field(object.getClass(), m_key.m_fields.get(i)).get(object), m_key.m_values.get(i))) {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private T create() {
        Object[] values = m_key.m_values.toArray();
        for (Constructor<?> constructor : m_type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == values.length) {
                try {
                    constructor.setAccessible(true);
                    return m_type.cast(constructor.newInstance(values));
                } catch (IllegalArgumentException e) { //NOPMD - try the next constructor
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("cannot create " + m_type.getName(), e);
                }
            }
        }
        throw new IllegalStateException(m_type.getName() + " has no constructor for key " + m_keyName);
    }

    private static Field field(final Class<?> type, final String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) { //NOPMD - look in the superclass
            }
        }
        throw new IllegalStateException("no field " + name + " in " + type.getName());
    }
}
