package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Type annotation for a command in a {@link ManagementTarget}.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.METHOD)
public @interface Command {
    /**
     * Return a display name for a command for presentation to a user; defaults to
     * the name of the command.
     *
     * @return Display name for the command.
     */
    String displayName() default "";

    /**
     * Return a brief description of the arguments for a command to be presented to a user.
     *
     * @return Description of the command.
     */
    String description() default "";

    /**
     * Get whether or not the command is visible.
     *
     * @return Command's visibility.
     */
    boolean visible() default true;

    /**
     * Support for streaming command results.
     *
     * @return command supports for streaming command results.
     */
    boolean hasStreamingResults() default false;
}
