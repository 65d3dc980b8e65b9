// Stand-in of the host platform's holder for a value passed in and out of a call.
package com.lanbeto.platform;

/**
 * Holds one value.
 *
 * @param <T> The type of the value
 */
public class InOutParameter<T> {
    private final T m_value;

    /**
     * @param value The value held
     */
    public InOutParameter(final T value) {
        m_value = value;
    }

    /**
     * @return The value held
     */
    public T getValue() {
        return m_value;
    }
}
