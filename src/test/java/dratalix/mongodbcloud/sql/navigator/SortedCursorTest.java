package dratalix.mongodbcloud.sql.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.mongodbcloud.sql.CloudStore;
import dratalix.mongodbcloud.sql.ColumnSpec;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.SessionContext;
import dratalix.mongodbcloud.sql.SortInfo;
import dratalix.mongodbcloud.sql.SortedPlan;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.SqlTypes;
import dratalix.mongodbcloud.sql.types.TimeData;

class SortedCursorTest {

    /** A session whose results keep at most memoryRows rows in memory (0: no limit). */
    private static EngineSession session(int memoryRows) {
        // The store reads the session's own properties, so cloudresultmemoryrows reaches the
        // cursor.
        EngineSession conn = new EngineSession(null);
        conn.properties = new PersistentProperties();
        conn.properties.setProperty("cloudresultmemoryrows", memoryRows);
        conn.store = new CloudStore("t", "file:", null);
        conn.store.config = conn.properties;
        return conn;
    }

    /** Columns of the JDBC types, all visible but the last, sorted ascending on column key. */
    private static SortedPlan plan(int key, int... jdbcTypes) {
        ColumnSpec[] columns = new ColumnSpec[jdbcTypes.length];
        for (int i = 0; i < columns.length; i++)
            columns[i] = new ColumnSpec(null, SqlTypes.forJdbc(jdbcTypes[i], 100, 2), null);
        return new SortedPlan(columns, columns.length - 1,
            new SortInfo(new int[] { key }, new boolean[1], new boolean[1]));
    }

    private static List<String> read(SortedCursor c, int n) {
        List<String> rows = new ArrayList<String>();
        while (rows.size() < n && c.next())
            rows.add(Arrays.toString(c.getCurrent()));
        return rows;
    }

