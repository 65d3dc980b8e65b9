/*
 * Checks the error text for bad parameters, for target classes that fail the registration audit,
 * for misuse of columns and rows, and for output and input files. Rules is registered once for the
 * class, while Unsupported and NotTarget are passed to Target.register only inside the audit test.
 * The error helper turns a thrown TargetError into its message so the exact wording can be
 * compared, and results of Administration.run are compared as text. The output file tests work in
 * system/administration-file-cache under the working directory and in the test's temporary folder.
 */
package com.lanbeto.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbeto.platform.switchadmin.Administration;
import com.tibco.ep.dtm.management.ColumnType;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The rules and error paths that the jobs rest on: parameters, the registration audit, columns
 * and rows, and files.
 */
public class RulesTest {
    @Rule
    public Timeout m_timeout = Timeout.seconds(20);
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @ManagementTarget(name = "rules")
    public static class Rules extends Target {
        @Command
        public void typed(@Parameter(name = "name", required = true) String name,
                          @Parameter(name = "color") JobsTest.Color color,
                          @Parameter(name = "flag") Boolean flag,
                          @Parameter(name = "count") Integer count,
                          @Parameter(name = "letter") Character letter) {
            commandComplete();
        }

        /**
         * Two InputStream parameters let a test give - twice.
         */
        @Command
        public void twice(@Parameter(name = "a") InputStream a, @Parameter(name = "b") InputStream b) {
            commandComplete();
        }

        @Command
        public void names() {
            setColumnNames(List.of("a", "b"));
            commandComplete();
        }

        /**
         * Two output files, so one command can be given the same path twice or two distinct ones.
         */
        @Command
        public void write(@Parameter(name = "out", supports = IOSupport.FILE) OutputData out,
                          @Parameter(name = "again", supports = IOSupport.FILE) OutputData again,
                          @Parameter(name = "fail") Boolean fail) throws Exception {
            out.outputStream().write('x');
            if (fail != null) {
                commandFailed("not written");
            } else {
                commandComplete();
            }
        }
    }

    /**
     * Never run; registering it collects every parameter problem at once.
     */
    @ManagementTarget(name = "unsupported")
    public static class Unsupported extends Target {
        @Command
        void bad(@Parameter(name = "n") int n, Integer unannotated,
                 @Parameter(name = "s", supports = IOSupport.STREAMING) String s,
                 @Parameter(name = "o", supports = IOSupport.STREAMING) OutputData o) {
        }
    }

    /**
     * Carries the annotation but does not extend Target, so registration rejects it.
     */
    @ManagementTarget(name = "plain")
    public static class NotTarget {
    }

    @BeforeClass
    public static void registerTarget() {
        JobsTest.register(Rules.class);
    }

    /**
     * Returns the TargetError's message; any other exception passes through, and no exception at
     * all fails the test.
     */
    private static String error(Runnable runnable) {
        try {
            runnable.run();
        } catch (TargetError e) {
            return e.getMessage();
        }
        fail("no TargetError");
        // Not reached, since fail throws; the compiler still needs a return.
        return null;
    }

    @Test
    public void rejectsBadParameters() throws Exception {
        // A missing required parameter is named with two leading dashes.
        assertEquals("failed: required parameter --name missing\n", Administration.run("rules", "typed"));
        // Unknown names are reported as a name=value map.
        assertEquals("failed: invalid parameter(s): {other=1}\n",
                     Administration.run("rules", "typed", "name", "n", "other", "1"));
        // Enum values must match a constant's case, unlike Boolean values, which accept TRUE.
        assertEquals("failed: Illegal argument 'red' for parameter 'color': Must be one of [RED, GREEN]\n",
                     Administration.run("rules", "typed", "name", "n", "color", "red"));
        assertEquals("failed: Illegal argument 'yes' for parameter 'flag': Not a valid boolean value. "
                     + "Supported values are 'true' and 'false'.\n",
                     Administration.run("rules", "typed", "name", "n", "flag", "yes"));
        // An Integer parameter rejects 1.5; only the start of the message is checked.
        assertTrue(Administration.run("rules", "typed", "name", "n", "count", "1.5")
                   .startsWith("failed: Invalid numeric format '1.5' for parameter 'count': "));
        assertTrue(Administration.run("rules", "typed", "name", "n", "letter", "")
                   .startsWith("failed: Illegal argument '' for parameter 'letter': "));
        assertEquals("failed: command 'none' not found in target 'rules'\n", Administration.run("rules", "none"));
        // Standard input can back only one parameter of a command.
        assertEquals("failed: Reading stdin more than once is not supported\n",
                     Administration.run("rules", "twice", "a", "-", "b", "-"));
    }

