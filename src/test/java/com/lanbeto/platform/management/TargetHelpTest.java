/*
 * Builds TargetHelp directly for a target named h, passing name, value parameters, and compares
 * its structuredHelp text. There is one record per target, command and parameter, and each record
 * gains fixed fields as the version rises from 0 to 4. Hidden entries are left out at version 0.
 */
package com.lanbeto.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The structured help records.
 */
public class TargetHelpTest {
    @ManagementTarget(name = "helped", description = "Helped", displayName = "Help",
                      managedEntities = {ManagedEntity.CLUSTER, ManagedEntity.NODE})
    public static class Helped extends Target {
        @Command(description = "Paints", displayName = "Paint")
        public void paint(@Parameter(name = "color", required = true, description = "Which", displayName = "Colour")
                          JobsTest.Color color) {
        }
    }

    @ManagementTarget(name = "hid", visible = false)
    public static class Hid extends Target {
        @Command(visible = false)
        public void quiet() {
        }
    }

    /**
     * parameters are name, value pairs such as version, 2.
     */
    private static String help(Class<?> targetClass, String... parameters) {
        return new TargetHelp("h", targetClass, parameters).structuredHelp();
    }

    @Test
    public void addsFieldsEachVersion() {
        // What each version adds to the target, command and parameter records; V is the version.
        String[][] added = {
            {"", "", ""},
            {"V^^^true^^^", "V^^^true^^^", "V^^^true^^^"},
            {"false^^^", "false^^^", "false^^^"},
            {"false^^^^^^", "false^^^^^^", "false^^^[RED, GREEN]^^^"},
            {"Cluster,Node^^^^^^^^^^^^Help^^^", "^^^false^^^^^^^^^Paint^^^", "^^^^^^DEFAULT^^^false^^^Colour^^^"},
        };
        // For version 2 the target record is the base, then 2^^^true^^^ and false^^^, then v^v^
        // and a newline.
        for (int version = 0; version <= 4; version++) {
            // A parameter's type shows its enum constants before version 3 and Enum from version 3
            // on.
            String[] records = {
                "h^^^^^^^^^^^^^^^^^^Helped^^^",
                "h^^^paint^^^^^^^^^^^^^^^Paints^^^",
                "h^^^paint^^^color^^^" + (version < 3 ? "[RED, GREEN]" : "Enum") + "^^^true^^^^^^Which^^^",
            };
            StringBuilder expected = new StringBuilder();
            for (int record = 0; record < records.length; record++) {
                expected.append(records[record]);
                for (int step = 1; step <= version; step++) {
                    expected.append(added[step][record].replace("V", String.valueOf(version)));
                }
                expected.append("v^v^\n");
            }
            assertEquals(expected.toString(), help(Helped.class, "version", String.valueOf(version)));
        }
    }

    @Test
    public void readsVersion() {
        // Versions above 4 give the version 4 output.
        assertEquals(help(Helped.class, "version", "4"), help(Helped.class, "version", "9"));
        // A missing, valueless or non-numeric version gives the version 0 output.
        String version0 = help(Helped.class, "version", "0");
        assertEquals(version0, help(Helped.class));
        assertEquals(version0, help(Helped.class, "version"));
        assertEquals(version0, help(Helped.class, "version", "x"));
    }

    @Test
    public void leavesOutOrFlagsHidden() {
        // A hidden target gives no records at version 0; from version 1 it and its hidden command
        // appear with visible false.
        assertEquals("", help(Hid.class, "version", "0"));
        assertEquals("h^^^^^^^^^^^^^^^^^^^^^1^^^false^^^v^v^\nh^^^quiet^^^^^^^^^^^^^^^^^^1^^^false^^^v^v^\n",
                     help(Hid.class, "version", "1"));
        // Jobs' hidden command secret likewise appears only from version 1.
        assertFalse(help(JobsTest.Jobs.class, "version", "0").contains("^^^secret^^^"));
        assertTrue(help(JobsTest.Jobs.class, "version", "1").contains("h^^^secret^^^^^^^^^^^^^^^^^^1^^^false^^^v^v^\n"));
    }
}
