// Stand-in of the host platform's administration service: the factory of a target's command
// objects, and the node's access rules.
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.InOutParameter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the command objects of one target and answers for the target to the service.
 */
public abstract class JavaCommandFactory {
    /*
     * The node's security configuration: one rule a principal, target and command.
     */
    private static final Set<List<String>> m_rules = ConcurrentHashMap.newKeySet();

    /** The target's name; its key in the store. */
    protected final String name;

    /**
     * @param name The target's name
     */
    protected JavaCommandFactory(final String name) {
        this.name = name;
    }

    /**
     * Grant a principal a command of a target.
     *
     * @param principal The principal's name
     * @param target The target's name
     * @param command The command's name
     */
    public static void grant(final String principal, final String target, final String command) {
        m_rules.add(Arrays.asList(principal, target, command));
    }

    static boolean isGranted(final String principal, final String target, final String command) {
        return m_rules.contains(Arrays.asList(principal, target, command));
    }

    /**
     * @param target The target's name
     * @param command The command's name
     * @return true when an access rule exists for that command of that target
     */
    protected boolean hasAccessControl(final String target, final String command) {
        for (List<String> rule : m_rules) {
            if (rule.get(1).equals(target) && rule.get(2).equals(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param command What the caller names the command
     * @return A new command object
     * @throws OperationFailed If it cannot be created
     */
    protected abstract JavaCommand createCommand(String command) throws OperationFailed;

    /**
     * @param command The finished command to delete
     */
    protected abstract void deleteCommand(InOutParameter<Command> command);

    /**
     * @throws OperationFailed If the target may not run
     */
    protected abstract void audit() throws OperationFailed;

    /**
     * @return Whether the target is shown to operators
     */
    protected abstract boolean visible();

    /**
     * @param helpVersion The help version the caller reads
     * @return The target's help records
     */
    protected abstract String structuredHelp(int helpVersion);
}
