// Stand-in of the host platform's list of key field values for a KeyQuery.
package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Field names and the values a query matches them with, in the key's order.
 */
public class KeyFieldValueList {
    final List<String> m_fields = new ArrayList<>();
    final List<Object> m_values = new ArrayList<>();

    /**
     * @param field The name of a key field
     * @param value The value it must hold
     */
    public void add(final String field, final Object value) {
        m_fields.add(field);
        m_values.add(value);
    }
}
