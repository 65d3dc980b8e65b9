// Stand-in of the host platform's marker for fields of managed objects that are kept by
// reference rather than copied into the store. Everything here is kept by reference.
package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a field of a managed object that holds a plain Java object by reference.
 */
@Documented
public @interface ByReference {
}
