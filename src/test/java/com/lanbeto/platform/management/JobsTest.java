/*
 * Registers test targets whose commands each exercise one path of Target: typed and defaulted
 * parameters, tables, completion from another thread, status messages, input from a file and from
 * standard input, output files, failures and hidden commands. Each test runs a command through
 * Administration.run and compares the whole text result, which lists columns, rows and status
 * lines and ends in completed or failed. Jobs and Hidden are registered once for the class, and
 * the other targets are registered inside their own tests. The tests share the static s_last,
 * System.in and the system cache folder in the working directory.
 */
package com.lanbeto.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbeto.platform.switchadmin.Administration;
import com.lanbeto.platform.switchadmin.JavaCommandFactory;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * One test a job of the library, through Target.register and the stand-in administration service.
 */
public class JobsTest {
    /**
     * Limits each test to 20 seconds, because some commands finish on other threads.
     */
    @Rule
    public Timeout m_timeout = Timeout.seconds(20);
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    enum Color { RED, GREEN }

    @ManagementTarget(name = "jobs", description = "Test jobs")
    public static class Jobs extends Target {
        /**
         * Set by table so a test can reach the instance that ran; it is static and never reset.
         */
        static Jobs s_last = null;

        @Command
        public void typed(@Parameter(name = "s") String s, @Parameter(name = "color") Color color,
                          @Parameter(name = "flag") Boolean flag, @Parameter(name = "count") Integer count,
                          @Parameter(name = "ratio") Double ratio,
                          @Parameter(name = "limit", defaultValue = @Default("7")) Long limit) {
            // count and ratio are unboxed, so the tests always give them; s and color print as
            // null when absent, and limit falls back to 7.
            status(s + " " + color + " " + flag + " " + (count + 1) + " " + ratio * 2 + " " + limit);
            commandComplete();
        }

        @Command
        public void table() {
            s_last = this;
            setColumns(List.of(column("name", ColumnType.STRING), column("size", ColumnType.LONG)));
            addRow(new String[] {"a", "1"});
            addRow(new String[] {"b", "2"});
            commandComplete();
        }

