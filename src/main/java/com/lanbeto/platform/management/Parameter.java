package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Type annotation that identifies a user-visible parameter for a management command.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
public @interface Parameter {
    /**
     * Return name of parameter.
     */
    String name();

    /**
     * Return display name for the parameter for presentation to a user; defaults to the name.
     */
    String displayName() default "";

    /**
     * Return a brief description of the arguments for the command to be presented to a user.
     */
    String description() default "";

    /**
     * Get whether or not a parameter is required.
     *
     * @return Flag indicating if parameter is required.
     */
    boolean required() default false;

    /**
     * Default value, if any, of the parameter.
     *
     * @return Defaults to no value specified.
     */
    Default defaultValue() default @Default(provided = false, value = "");

    /**
     * Supported I/O mechanisms.
     */
    IOSupport supports() default IOSupport.DEFAULT;

    /**
     * A flag indicating whether the parameter is sensitive to disclosure.  If true,
     * the parameter is considered sensitive, otherwise, it's not sensitive.
     */
    boolean sensitive() default false;
}
