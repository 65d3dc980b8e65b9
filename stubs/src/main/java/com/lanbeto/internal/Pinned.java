// Stand-in of the host platform's marker for methods that run pinned to the calling thread.
// Nothing here moves threads, so the marker has no effect.
package com.lanbeto.internal;

import java.lang.annotation.Documented;

/**
 * Marks a method that the platform keeps on the calling thread.
 */
@Documented
public @interface Pinned {
}