    /**
     * Rows of every value type sorted on a key with many equal values: none is dropped, equal keys
     * keep their arrival order across the 16-row blocks, the spills past 40 rows and the rows
     * still in memory, values come back from the file as they went in, a rewind after a partial
     * read starts again at the first row, and closing deletes the spill file.
     */
    @Test
    void equalKeysKeepArrivalOrderThroughSpills(@TempDir File tmp) {
        String systemTmp = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir is process-wide. It points at a temp directory so spill files can be
        // counted, and it is restored in finally.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            // Keep at most 40 rows in memory. {0, Integer.MAX_VALUE} means start at row 0 with no
            // limit, as limitAndOffset shows.
            SortedCursor c = new SortedCursor(session(40), plan(0, Types.INTEGER, Types.BIGINT, Types.DECIMAL,
                Types.DOUBLE, Types.BOOLEAN, Types.VARCHAR, Types.VARBINARY, Types.TIMESTAMP, Types.TIME,
                Types.BIGINT), new int[] { 0, Integer.MAX_VALUE });
            List<Object[]> rows = new ArrayList<Object[]>();
            for (int i = 0; i < 100; i++) {
                // Key i % 3 gives about 33 rows per value. The last column records arrival order.
                // Every fifth string is null, and the non-ASCII characters test text encoding in
                // the spill file.
                Object[] row = { i % 3, i * 1000000000000L, BigDecimal.valueOf(i, 2), i / 4.0, i % 2 == 0,
                    i % 5 == 0 ? null : "r\u00e9\u20ac" + i, new BinaryData(new byte[] { (byte) i, -1 }, false),
                    new DateTimeData(i * 86400L, i * 1000, 0), new TimeData(i * 60, i, 0), (long) i };
                rows.add(row);
                c.addRow(row);
            }
            // 100 rows past the 40-row limit leave exactly one spill file.
            assertEquals(1, tmp.list().length);
            // List.sort is stable, so the expected rows keep arrival order within equal keys.
            rows.sort(Comparator.comparing(r -> (Integer) r[0]));
            List<String> expected = new ArrayList<String>();
            for (Object[] row : rows)
                expected.add(Arrays.toString(row));

            assertEquals(100, c.size());
            assertEquals(expected, read(c, 100));
            c.rewind();
            // A rewind after reading three rows starts again at the first row.
            assertEquals(expected.subList(0, 3), read(c, 3));
            c.rewind();
            assertEquals(expected, read(c, 100));
            c.close();
            // Closing deletes the spill file.
            assertEquals(0, tmp.list().length);
        } finally {
            System.setProperty("java.io.tmpdir", systemTmp);
        }
    }

    /**
     * except and intersect on a cursor that spilled 100 rows, against the multiples of 3 and
     * against no rows: the kept rows come back once each and the count matches, and closing
     * leaves no file behind.
     */
    @Test
    void exceptAndIntersectAfterSpills(@TempDir File tmp) {
        String systemTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try {
            // Mode 0 runs except against multiples of 3, mode 1 intersect against them, and mode 2
            // intersect against no rows.
            for (int mode = 0; mode < 3; mode++) {
                EngineSession conn = session(40);
                int[] all = { 0, Integer.MAX_VALUE };
                SortedCursor c = new SortedCursor(conn, plan(0, Types.INTEGER, Types.INTEGER), all);
                // A limit of 0 means no limit, so the other cursor stays in memory.
                SortedCursor other = new SortedCursor(session(0), plan(0, Types.INTEGER, Types.INTEGER), all);
                List<String> expected = new ArrayList<String>();
                for (int i = 0; i < 100; i++) {
                    c.addRow(new Object[] { i, i });
                    if (i % 3 == 0 && mode < 2)
                        other.addRow(new Object[] { i, i });
                    // Mode 0 expects the 66 non-multiples, mode 1 the 34 multiples from 0 to 99,
                    // and mode 2 nothing.
                    if (mode == 0 ? i % 3 != 0 : mode == 1 && i % 3 == 0)
                        expected.add("[" + i + ", " + i + "]");
                }
                other.complete(conn);
                if (mode == 0)
                    c.except(conn, other);
                else
                    c.intersect(conn, other);
                c.complete(conn);
                assertEquals(expected.size(), c.size());
                // Reading up to 200 rows would reveal any row returned twice.
                assertEquals(expected, read(c, 200));
                c.close();
                assertEquals(0, tmp.list().length);
            }
        } finally {
            System.setProperty("java.io.tmpdir", systemTmp);
        }
    }

    /**
     * The engine's use: rows in arrival order by a trailing ordinal, then limit and offset, with
     * Integer.MAX_VALUE as "no limit".
     */
    @Test
    void limitAndOffset() {
        // Pairs of {offset, limit}: 20 rows give 20 from row 0, 18 from row 2, and 3 from row 2.
        int[][] limitOffsets = { { 0, Integer.MAX_VALUE }, { 2, Integer.MAX_VALUE }, { 2, 3 } };
        int[] firsts = { 0, 2, 2 };
        int[] sizes = { 20, 18, 3 };
        for (int k = 0; k < limitOffsets.length; k++) {
            EngineSession conn = session(0);
            // Sorting on the ordinal in column 1 keeps arrival order.
            SortedCursor c = new SortedCursor(conn, plan(1, Types.VARCHAR, Types.BIGINT), limitOffsets[k]);
            for (int i = 0; i < 20; i++)
                c.addRow(new Object[] { "v" + i, (long) i });
            c.complete(conn);
            assertEquals(sizes[k], c.size());
            List<String> expected = new ArrayList<String>();
            for (int i = firsts[k]; i < firsts[k] + sizes[k]; i++)
                expected.add("[v" + i + ", " + i + "]");
            assertEquals(expected, read(c, 100));
        }
    }

    /** A nested scope saves the scope's state and restore brings it back; nesting stops at 257 with 458. */
    @Test
    void sessionScopes() {
        SessionContext context = session(0).context;
        context.readOnly = Boolean.TRUE;
        context.mode = 7;
        // save pushes the state and resets readOnly to FALSE. A snapshot saved and restored in
        // between leaves the restored state unchanged.
        context.save();
        assertEquals(Boolean.FALSE, context.readOnly);
        context.readOnly = Boolean.TRUE;
        context.mode = 9;
        context.saveSnapshot();
        context.restoreSnapshot();
        context.restore();
        assertEquals(Boolean.TRUE, context.readOnly);
        assertEquals(7, context.mode);
        assertEquals(0, context.depth);
        // 257 nested saves succeed; one more fails with -458.
        for (int i = 0; i < 257; i++)
            context.save();
        EngineException e = assertThrows(EngineException.class, context::save);
        assertEquals(-458, e.getErrorCode());
    }
}
