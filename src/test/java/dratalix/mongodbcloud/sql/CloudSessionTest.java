/*
 * Runs SQL against an in-memory MongoDB server through a CloudSession opened in direct mode. It
 * covers queries, writes, prepared and batched statements, transactions, errors, paged results and
 * which WHERE terms reach MongoDB. Before each test, setup fills shop.orders with three documents
 * and shop.many with 700, binds the server and opens a session whose catalog lives in a temporary
 * directory. Teardown closes the session before stopping the server. Requests are Result objects
 * passed to execute, and rows are read back through the reply's navigator.
 */
package dratalix.mongodbcloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import dratalix.mongodbcloud.sql.navigator.BufferedCursor;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.result.Result;

/** The engine job: SQL runs on MongoDB data through CloudSession in direct mode. */
class CloudSessionTest {

    @TempDir
    Path dir;
    private MemoryBackend backend;
    private MongoServer server;
    private CloudSession session;

    @BeforeEach
    void start() {
        backend = new MemoryBackend();
        de.bwaldvogel.mongo.MongoCollection<?> orders = backend.resolveDatabase("shop")
            .createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        orders.addDocument(new Document("item", "pen").append("qty", 5)
            .append("tags", Arrays.asList("red", "blue")));
        orders.addDocument(new Document("item", "ink").append("qty", 2)
            .append("tags", Arrays.asList("blue")));
        orders.addDocument(new Document("item", "pen").append("qty", 9)
            .append("tags", Arrays.asList("green")));
        de.bwaldvogel.mongo.MongoCollection<?> many = backend.resolveDatabase("shop")
            .createCollectionOrThrowIfExists("many", CollectionOptions.withDefaults());
        // 700 documents is more than the 100 rows the paging test's first reply holds, so that
        // result needs further fetches.
        for (int i = 0; i < 700; i++)
            many.addDocument(new Document("n", i));
        server = new MongoServer(backend);
        // bind() returns the port the server chose, and the connection string is built from it.
        int port = server.bind().getPort();
        PersistentProperties props = new PersistentProperties();
        props.setProperty("cloudadapter", "MongoDB");
        props.setProperty("cloudschema", "MAP");
        props.setProperty("clouduser", "tester");
        props.setProperty("cloudconnectionstring", "host=127.0.0.1;port=" + port + ";databasename=shop");
        session = CloudSession.open(props, dir.resolve("cat").toString(), 0, 1, 0, null, 0, false);
    }

    @AfterEach
    void stop() {
        session.close();
        server.shutdownNow();
    }

    /**
     * Wraps SQL in an execute-direct request with the same settings each time and returns the
     * engine's reply. Failures come out of execute as DriverException, as the error test shows.
     */
    private Result direct(String sql) {
        Result request = Result.newExecuteDirect();
        request.setQuery(sql, 0, 0, 0, 0, 0, 2, null, null);
        return session.execute(request);
    }

    private static List<List<Object>> rows(Result r) {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        CursorState nav = r.getNavigator();
        while (nav.next())
            rows.add(Arrays.asList(nav.getCurrent()));
        return rows;
    }

