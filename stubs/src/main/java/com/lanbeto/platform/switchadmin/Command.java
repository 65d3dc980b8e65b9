// Stand-in of the host platform's administration service: the base of command objects.
package com.lanbeto.platform.switchadmin;

/**
 * A command object that the administration service runs.
 */
public abstract class Command {
}
