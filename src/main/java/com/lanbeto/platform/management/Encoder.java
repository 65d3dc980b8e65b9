/*
 * Serializes an AdminReport's column metadata and text rows into one byte array. Each encode call
 * writes marker byte 5, then three header rows taken from the report (column names, column types
 * as decimal text, column unique ids), then the data rows, all through EncoderBuffer. Every row is
 * marker byte 6, a long cell count, then for each cell a long byte length followed by the string's
 * bytes.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.swbuiltin.AdminReport;

import java.util.List;

/**
 * Java AdminReport encoder.  Translates String data to an appropriate byte array.
 */
class Encoder {
    private Encoder() {
    }

    static byte[] encodeRow(AdminReport adminReport, String[] row) {
        String[] columnNames = adminReport.getReportColumnNames();
        int[] columnTypes = adminReport.getReportColumnTypes();
        String[] columnUniqueIds = adminReport.getReportColumnUniqueIds();
        EncoderBuffer buffer = EncoderBuffer.allocate(4096);
        // Marker for encoded data
        buffer.put((byte) 5);
        addStringRow(buffer, columnNames);
        addColumnTypesRow(buffer, columnTypes);
        addStringRow(buffer, columnUniqueIds);
        addStringRow(buffer, row);
        return buffer.getBytes();
    }

    static byte[] encodeRows(AdminReport adminReport, List<String[]> rows) {
        String[] columnNames = adminReport.getReportColumnNames();
        int[] columnTypes = adminReport.getReportColumnTypes();
        String[] columnUniqueIds = adminReport.getReportColumnUniqueIds();
        EncoderBuffer buffer = EncoderBuffer.allocate(64 * 1024);
        // Marker for encoded data
        buffer.put((byte) 5);
        addStringRow(buffer, columnNames);
        addColumnTypesRow(buffer, columnTypes);
        addStringRow(buffer, columnUniqueIds);
        // Data rows follow the headers in list order; an empty list yields only the three header
        // rows.
        for (String[] textRow : rows) {
            addStringRow(buffer, textRow);
        }
        return buffer.getBytes();
    }

    private static void addStringRow(EncoderBuffer buffer, String[] textRow) {
        // Marker for an encoded string row
        buffer.put((byte) 6);
        buffer.putLong(textRow.length);
        for (String text : textRow) {
            // Null cells are written as empty strings, so the row {"a", null} becomes marker 6,
            // long 2, long 1, the byte of "a", then long 0.
            if (text == null) {
                text = "";
            }
            buffer.putString(text);
        }
    }

    private static void addColumnTypesRow(EncoderBuffer buffer, int[] columnTypes) {
        // Marker for an encoded string row
        buffer.put((byte) 6);
        buffer.putLong(columnTypes.length);
        for (int item : columnTypes) {
            // Each type code is sent as its decimal text, so 12 becomes the two-character string
            // "12".
            String text = String.valueOf(item);
            buffer.putString(text);
        }
    }
}
