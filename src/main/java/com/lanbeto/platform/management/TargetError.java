/*
 * An unchecked exception that carries only a message, and that message text is the whole report,
 * so the tests compare its exact wording.
 */
package com.lanbeto.platform.management;

/**
 * An error in a target's definition or in the execution of one of its commands. Target.execute
 * reports its message as the command's failure.
 */
public class TargetError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message What went wrong
     */
    public TargetError(final String message) {
        super(message);
    }
}
