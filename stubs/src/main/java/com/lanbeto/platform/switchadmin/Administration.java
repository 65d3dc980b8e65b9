// Stand-in of the host platform's administration service: finds a registered target, runs one of
// its commands for the user who runs this JVM, and returns what the command reported.
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The administration service.
 */
public final class Administration {
    private Administration() {
    }

    /**
     * Run a command and wait for it to end. Resources the command asks for are delivered: "-" as
     * the whole standard input, any other name as that file on this machine.
     *
     * @param targetName The target's name
     * @param commandName The command's name
     * @param parameters Parameter names and values, alternating
     * @return The command's transcript, ending with its final status
     * @throws IOException If standard input cannot be read
     * @throws InterruptedException If interrupted while the command runs
     */
    public static String run(final String targetName, final String commandName, final String... parameters)
        throws IOException, InterruptedException {
        JavaCommandFactory factory = find(targetName);
        if (factory == null) {
            return notRegistered(targetName);
        }
        JavaCommand command;
        try {
            factory.audit();
            command = factory.createCommand(commandName);
        } catch (OperationFailed e) {
            return "failed: " + e.reason + "\n";
        }
        command.targetName = targetName;
        command.commandName = commandName;
        command.m_principalName = System.getProperty("user.name");
        command.execute(parameters);

        if (command.resourcesNeeded != null && !command.hasEnded()) {
            String[] data = new String[2 * command.resourcesNeeded.length];
            for (int i = 0; i < command.resourcesNeeded.length; i++) {
                String name = command.resourcesNeeded[i];
                data[2 * i] = name;
                data[2 * i + 1] = name.equals("-")
                    ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
                    : JavaCommand.FILE_PREFIX + name;
            }
            command.resourceData = data;
            command.execute(parameters);
        }

        String transcript = command.awaitTranscript();
        factory.deleteCommand(new InOutParameter<>(command));
        return transcript;
    }

    /**
     * @param targetName The target's name
     * @param version The help version to read
     * @return The target's help records; "" for a hidden target
     */
    public static String help(final String targetName, final int version) {
        JavaCommandFactory factory = find(targetName);
        if (factory == null) {
            return notRegistered(targetName);
        }
        return factory.visible() ? factory.structuredHelp(version) : "";
    }

    private static JavaCommandFactory find(final String targetName) {
        KeyQuery<JavaCommandFactory> query =
            new KeyManager<JavaCommandFactory>().createKeyQuery(JavaCommandFactory.class, "ByName");
        KeyFieldValueList key = new KeyFieldValueList();
        key.add("name", targetName);
        query.defineQuery(key);
        return query.getSingleResult(LockMode.WRITELOCK);
    }

    private static String notRegistered(final String targetName) {
        return "failed: target '" + targetName + "' is not registered\n";
    }
}
