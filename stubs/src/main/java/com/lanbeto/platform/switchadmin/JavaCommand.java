// Stand-in of the host platform's administration service: a command object as the service sees
// it. What a command reports is kept as its transcript, the text that the operator is shown.
package com.lanbeto.platform.switchadmin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

/**
 * A command implemented in Java.
 */
public abstract class JavaCommand extends Command {
    /*
     * Marks resource data that names a file on the node rather than holding the data itself.
     */
    static final String FILE_PREFIX = "\0file:";

    /** The name of the command being run. */
    protected String commandName;
    /** The name of the target the command belongs to. */
    protected String targetName;
    /** The resources the command asked for; null until it asks. */
    protected String[] resourcesNeeded = null;
    /** Name/value pairs of the resources delivered, in the order they were asked for. */
    protected String[] resourceData = new String[0];

    String m_principalName = null;
    private volatile boolean m_aborted = false;
    private volatile boolean m_headerShown = false;
    private final StringBuffer m_transcript = new StringBuffer();
    private final CountDownLatch m_ended = new CountDownLatch(1);

    /**
     * Run the command.
     *
     * @param parameters Parameter name/value pairs
     */
    protected abstract void execute(String[] parameters);

    /**
     * @param commandName A command's name
     * @return Whether the command is shown to operators
     */
    public abstract boolean commandVisible(String commandName);

    /**
     * The operator went away while the command was running.
     */
    protected abstract void disconnected();

    /**
     * Show the operator a line.
     *
     * @param message The line
     */
    protected final void statusMessage(final String message) {
        m_transcript.append(message + "\n");
    }

    /**
     * Report the command's status and results: each row of the results becomes a line, its cells
     * joined with " | ", then a final status adds its line and ends the command. Every report
     * opens with the same three header rows (column names, type codes, unique ids), which are
     * shown only with the command's first report.
     *
     * @param status The command's status
     * @param results Rows in the report encoding, or none
     * @param message Why the command failed
     */
    protected final void update(final CommandStatus status, final byte[] results, final String message) {
        ByteBuffer buffer = ByteBuffer.wrap(results);
        if (buffer.hasRemaining()) {
            buffer.get(); // marker of the report
            for (int row = 0; buffer.hasRemaining(); row++) {
                buffer.get(); // marker of a row
                String[] cells = new String[Math.toIntExact(buffer.getLong())];
                for (int i = 0; i < cells.length; i++) {
                    byte[] cell = new byte[Math.toIntExact(buffer.getLong())];
                    buffer.get(cell);
                    cells[i] = new String(cell, StandardCharsets.ISO_8859_1);
                }
                if (row >= 3 || !m_headerShown) {
                    statusMessage(String.join(" | ", cells));
                }
            }
            m_headerShown = true;
        }
        if (status == CommandStatus.CommandFailed) {
            statusMessage("failed: " + message);
        } else if (status == CommandStatus.CommandCompleted) {
            statusMessage("completed");
        }
        if (status != CommandStatus.CommandInProgress) {
            m_ended.countDown();
        }
    }

    /**
     * Mark the command's work as aborted.
     */
    protected final void setAbortFlag() {
        m_aborted = true;
    }

    /**
     * @return The principal the command runs for
     */
    protected final String getCurrentPrincipalName() {
        return m_principalName;
    }

    /**
     * @param principal A principal's name
     * @param target A target's name
     * @param command A command's name
     * @return true when the node's access rules grant the principal that command of that target
     */
    protected final boolean checkAccess(final String principal, final String target, final String command) {
        return JavaCommandFactory.isGranted(principal, target, command);
    }

    /**
     * Deliver a node file to the operator.
     *
     * @param destination Where the operator wants it
     * @param nodeFilePath The file on the node
     */
    protected final void addOutputFile(final String destination, final String nodeFilePath) {
        try {
            Files.copy(Path.of(nodeFilePath), Path.of(destination), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            statusMessage("output file " + destination + " not delivered: " + e.getMessage());
        }
    }

    /**
     * @param data Delivered resource data
     * @return true when the data names a file on the node
     */
    protected final boolean isResourceInFile(final String data) {
        return data.startsWith(FILE_PREFIX);
    }

    /**
     * @param data Delivered resource data that names a file
     * @return The file's path
     */
    protected final String getResourceFilePath(final String data) {
        return data.substring(FILE_PREFIX.length());
    }

    boolean hasEnded() {
        return m_ended.getCount() == 0;
    }

    String awaitTranscript() throws InterruptedException {
        m_ended.await();
        return m_transcript.toString();
    }
}
