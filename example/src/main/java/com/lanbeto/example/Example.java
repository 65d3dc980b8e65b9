/*
 * Defines an administration target whose three commands each declare result columns, add rows as
 * text and end with commandComplete, plus a main that runs one of them. main grants the running
 * user each command and registers the class. It then either prints the target's help or turns
 * NAME=VALUE arguments into a flat name, value list for Administration.run and prints the text
 * that comes back. The later command shows that a command may return before it is done, because
 * the run ends only when commandComplete is called, here from another thread.
 */
package com.lanbeto.example;

import com.lanbeto.platform.management.ColumnInfo;
import com.lanbeto.platform.management.Command;
import com.lanbeto.platform.management.Default;
import com.lanbeto.platform.management.IOSupport;
import com.lanbeto.platform.management.InputData;
import com.lanbeto.platform.management.ManagementTarget;
import com.lanbeto.platform.management.OutputData;
import com.lanbeto.platform.management.Parameter;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.switchadmin.Administration;
import com.lanbeto.platform.switchadmin.JavaCommandFactory;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * An application's administration target, and an operator who runs its commands:
 *
 * <pre>
 *   java -cp target/classes com.lanbeto.example.Example greet name=World times=2
 *   java -cp target/classes com.lanbeto.example.Example help 4
 * </pre>
 */
@ManagementTarget(name = "example", description = "Commands of the example application")
public class Example extends Target {

    /**
     * The word a greeting starts with.
     */
    public enum Style {
        /** Hello */
        Hello,
        /** Hi */
        Hi,
        /** Welcome */
        Welcome
    }

    /**
     * Greet someone, one row a time.
     *
     * @param name Who to greet
     * @param times How many times
     * @param style The greeting's word; Hello when not given
     */
    @Command(description = "Greet someone")
    public void greet(@Parameter(name = "name", required = true) String name,
                      @Parameter(name = "times", defaultValue = @Default("1")) Integer times,
                      @Parameter(name = "style") Style style) {
        // Columns must be declared before any row, and every cell, the integer time included, is
        // passed as text.
        setColumns(List.of(column("greeting", ColumnType.STRING), column("time", ColumnType.INTEGER)));
        for (int time = 1; time <= times; time++) {
            // A missing style falls back to Hello, so name=World times=2 gives the rows "Hello,
            // World!", 1 and "Hello, World!", 2, while times=0 gives no rows but still completes.
            addRow(new String[] {(style == null ? Style.Hello : style) + ", " + name + "!", String.valueOf(time)});
        }
        commandComplete();
    }

    /**
     * Copy the caller's input to an output file for the caller.
     *
     * @param input The data to copy
     * @param output The file to copy it to
     * @throws IOException If the copy fails
     */
    @Command(description = "Copy input data to an output file")
    public void copy(@Parameter(name = "input", required = true) InputData input,
                     @Parameter(name = "output", required = true, supports = IOSupport.FILE) OutputData output)
        throws IOException {
        status("copying " + input.fileName());
        // transferTo returns the number of bytes copied, which becomes the single row; an
        // IOException here ends the command before any columns are set.
        long bytes = input.inputStream().transferTo(output.outputStream());
        setColumns(List.of(column("bytes", ColumnType.LONG)));
        addRow(new String[] {String.valueOf(bytes)});
        commandComplete();
    }

    /**
     * Return at once and add the rows later, on another thread.
     *
     * @param rows How many rows
     */
    @Command(description = "Add rows later, on another thread")
    public void later(@Parameter(name = "rows", defaultValue = @Default("2")) Integer rows) {
        // The columns are set on the calling thread before execute returns, so they are in place
        // when the worker adds rows.
        setColumns(List.of(column("row", ColumnType.INTEGER)));
        new Thread(() -> {
            try {
                // The stand-in has no transactions to hold this thread off until execute returns.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rows are still added afterwards.
                Thread.currentThread().interrupt();
            }
            for (int row = 1; row <= rows; row++) {
                addRow(new String[] {String.valueOf(row)});
            }
            // Only this call, made on the worker thread, ends the command, so the rows added here
            // are part of the result.
            commandComplete();
        }).start();
    }

    private static ColumnInfo column(String name, ColumnType type) {
        return new ColumnInfo.Builder().withName(name).withType(type).build();
    }

    /**
     * Register the target and run one command: {@code help [VERSION]} or
     * {@code COMMAND [NAME=VALUE ...]}.
     *
     * @param args The command line
     * @throws Exception If the command cannot be run
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Example help [VERSION] | COMMAND [NAME=VALUE ...]");
            System.exit(2);
        }
        // Stands for the node's security configuration.
        for (String command : new String[] {"greet", "copy", "later"}) {
            // Each command needs a grant for the running user; the tests show that a target with
            // an ungranted command fails its runs for lack of access control rules.
            JavaCommandFactory.grant(System.getProperty("user.name"), "example", command);
        }
        Target.register(Example.class);

        if (args[0].equals("help")) {
            // The optional second argument is the help version, 0 when absent; a non-numeric one
            // throws NumberFormatException.
            System.out.print(Administration.help("example", args.length > 1 ? Integer.parseInt(args[1]) : 0));
        } else {
            // Splits each NAME=VALUE at its first '=', so greet name=World times=2 becomes name,
            // World, times, 2, and name=a=b keeps a=b as the value; an argument with no '=' adds
            // one element and shifts the pairs after it.
            String[] parameters = Arrays.stream(args, 1, args.length)
                .flatMap(arg -> Arrays.stream(arg.split("=", 2)))
                .toArray(String[]::new);
            System.out.print(Administration.run("example", args[0], parameters));
        }
    }
}
