/*
 * Checks the bytes Encoder produces for an AdminReport against sequences built by a small helper,
 * first for one row with a full header, then for a large cell and for many rows.
 */
package com.lanbeto.platform.management;

import static org.junit.Assert.assertArrayEquals;

import com.lanbeto.platform.swbuiltin.AdminReport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The report encoding.
 */
public class EncoderTest {
    /**
     * Bytes of the items in order: an Integer is one byte, a Long eight, a String its Latin-1 bytes.
     */
    private static byte[] bytes(Object... items) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (Object item : items) {
            if (item instanceof Integer) {
                data.writeByte((Integer) item);
            } else if (item instanceof Long) {
                data.writeLong((Long) item);
            } else {
                // Any item that is neither Integer nor Long is cast to String, so items of other
                // types throw ClassCastException.
                data.write(((String) item).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return out.toByteArray();
    }

    @Test
    public void encodesOneRow() throws IOException {
        AdminReport report = new AdminReport();
        report.setColumns(new String[] {"n", "z"}, new int[] {0, 12}, new String[] {"", "id"});
        // Each string is preceded by its length as a Long, and the header carries the names, the
        // type numbers as decimal text and the descriptions; the null cell is written with length
        // 0, and the emoji, a surrogate pair outside Latin-1, becomes one '?', so "Zoë?" has
        // length 4.
        assertArrayEquals(bytes(5,
                                6, 2L, 1L, "n", 1L, "z",
                                6, 2L, 1L, "0", 2L, "12",
                                6, 2L, 0L, 2L, "id",
                                6, 2L, 0L, 4L, "Zo\u00eb?"),
                          Encoder.encodeRow(report, new String[] {null, "Zo\u00eb\ud83d\ude00"}));
    }

    @Test
    public void growsPastFirstSize() throws IOException {
        AdminReport report = new AdminReport();
        // setHeader gives only names, so the column's type is written as "0" and its description
        // is empty.
        report.setHeader(new String[] {"c"});
        String big = String.join("", Collections.nCopies(5000, "b"));
        List<Object> header = List.of(5, 6, 1L, 1L, "c", 6, 1L, 1L, "0", 6, 1L, 0L);
        List<Object> expected = new ArrayList<>(header);
        expected.addAll(List.of(6, 1L, 5000L, big));
        assertArrayEquals(bytes(expected.toArray()), Encoder.encodeRow(report, new String[] {big}));

        String cell = "thirty characters in each cell";
        List<String[]> rows = new ArrayList<>();
        expected = new ArrayList<>(header);
        // 3000 rows of 30-character cells give 3000 × (1 + 8 + 8 + 30) = 141000 bytes after the
        // one shared header.
        for (int row = 0; row < 3000; row++) {
            rows.add(new String[] {cell});
            expected.addAll(List.of(6, 1L, 30L, cell));
        }
        assertArrayEquals(bytes(expected.toArray()), Encoder.encodeRows(report, rows));
    }
}