    @Test
    public void auditsTargetClasses() {
        assertEquals("Missing ManagementTarget annotation on type java.lang.String. ",
                     error(() -> Target.register(String.class)));
        assertEquals(NotTarget.class.getName() + " does not extend " + Target.class.getName(),
                     error(() -> Target.register(NotTarget.class)));
        // The audit reports every problem in one message, each ending in a period and a space: a
        // primitive int, a parameter with no @Parameter, IOSupport on a String, and STREAMING on
        // an OutputData.
        assertEquals("Admin target unsupported failed audit: "
                     + "Unsupported parameter type int in method bad. "
                     + "Missing @Parameter annotation on parameter of type java.lang.Integer in method bad. "
                     + "@Parameter IOSupport is not allowed for parameter type java.lang.String in method bad. "
                     + "@Parameter IOSupport.STREAMING is not allowed for parameter type "
                     + OutputData.class.getName() + " in method bad. ",
                     error(() -> Target.register(Unsupported.class)));
    }

    @Test
    public void checksColumnsAndRows() throws Exception {
        // A bare Target outside any run, so the column and row rules show up directly as
        // TargetErrors.
        Target target = new Target();
        assertEquals("addRow called without calling setColumns", error(() -> target.addRow(new String[] {"a"})));
        assertEquals("zero column names provided", error(() -> target.setColumns(List.of())));
        assertEquals("mismatched number of column names types",
                     error(() -> target.setColumns(List.of("a", "b"), List.of(ColumnType.STRING))));
        target.setColumns(List.of(JobsTest.column("a", ColumnType.STRING), JobsTest.column("b", ColumnType.LONG)));
        // The second call fails even with an empty list, so the repeat check comes before the
        // empty check.
        assertEquals("setColumnInfo called twice", error(() -> target.setColumns(List.of())));
        assertEquals("addRow: number of values (1) does not match number of columns (2)",
                     error(() -> target.addRow(new String[] {"a"})));

        // setColumnNames with a list gives both columns type 0 and empty descriptions.
        assertEquals("a | b\n0 | 0\n | \ncompleted\n", Administration.run("rules", "names"));

        assertEquals("ColumnInfo error: name is required",
                     error(() -> new ColumnInfo.Builder().withType(ColumnType.STRING).build()));
        assertEquals("ColumnInfo error: type is required",
                     error(() -> new ColumnInfo.Builder().withName("a").build()));
    }

    @Test
    public void keepsOutputFilesApart() throws Exception {
        // A name unique to this run, so a cache file left by an earlier run cannot collide with
        // it.
        String name = "kept-" + System.nanoTime();
        Path cache = Path.of("system/administration-file-cache");
        Files.createDirectories(cache);
        // An old cache file with the same name as the output must be kept.
        Files.writeString(cache.resolve(name), "old");
        Path out = m_folder.getRoot().toPath().resolve(name);
        Path again = m_folder.getRoot().toPath().resolve("again-" + name);

        assertEquals("completed\n", Administration.run("rules", "write", "out", out.toString(), "again", again.toString()));
        assertEquals("old", Files.readString(cache.resolve(name)));
        // The new data goes to the name with -1 added rather than over the old file.
        assertEquals("x", Files.readString(cache.resolve(name + "-1")));
        assertEquals("x", Files.readString(out));

        // Giving the same output path twice fails the command.
        assertEquals("failed: Output file name '" + out + "' may not used more than once per command\n",
                     Administration.run("rules", "write", "out", out.toString(), "again", out.toString()));

        Path failed = m_folder.getRoot().toPath().resolve("failed-" + name);
        // A failed command leaves neither a cache file nor the delivered file.
        assertEquals("failed: not written\n", Administration.run("rules", "write", "out", failed.toString(),
                                                                 "again", again + "-2", "fail", "true"));
        assertFalse(Files.exists(cache.resolve("failed-" + name)));
        assertFalse(Files.exists(failed));
    }

    @Test
    public void failsOnMissingInputFile() throws Exception {
        Path missing = m_folder.getRoot().toPath().resolve("missing.txt");
        // A missing input file fails the command; only the start of the message is checked.
        assertTrue(Administration.run("rules", "twice", "a", missing.toString())
                   .startsWith("failed: Unable access the data for " + missing));
    }
}
