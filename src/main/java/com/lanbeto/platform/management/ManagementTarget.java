package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Type annotation indicating that a class a target for management commands.
 * Management commands may be invoked against any object of a {@code ManagementTarget}
 * class.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface ManagementTarget {

    /**
     * Return name of the target.  This becomes the name shown to the user in the
     * management interface, and is used to find commands for this target.
     *
     * @return Name of target.
     */
    String name();

    /**
     * Return display name of the target to be presented to user.  If not set, the
     * name of the target is used.
     *
     * @return Display name of target.
     */
    String displayName() default "";

    /**
     * Return description of the target to be presented to a user.
     *
     * @return Description of the target.
     */
    String description() default "";

    /**
     * Use this method to identify the area of the FSA user interface to which
     * this target pertains.  Adding a {@link ManagedEntity} value to this
     * method's return value will allow the FSA commands and menu selections
     * for this entity to be hidden from operators who do not have management
     * rights for the target.  This is most often used with targets invoking
     * commands that perform write operations.
     *
     * @return An array of {@link ManagedEntity} objects describing the
     * management UI areas to which this target applies.  The default value
     * of NOT_AVAILABLE reduces to legacy behavior where commands are always
     * visible (assuming other visibility properties allow.)
     */
    ManagedEntity[] managedEntities() default {ManagedEntity.NOT_AVAILABLE};

    /**
     * Get whether or not the target is visible.
     *
     * @return Target's visibility.
     */
    boolean visible() default true;
}
