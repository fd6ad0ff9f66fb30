/*
 * Runs the JDBC driver end to end against an in-memory MongoDB server from the mongo-java-server
 * library. Before each test a new backend gets three "orders" documents whose "lines" arrays of
 * subdocuments are expected to appear as the child table ORDERS_LINES, keyed by ORDERS_ID. The URL
 * names the server's bound port, the database and a SchemaMap path in a temporary directory. The
 * tests cover metadata, queries and joins, prepared and batched statements, updates, transaction
 * modes, read-only connections, values of mixed types and the CreateDB choices.
 */
package dratalix.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Decimal128;
import de.bwaldvogel.mongo.bson.Document;

/** The JDBC job: a user connects with a URL through DriverManager and runs SQL on MongoDB data. */
class MongoDBDriverTest {

    /**
     * A new directory for each test, so the SchemaMap location never holds a map from an earlier
     * test.
     */
    @TempDir
    Path dir;
    private MongoServer server;
    private MemoryBackend backend;
    private String url;

    @BeforeEach
    void start() {
        backend = new MemoryBackend();
        // The backend is new for each test, so this collection does not exist yet and the call
        // does not throw.
        MongoCollection<?> orders = backend.resolveDatabase("shop")
            .createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 5)
            .append("made", Instant.parse("2024-03-01T10:00:00Z"))
            .append("lines", Arrays.asList(new Document("sku", "P-1").append("n", 2), new Document("sku", "P-2").append("n", 3))));
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 2)
            .append("made", Instant.parse("2024-04-01T10:00:00Z"))
            .append("lines", Arrays.asList(new Document("sku", "I-9").append("n", 1))));
        orders.addDocument(new Document("_id", 3).append("item", "pen").append("qty", 9)
            .append("made", Instant.parse("2024-05-01T10:00:00Z"))
            .append("lines", Arrays.asList(new Document("sku", "P-1").append("n", 9))));
        // bind() returns the address actually bound, and its port goes into the URL.
        server = new MongoServer(backend);
        url = "jdbc:dratalix:mongodb://127.0.0.1:" + server.bind().getPort()
            + ";DatabaseName=shop;SchemaMap=" + dir.resolve("shop");
    }

    @AfterEach
    void stop() {
        // Stops the server after each test so the next one starts from its own backend.
        server.shutdownNow();
    }

    /**
     * Reads every column, 1 through the column count.
     */
    private static List<List<Object>> rows(ResultSet rs) throws SQLException {
        return rows(rs, IntStream.rangeClosed(1, rs.getMetaData().getColumnCount()).toArray());
    }

    /** The values of the given columns of each row. */
    private static List<List<Object>> rows(ResultSet rs, int... columns) throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (rs.next()) {
            List<Object> row = new ArrayList<Object>();
            for (int i : columns)
                row.add(rs.getObject(i));
            rows.add(row);
        }
        // Closes the result set after the last row, so callers pass executeQuery results straight
        // in.
        rs.close();
        return rows;
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    void connectQueryAndChangeThroughDriverManager() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            DatabaseMetaData md = c.getMetaData();
            List<String> tables = new ArrayList<String>();
            try (ResultSet rs = md.getTables(null, null, "ORDERS%", null)) {
                while (rs.next())
                    tables.add(rs.getString("TABLE_NAME"));
            }
            // Table names come back upper case, and "ORDERS%" matches both the parent and its
            // child table, in this order.
            assertEquals(Arrays.asList("ORDERS", "ORDERS_LINES"), tables);
            List<String> columns = new ArrayList<String>();
            try (ResultSet rs = md.getColumns(null, null, "ORDERS", "%")) {
                while (rs.next())
                    columns.add(rs.getString("COLUMN_NAME"));
            }
            assertTrue(columns.containsAll(Arrays.asList("_ID", "ITEM", "QTY", "MADE")), columns.toString());

            // Only _id 1 (qty 5) and _id 3 (qty 9) are pens, so the descending order gives 9 then
            // 5; the ints come back as Integer.
            assertEquals(Arrays.asList(row("pen", 9), row("pen", 5)),
                rows(s.executeQuery("SELECT item, qty FROM orders WHERE item = 'pen' ORDER BY qty DESC")));
            // SUM comes back as Long: ink 2, pen 5 + 9 = 14.
            assertEquals(Arrays.asList(row("ink", 2L), row("pen", 14L)),
                rows(s.executeQuery("SELECT item, SUM(qty) FROM orders GROUP BY item ORDER BY item")));
            // Of the four lines only P-1 of order 3 has n above 4 (9); order 1 has 2 and 3, order
            // 2 has 1.
            assertEquals(Arrays.asList(row("pen", "P-1", 9)),
                rows(s.executeQuery("SELECT o.item, l.sku, l.n FROM orders o JOIN orders_lines l ON o._id = l.orders_id WHERE l.n > 4")));
            // Each line joins to its parent: two for order 1, one each for orders 2 and 3.
            assertEquals(Arrays.asList(row(1, "P-1"), row(1, "P-2"), row(2, "I-9"), row(3, "P-1")),
                rows(s.executeQuery("SELECT o._id, l.sku FROM orders o JOIN orders_lines l ON o._id = l.orders_id ORDER BY o._id, l.sku")));
            ResultSet made = s.executeQuery("SELECT made FROM orders WHERE _id = 2");
            assertTrue(made.next());
            assertEquals(Instant.parse("2024-04-01T10:00:00Z"), made.getTimestamp(1).toInstant());
            made.close();

            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT _id, item FROM orders WHERE qty > ? AND item <> ? AND made < ? ORDER BY _id")) {
                // First run: qty > 1, not ink and made before June leave orders 1 and 3, since
                // order 2 is ink.
                ps.setLong(1, 1);
                ps.setString(2, "ink");
                ps.setTimestamp(3, Timestamp.from(Instant.parse("2024-06-01T00:00:00Z")));
                assertEquals(Arrays.asList(row(1, "pen"), row(3, "pen")), rows(ps.executeQuery()));
                // Only parameter 1 changes; the other two stay set, and qty > 5.5 leaves order 3
                // alone.
                ps.setBigDecimal(1, new BigDecimal("5.5"));
                assertEquals(Arrays.asList(row(3, "pen")), rows(ps.executeQuery()));
            }

            try (PreparedStatement ps = c.prepareStatement("INSERT INTO orders (_id, item, qty) VALUES (?, ?, ?)")) {
                // Three rows, _id 10 to 12, go in one batch, each expected to count one row.
                for (int i = 10; i < 13; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "cap");
                    ps.setInt(3, i);
                    ps.addBatch();
                }
                assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
            }
            // Two pens, qty 5 and 9, become 105 and 109.
            assertEquals(2, s.executeUpdate("UPDATE orders SET qty = qty + 100 WHERE item = 'pen'"));
            // Three caps plus one ink give 4; only the two pens remain.
            assertEquals(4, s.executeUpdate("DELETE FROM orders WHERE item = 'cap' OR item = 'ink'"));
            assertEquals(Arrays.asList(row("pen", 105), row("pen", 109)),
                rows(s.executeQuery("SELECT item, qty FROM orders ORDER BY qty")));

            // The error message is expected to name the unknown column, in either case.
            SQLException bad = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nosuch FROM orders"));
            assertTrue(bad.getMessage().toUpperCase().contains("NOSUCH"), bad.getMessage());
        }
        // A FetchSize that is not a number fails at connect time with error 7005.
        SQLException bad = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";FetchSize=many"));
        assertEquals(7005, bad.getErrorCode());
    }

    @Test
    void transactionModes() throws SQLException {
        try (Connection c = DriverManager.getConnection(url)) {
            // In the default mode setAutoCommit(false) is refused with 7001 and auto-commit stays
            // on.
            SQLException e = assertThrows(SQLException.class, () -> c.setAutoCommit(false));
            assertEquals(7001, e.getErrorCode());
            assertTrue(c.getAutoCommit());
        }
        // With Ignore, manual commit is accepted but the delete still takes effect, rollback fails
        // with 7002, and commit succeeds.
        try (Connection c = DriverManager.getConnection(url + ";TransactionMode=Ignore"); Statement s = c.createStatement()) {
            c.setAutoCommit(false);
            s.executeUpdate("DELETE FROM orders WHERE _id = 1");
            assertEquals(7002, assertThrows(SQLException.class, c::rollback).getErrorCode());
            c.commit();
        }
        try (Connection c = DriverManager.getConnection(url + ";TransactionMode=BatchEmulated"); Statement s = c.createStatement()) {
            // 2, because the Ignore connection deleted _id 1 in the same backend.
            assertEquals(Arrays.asList(row(2L)), rows(s.executeQuery("SELECT COUNT(*) FROM orders")));
            c.setAutoCommit(false);
            s.executeUpdate("DELETE FROM orders WHERE _id = 2");
            // BatchEmulated undoes the delete of _id 2, while the commit applies the delete of _id
            // 3, leaving only _id 2.
            c.rollback();
            s.executeUpdate("DELETE FROM orders WHERE _id = 3");
            c.commit();
            assertEquals(Arrays.asList(row(2)), rows(s.executeQuery("SELECT _id FROM orders")));
            assertFalse(c.getAutoCommit());
        }
    }

    @Test
    void orderByColumnsThatTheSelectListLeavesOut() throws SQLException {
        MongoCollection<?> plants = backend.resolveDatabase("garden")
            .createCollectionOrThrowIfExists("plants", CollectionOptions.withDefaults());
        // Heights by name: pine 1200, oak 900, fern 40, ivy 15, moss 2; ORDER BY height DESC must
        // give this order although height is not selected.
        String[] names = { "fern", "oak", "ivy", "moss", "pine" };
        int[] heights = { 40, 900, 15, 2, 1200 };
        String[] kinds = { "herb", "tree", "vine", "herb", "tree" };
        for (int i = 0; i < names.length; i++)
            plants.addDocument(new Document("_id", i + 1).append("name", names[i]).append("height", heights[i]).append("kind", kinds[i]));
        MongoCollection<?> kind = backend.resolveDatabase("garden").createCollectionOrThrowIfExists("kinds", CollectionOptions.withDefaults());
        kind.addDocument(new Document("_id", "tree").append("label", "Trees").append("rank", 1));
        kind.addDocument(new Document("_id", "herb").append("label", "Herbs").append("rank", 2));
        // Points the same server at the garden database, with its own map location.
        String garden = url.replace("DatabaseName=shop;SchemaMap=" + dir.resolve("shop"), "DatabaseName=garden;SchemaMap=" + dir.resolve("garden"));
        try (Connection c = DriverManager.getConnection(garden); Statement s = c.createStatement()) {
            assertEquals(Arrays.asList(row("pine"), row("oak"), row("fern"), row("ivy"), row("moss")),
                rows(s.executeQuery("SELECT name FROM plants ORDER BY height DESC")));
            assertEquals(Arrays.asList(row("pine"), row("oak")), rows(s.executeQuery("SELECT name FROM plants ORDER BY height DESC LIMIT 2")));
            // The inner join drops ivy, whose kind "vine" has no document; trees (rank 1) come
            // first, then herbs, each by rising height: oak 900, pine 1200, moss 2, fern 40.
            assertEquals(Arrays.asList(row("oak", "Trees"), row("pine", "Trees"), row("moss", "Herbs"), row("fern", "Herbs")),
                rows(s.executeQuery("SELECT p.name, k.label FROM plants p JOIN kinds k ON k._id = p.kind ORDER BY k.rank, p.height")));
        }
    }

    @Test
    void keysAndProceduresComeFromTheMap() throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            DatabaseMetaData md = c.getMetaData();
            // Columns 2 to 5 of the JDBC primary key result are schema, table, column and key
            // sequence.
            assertEquals(Arrays.asList(row("SHOP", "ORDERS", "_ID", 1)),
                rows(md.getPrimaryKeys(null, null, "ORDERS"), 2, 3, 4, 5));
            // Columns 3, 4, 7 and 8 are the key's table and column and the foreign table and
            // column; the same link is expected from imported, exported and cross reference
            // lookups.
            List<List<Object>> imported = rows(md.getImportedKeys(null, null, "ORDERS_LINES"), 3, 4, 7, 8);
            assertEquals(Arrays.asList(row("ORDERS", "_ID", "ORDERS_LINES", "ORDERS_ID")), imported);
            assertEquals(imported, rows(md.getExportedKeys(null, null, "ORDERS"), 3, 4, 7, 8));
            assertEquals(imported, rows(md.getCrossReference(null, null, "ORDERS", null, null, "ORDERS_LINES"), 3, 4, 7, 8));
            // Column 3 is the procedure name; these two are the procedures whose names match
            // "%_STATS".
            assertEquals(Arrays.asList(row("ENABLE_STATS"), row("GET_STATS")), rows(md.getProcedures(null, null, "%_STATS"), 3));
            // the local table has no key: an INSERT without _id still reaches MongoDB
            assertEquals(1, s.executeUpdate("INSERT INTO orders (item, qty) VALUES ('cap', 1)"));
            // The count confirms the row without _id was stored.
            assertEquals(Arrays.asList(row(1L)), rows(s.executeQuery("SELECT COUNT(*) FROM orders WHERE item = 'cap'")));
        }
    }

    @Test
    void valuesOfMixedTypesReadAsText() throws SQLException {
        MongoCollection<?> notes = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("notes", CollectionOptions.withDefaults());
        notes.addDocument(new Document("_id", 1).append("v", "text").append("d", new Document("w", "plain")));
        notes.addDocument(new Document("_id", 2).append("v", 1e10).append("d", new Document("w", Arrays.asList(2.5e-10,
            new Decimal128(new BigDecimal("12.50")), new BsonTimestamp(0x100000002L)))));
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // Each value reads as text: the string as it is, the double 1e10 as "1.0E10", and the
            // subdocument in braces with unquoted keys; the Decimal128 keeps its scale, "12.50".
            assertEquals(Arrays.asList(row("text", "{w:\"plain\"}"), row("1.0E10", "{w:[2.5E-10,12.50,0200000001000000]}")),
                rows(s.executeQuery("SELECT v, d FROM notes ORDER BY _id")));
        }
    }

    @Test
    void readOnlyRefusesWrites() throws SQLException {
        // The connection and its metadata both report read-only.
        try (Connection c = DriverManager.getConnection(url + ";ReadOnly=true"); Statement s = c.createStatement()) {
            assertTrue(c.isReadOnly());
            assertTrue(c.getMetaData().isReadOnly());
            for (String write : new String[] { "INSERT INTO orders (_id, item) VALUES (7, 'cap')",
                    "UPDATE orders SET qty = 0", "DELETE FROM orders" })
                assertEquals(-9520, assertThrows(SQLException.class, () -> s.executeUpdate(write)).getErrorCode(), write);
            // All three orders still have qty above 0, so none of the writes changed data.
            assertEquals(Arrays.asList(row(3L)), rows(s.executeQuery("SELECT COUNT(*) FROM orders WHERE qty > 0")));
        }
    }

    @Test
    void createDbDecidesWhenCreateMapIsNotGiven() throws SQLException {
        String other = url.replace(dir.resolve("shop").toString(), dir.resolve("other").toString());
        // With CreateDB=No and no map at the other location, connecting fails.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(other + ";CreateDB=No"));
        // A plain connection to the shop URL succeeds before the new collection is added.
        DriverManager.getConnection(url).close();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("items", CollectionOptions.withDefaults())
            .addDocument(new Document("_id", 1).append("sku", "P-1"));
        // With ForceNew the items collection, added after that connection, is expected to be
        // queryable.
        try (Connection c = DriverManager.getConnection(url + ";CreateDB=ForceNew"); Statement s = c.createStatement()) {
            assertEquals(Arrays.asList(row("P-1")), rows(s.executeQuery("SELECT sku FROM items")));
        }
    }
}