        @Command
        public void later() {
            // These are names without types, so the result shows a type of 0 and an empty
            // description for the column.
            setColumnNames(new String[] {"n"});
            addRow(new String[] {"before"});
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // This row is added after execute has returned, yet the run's output still holds
                // it after the row "before".
                addRow(new String[] {"after"});
                commandComplete();
            }).start();
        }

        @Command
        public void talk() {
            status("one");
            // An empty status is left out of the result, which shows only one and two.
            status("");
            status("two");
            commandComplete();
        }

        @Command
        public void read(@Parameter(name = "data") InputData data, @Parameter(name = "stream") InputStream stream)
            throws IOException {
            // fileName holds only the last path element, so any path ending in data.txt reports
            // data.txt.
            status(data.fileName() + ": " + new String(data.inputStream().readAllBytes(), StandardCharsets.UTF_8));
            status("stdin: " + new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            commandComplete();
        }

        @Command
        public void write(@Parameter(name = "out", supports = IOSupport.FILE) OutputData out,
                          @Parameter(name = "fail") Boolean fail) throws IOException {
            // The bytes are written before the outcome is chosen, so a failed run has written them
            // too; RulesTest shows that no file is delivered in that case.
            out.outputStream().write("written".getBytes(StandardCharsets.UTF_8));
            if (fail != null) {
                commandFailed("not written");
            } else {
                commandComplete();
            }
        }

        @Command
        public void fail(@Parameter(name = "throw") Boolean toThrow) {
            if (toThrow != null) {
                // A thrown exception becomes a failed result that carries its message.
                throw new IllegalStateException("broken");
            }
            setColumnNames(new String[] {"n"});
            addRow(new String[] {"row"});
            // Rows added before commandFailed do not appear, and the result is only the failure
            // line.
            commandFailed("gave up");
        }

        /**
         * This command is left out of version 0 help and is listed with visible false from version
         * 1.
         */
        @Command(visible = false)
        public void secret() {
            commandComplete();
        }
    }

    @ManagementTarget(name = "hidden", visible = false)
    public static class Hidden extends Target {
    }

    @ManagementTarget(name = "unruled")
    public static class Unruled extends Target {
        @Command
        public void ruled() {
            commandComplete();
        }

        @Command
        public void unruled() {
            commandComplete();
        }
    }

    @ManagementTarget(name = "denied")
    public static class Denied extends Target {
        @Command
        public void ping() {
            commandComplete();
        }
    }

    @ManagementTarget(name = "counted")
    public static class Counted extends Target {
        @Command
        public void ping() {
            commandComplete();
        }
    }

    /**
     * Grant the running user every command of a target class, then register it.
     */
    static void register(Class<?> targetClass) {
        String name = targetClass.getAnnotation(ManagementTarget.class).name();
        // getDeclaredMethods sees only this class's own methods, so inherited commands are not
        // granted.
        for (Method method : targetClass.getDeclaredMethods()) {
            if (method.getAnnotation(Command.class) != null) {
                JavaCommandFactory.grant(System.getProperty("user.name"), name, method.getName());
            }
        }
        Target.register(targetClass);
    }

    static ColumnInfo column(String name, ColumnType type) {
        return new ColumnInfo.Builder().withName(name).withType(type).build();
    }

    @BeforeClass
    public static void registerTargets() {
        register(Jobs.class);
        register(Hidden.class);
    }

    @Test
    public void runsWithTypedAndDefaultedParameters() throws Exception {
        // The string passes through unchanged, GREEN maps to the enum, TRUE is accepted as true,
        // count 3 prints 4, ratio 2.5 prints 5.0, and limit takes its default of 7.
        assertEquals("x GREEN true 4 5.0 7\ncompleted\n", Administration.run("jobs", "typed",
            "s", "x", "color", "GREEN", "flag", "TRUE", "count", "3", "ratio", "2.5"));
        // Without s and color, both print null; limit 9 replaces the default, count 0 prints 1 and
        // ratio 1 prints 2.0.
        assertEquals("null null false 1 2.0 9\ncompleted\n",
            Administration.run("jobs", "typed", "flag", "false", "count", "0", "ratio", "1", "limit", "9"));
    }

    @Test
    public void returnsTableAndDeletesItsReport() throws Exception {
        // The result lists the column names, then their types, then their descriptions (empty
        // here), then one line per row, with cells joined by " | ".
        assertEquals("name | size\n0 | 2\n | \na | 1\nb | 2\ncompleted\n", Administration.run("jobs", "table"));
        // The finished command was deleted with its report, so its columns may be set anew.
        Jobs.s_last.setColumnNames(new String[] {"again"});
    }

    @Test
    public void finishesLater() throws Exception {
        // run returns only after the worker thread completes, so both rows appear.
        assertEquals("n\n0\n\nbefore\nafter\ncompleted\n", Administration.run("jobs", "later"));
    }

    @Test
    public void sendsStatusMessagesInOrder() throws Exception {
        assertEquals("one\ntwo\ncompleted\n", Administration.run("jobs", "talk"));
    }

    @Test
    public void readsInputFromFileAndStandardInput() throws Exception {
        Path data = m_folder.newFile("data.txt").toPath();
        Files.writeString(data, "from file");
        InputStream stdin = System.in;
        // Replaces standard input for the - parameter; the finally block restores it so that later
        // tests read the real one.
        System.setIn(new ByteArrayInputStream("from stdin".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("data.txt: from file\nstdin: from stdin\ncompleted\n",
                Administration.run("jobs", "read", "data", data.toString(), "stream", "-"));
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    public void writesOutputFile() throws Exception {
        // From a folder with no cache yet, as a new user starts.
        Path cache = Path.of("system");
        if (Files.exists(cache)) {
            try (Stream<Path> paths = Files.walk(cache)) {
                // Reverse order visits files before their folders, so each folder is empty when it
                // is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Path out = m_folder.getRoot().toPath().resolve("out.txt");
        assertEquals("completed\n", Administration.run("jobs", "write", "out", out.toString()));
        assertEquals("written", Files.readString(out));
    }

    @Test
    public void reportsFailures() throws Exception {
        assertTrue(Administration.run("jobs", "fail", "throw", "true").startsWith("failed: broken"));
        assertEquals("failed: gave up\n", Administration.run("jobs", "fail"));
    }

    @Test
    public void givesStructuredHelp() throws Exception {
        String help = Administration.help("jobs", 2);
        assertTrue(help, help.startsWith("jobs^^^^^^^^^^^^^^^^^^Test jobs^^^2^^^true^^^false^^^v^v^\n"));
        assertTrue(help, help.contains("jobs^^^read^^^data^^^local filename^^^false^^^^^^^^^2^^^true^^^true^^^v^v^\n"));
        // Jobs declares no structuredhelp method, yet the target answers it with the help text
        // followed by a completed line.
        String command = Administration.run("jobs", "structuredhelp", "version", "2");
        assertEquals(help + "\ncompleted\n", command);
    }

    @Test
    public void hidesTargetsAndCommands() throws Exception {
        // A hidden target yields empty help, while an unknown name yields a failure line.
        assertEquals("", Administration.help("hidden", 4));
        assertEquals("failed: target 'nowhere' is not registered\n", Administration.help("nowhere", 4));
        // An unregistered instance still answers commandVisible, and unknown names count as not
        // visible.
        Jobs jobs = new Jobs();
        assertTrue(jobs.commandVisible("table"));
        assertFalse(jobs.commandVisible("secret"));
        assertFalse(jobs.commandVisible("nowhere"));
    }

    @Test
    public void auditsAccessControlAndChecksPrivileges() throws Exception {
        // Only ruled is granted, so even running ruled fails, and the message names the ungranted
        // unruled command.
        JavaCommandFactory.grant(System.getProperty("user.name"), "unruled", "ruled");
        Target.register(Unruled.class);
        assertEquals("failed: Administrative operation [unruled] for target [unruled] "
                     + "does not have any access control rules defined.  \n", Administration.run("unruled", "ruled"));

        // A grant for another user alone gives the running user a privilege failure.
        JavaCommandFactory.grant("someone else", "denied", "ping");
        Target.register(Denied.class);
        assertEquals("failed: User \"" + System.getProperty("user.name")
                     + "\" does not have execute privileges for the \"ping denied\" command\n",
                     Administration.run("denied", "ping"));
    }

    @Test
    public void unregistersAfterLastRegistration() throws Exception {
        // Registrations are counted: after two of them, the first unregister leaves the target
        // running, the second removes it, and a third returns false.
        register(Counted.class);
        register(Counted.class);
        assertTrue(Target.unregister("counted"));
        assertEquals("completed\n", Administration.run("counted", "ping"));
        assertTrue(Target.unregister("counted"));
        assertEquals("failed: target 'counted' is not registered\n", Administration.run("counted", "ping"));
        assertFalse(Target.unregister("counted"));
    }
}
