// Stand-in of the host platform's administration report: the columns of a command's results.
package com.lanbeto.platform.swbuiltin;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;

/**
 * The column names, type codes and unique ids of a command's report.
 */
public class AdminReport {
    private String[] m_names = new String[0];
    private int[] m_types = new int[0];
    private String[] m_uniqueIds = new String[0];

    /**
     * Set the columns.
     *
     * @param names Column names
     * @param types Column type codes
     * @param uniqueIds Column unique ids, "" for none
     */
    public void setColumns(final String[] names, final int[] types, final String[] uniqueIds) {
        m_names = names;
        m_types = types;
        m_uniqueIds = uniqueIds;
    }

    /**
     * Set string columns with no unique ids.
     *
     * @param names Column names
     */
    public void setHeader(final String[] names) {
        int[] types = new int[names.length];
        Arrays.fill(types, ColumnType.STRING.asInt());
        String[] uniqueIds = new String[names.length];
        Arrays.fill(uniqueIds, "");
        setColumns(names, types, uniqueIds);
    }

    /**
     * @return The column names
     */
    public String[] getReportColumnNames() {
        return m_names;
    }

    /**
     * @return The column type codes
     */
    public int[] getReportColumnTypes() {
        return m_types;
    }

    /**
     * @return The column unique ids
     */
    public String[] getReportColumnUniqueIds() {
        return m_uniqueIds;
    }
}
