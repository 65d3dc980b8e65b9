// Stand-in of the host platform's key manager: makes queries over the store of managed objects.
package com.lanbeto.platform;

/**
 * Makes key queries over the managed objects of one class.
 *
 * @param <T> The class of the objects queried
 */
public class KeyManager<T> {
    /**
     * Make a query for objects of a class or of its subclasses.
     *
     * @param type The class of the objects queried
     * @param keyName The name of the key; the fields given to the query make it up
     * @return A query that matches nothing until {@link KeyQuery#defineQuery} sets its fields
     */
    public KeyQuery<T> createKeyQuery(final Class<T> type, final String keyName) {
        return new KeyQuery<>(type, keyName);
    }
}