    private List<List<Object>> query(String sql) {
        return rows(direct(sql));
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    void selectChangeAndTransactions() {
        assertEquals(Arrays.asList(row("pen", 9), row("pen", 5)),
            query("SELECT item, qty FROM orders WHERE item = 'pen' ORDER BY qty DESC"));
        // SUM and COUNT come back as Long while plain qty stays Integer, so the expected rows use
        // 2L and 14L.
        assertEquals(Arrays.asList(row("ink", 2L), row("pen", 14L)),
            query("SELECT item, SUM(qty) FROM orders GROUP BY item ORDER BY item"));
        // orders_tags holds one row per element of an order's tags array: blue appears in two
        // orders, and red and green in one each.
        assertEquals(Arrays.asList(row("blue", 2L), row("green", 1L), row("red", 1L)),
            query("SELECT tags, COUNT(*) FROM orders_tags GROUP BY tags ORDER BY tags"));
        // The child table links back through orders_id. Only the qty 9 order passes the filter,
        // and its single tag is green.
        assertEquals(Arrays.asList(row("pen", "green")),
            query("SELECT o.item, t.tags FROM orders o JOIN orders_tags t ON o._id = t.orders_id WHERE o.qty > 6"));

        assertEquals(1, direct("INSERT INTO orders (item, qty) VALUES ('cap', 7)").getUpdateCount());
        assertEquals(2, direct("UPDATE orders SET qty = qty + 1 WHERE item = 'pen'").getUpdateCount());
        assertEquals(1, direct("DELETE FROM orders WHERE item = 'ink'").getUpdateCount());
        // After the writes, both pens have gone up by one (5 to 6, 9 to 10), ink is gone, and cap
        // was added with 7.
        assertEquals(Arrays.asList(row("pen", 6), row("cap", 7), row("pen", 10)),
            query("SELECT item, qty FROM orders ORDER BY qty"));

        Result prepare = Result.newPrepare();
        prepare.setQuery("SELECT item FROM orders WHERE qty > ? AND item <> ? ORDER BY item", 0, 0, 0, 0, 0, 2, null, null);
        Result prepared = session.execute(prepare);
        // An execute request is built from the prepared statement's parameter types and id. With 6
        // and 'pen', only cap (qty 7) qualifies.
        Result execute = Result.newExecute(prepared.parameterMetaData.getTypes(), prepared.getStatementId());
        execute.setParameters(new Object[] { 6, "pen" }, 0, 0, 0, 0);
        assertEquals(Arrays.asList(row("cap")), rows(session.execute(execute)));

        prepare.setQuery("INSERT INTO orders (item, qty) VALUES (?, ?)", 0, 0, 0, 0, 0, 2, null, null);
        prepared = session.execute(prepare);
        Result batch = Result.newExecute(prepared.parameterMetaData.getTypes(), prepared.getStatementId());
        batch.beginBatch();
        batch.addBatch(new Object[] { "mug", 1 });
        batch.addBatch(new Object[] { "cup", 1 });
        // A batch reply has one row per parameter set, holding that set's update count.
        assertEquals(Arrays.asList(row(1), row(1)), rows(session.execute(batch)));

        session.setAutoCommit(false);
        direct("DELETE FROM orders WHERE qty = 1");
        session.rollback();
        // With autocommit off, rollback undoes the delete of mug and cup, so both still count;
        // commit then keeps the repeated delete.
        assertEquals(Arrays.asList(row(2L)), query("SELECT COUNT(*) FROM orders WHERE qty = 1"));
        direct("DELETE FROM orders WHERE qty = 1");
        session.commit();
        assertEquals(Arrays.asList(row(0L)), query("SELECT COUNT(*) FROM orders WHERE qty = 1"));
    }

    @Test
    void unknownTableAndWriteToAnArrayTableAreErrors() {
        DriverException e = assertThrows(DriverException.class, () -> direct("SELECT * FROM nowhere"));
        assertTrue(e.getMessage().toLowerCase().contains("nowhere"), e.getMessage());
        e = assertThrows(DriverException.class, () -> direct("UPDATE orders_tags SET tags = 'x'"));
        // Writes to a table made from an array are refused with error code -8106.
        assertEquals(-8106, e.getErrorCode());
    }

    @Test
    void batchRowsFailOneByOne() {
        Result prepare = Result.newPrepare();
        prepare.setQuery("INSERT INTO orders (item, qty) VALUES (?, ?)", 0, 0, 0, 0, 0, 2, null, null);
        Result prepared = session.execute(prepare);
        Result batch = Result.newExecute(prepared.parameterMetaData.getTypes(), prepared.getStatementId());
        batch.beginBatch();
        batch.addBatch(new Object[] { "mug", 1 });
        batch.addBatch(new Object[] { "hat", "many" });
        batch.addBatch(new Object[] { "cup", 1 });
        Result reply = session.execute(batch);
        // The row whose qty is "many" fails with -3, while the rows before and after it are still
        // inserted. The reply also chains a result with ERROR status.
        assertEquals(Arrays.asList(row(1), row(-3), row(1)), rows(reply));
        assertEquals(Result.ERROR, reply.peekNext().getStatus());
        assertEquals(Arrays.asList(row("cup"), row("mug")), query("SELECT item FROM orders WHERE qty = 1 ORDER BY item"));
    }

    @Test
    void largeResultIsPagedInBlocks() {
        Result request = Result.newExecuteDirect();
        request.setQuery("SELECT n FROM shop.many ORDER BY n", 0, 100, 0, 0, 0, 1, null, null);
        Result reply = session.execute(request);
        // The second setQuery argument is 100 here, and the first reply holds only 100 rows.
        // BufferedCursor fetches the rest through the session as the loop reads, so the loop sees
        // 0 to 699 in order.
        assertEquals(100, reply.getNavigator().getRowCount());
        CursorState rows = new BufferedCursor(session, reply.getNavigator());
        int n = 0;
        while (rows.next())
            assertEquals(n++, rows.getCurrent()[0]);
        assertEquals(700, n);
    }

    @Test
    void whereTermsGoToMongoDbWhereTheyCanAndAllApplyHere() {
        // Statistics are switched on before the query so that GET_STATS covers it. Of qty 5, 2 and
        // 9, only 5 and 2 satisfy qty < 9.
        direct("CALL ENABLE_STATS(true)");
        assertEquals(Arrays.asList(row("ink")), query("SELECT item FROM orders WHERE qty < 9 AND item LIKE 'i%'"));
        // qty < 9 was applied by MongoDB (2 of the 3 documents came back), LIKE by the engine
        assertTrue(query("CALL GET_STATS()").contains(row("ROWS_RETURNED", "2")));
    }
}
