// Stand-in of the host platform's administration service: the status of a command.
package com.lanbeto.platform.switchadmin;

/**
 * Where a command stands.
 */
public enum CommandStatus {
    /** Still running. */
    CommandInProgress,
    /** Ended with success. */
    CommandCompleted,
    /** Ended with failure. */
    CommandFailed
}
