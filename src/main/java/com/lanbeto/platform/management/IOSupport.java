package com.lanbeto.platform.management;

/**
 * The {@code IOSupport} enumeration indicates a command class's
 * parameter support for file I/O and streaming I/O mechanisms.
 */
public enum IOSupport {
    /**
     * The parameter supports the default input and output mechanisms.
     */
    DEFAULT,

    /**
     * The parameter supports file input and output ONLY.
     */
    FILE,

    /**
     * The parameter supports streaming input and output ONLY.
     */
    STREAMING,

    /**
     * The parameter supports streaming input and output, as well
     * as file O (meaning the user may specify an outputfile
     * parameter for this parameter.)  This option should be
     * used with administrative operations that support streaming
     * results to a caller.
     */
    STREAMING_AND_FILE;
}
