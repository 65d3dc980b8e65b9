// Stand-in of the platform's column types for administration reports.
package com.tibco.ep.dtm.management;

/**
 * The type of a report column.
 */
public enum ColumnType {
    /** Text. */
    STRING,
    /** 32-bit integer. */
    INTEGER,
    /** 64-bit integer. */
    LONG,
    /** Floating point number. */
    DOUBLE,
    /** true or false. */
    BOOLEAN,
    /** Point in time. */
    TIMESTAMP;

    /**
     * @return The type's code in a report
     */
    public int asInt() {
        return ordinal();
    }
}
