package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The default value of a {@link Parameter}, used when the caller does not give the parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target({})
public @interface Default {
    /**
     * Return the default value.
     *
     * @return Default value, as the caller would give it.
     */
    String value();

    /**
     * Get whether or not a default value is provided.
     *
     * @return Flag indicating if {@link #value()} applies; defaults to true.
     */
    boolean provided() default true;
}
