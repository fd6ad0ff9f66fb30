/*
 * Exercises the MongoDB back end against an in-memory mongo-java-server that start() seeds with
 * three collections: orders, shelves and many. A MetaDatabase catalog in the temp directory maps
 * them under the MAP schema. Each test builds TableReference and NestedQuery objects as the engine
 * would, fetches into a Sink that keeps every row, and asserts both the rows and which filters,
 * orders, ranges and lists the adapter accepts. The backend subclass counts getMore and
 * killCursors traffic and, when oldServer is set, reshapes aggregation replies into the older
 * form. Data and counters are rebuilt before each test, and the server is shut down after it.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.*;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.*;
import dratalix.mongodbcloud.adapter.*;
import dratalix.mongodbcloud.adapter.metadata.*;
import dratalix.mongodbcloud.adapter.query.*;
import dratalix.mongodbcloud.sql.*;
import dratalix.mongodbcloud.sql.lib.*;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.types.*;

/** The back end's query and write paths, driven as the engine drives them, against mongo-java-server. */
class MongoDbSessionTest {

    /**
     * Integer SQL type shared by the typed values of conditions and by reading back qty.
     */
    static final SqlType INT = new NumericTypeInfo(java.sql.Types.INTEGER, 10L, 0, 0);
    /**
     * JUnit gives each test its own temporary directory, and the catalog lives under it as "cat".
     */
    @TempDir
    Path dir;
    MongoServer server;
    /**
     * Bumped once per getMore the backend handles, so it rises only when a result outlives its
     * first reply.
     */
    int getMores;
    /**
     * Counts cursor ids rather than killCursors messages, since one message may name several.
     */
    int kills;
    /**
     * Read only by the aggregate override in start(); false leaves every command untouched.
     */
    boolean oldServer;
    MetaDatabase mdb;
    EngineSession conn;

    /**
     * Row sink that appends each row as given, ignoring the session and the replace flag; being a
     * list, tests assert on its size and contents directly.
     */
    static class Sink extends ArrayList<Object[]> implements TableReference.RowSink {
        public void insert(EngineSession session, Object[] row, boolean replace) { add(row); }

        /**
         * Renders each row as the chosen array slots joined by ":" through string concatenation,
         * so a null shows as "null" and numbers compare as text; a row {5, x, 50} with cols(0, 2)
         * gives "5:50".
         */
        List<String> cols(int... k) {
            return stream().map(r -> Arrays.stream(k).mapToObj(i -> "" + r[i]).collect(Collectors.joining(":"))).toList();
        }
    }

    @BeforeEach
    void start() {
        // Server backend whose overrides record cursor traffic before delegating, so the real
        // reply is unchanged.
        MemoryBackend backend = new MemoryBackend() {
            public QueryResult handleGetMore(MongoGetMore m) { getMores++; return super.handleGetMore(m); }
            public void handleKillCursors(MongoKillCursors m) { kills += m.getCursorIds().size(); super.handleKillCursors(m); }
            // a server before 2.6 takes no cursor option and answers an aggregation with {result, ok}
            public java.util.concurrent.CompletionStage<Document> handleCommandAsync(io.netty.channel.Channel ch, String db, String command, Document q) {
                // Every command except aggregate goes through unchanged, and so does every command
                // while oldServer is false.
                if (!oldServer || !command.equals("aggregate"))
                    return super.handleCommandAsync(ch, db, command, q);
                // The cursor option is forced into the request so the in-memory server answers
                // with a cursor; its firstBatch is then moved into a bare result array with ok
                // set, the reply shape the adapter must handle for an old server.
                q.put("cursor", new Document());
                return super.handleCommandAsync(ch, db, command, q)
                    .thenApply(r -> new Document("result", ((Document) r.get("cursor")).get("firstBatch")).append("ok", 1.0));
            }
        };
        var db = backend.resolveDatabase("shop");
        var orders = db.createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        // Orders 1 to 5 carry item "itN", qty N*10, two tags and two lines (sku "sN" with n N, and
        // sku "xN" with n 100+N), giving ten tag rows and ten line rows in all.
        for (int i = 1; i <= 5; i++)
            orders.addDocument(new Document("_id", i).append("item", "it" + i).append("qty", i * 10).append("tags", Arrays.asList("t" + i, "u" + i))
                .append("lines", Arrays.asList(new Document("sku", "s" + i).append("n", i), new Document("sku", "x" + i).append("n", 100 + i))));
        // Order 6 has no item, tags or lines, so it is the one row a null test on ITEM finds, and
        // it adds no child rows.
        orders.addDocument(new Document("_id", 6).append("qty", 60));
        var shelves = db.createCollectionOrThrowIfExists("shelves", CollectionOptions.withDefaults());
        // Shelf 1 holds boxes a and b and shelf 2 holds box c, each box with an items array, so
        // boxes nest a child table of their own.
        shelves.addDocument(new Document("_id", 1).append("boxes", Arrays.asList(new Document("label", "a").append("items", Arrays.asList("x", "y")),
            new Document("label", "b").append("items", Arrays.asList("z")))));
        shelves.addDocument(new Document("_id", 2).append("boxes", Arrays.asList(new Document("label", "c").append("items", Arrays.asList("w")))));
        var many = db.createCollectionOrThrowIfExists("many", CollectionOptions.withDefaults());
        // 250 bare documents, more than one reply carries, so reading them needs getMore calls.
        for (int i = 0; i < 250; i++)
            many.addDocument(new Document("_id", i));
        server = new MongoServer(backend);
        PersistentProperties props = new PersistentProperties();
        props.setProperty("cloudadapter", "MongoDB");
        props.setProperty("cloudschema", "MAP");
        // bind() starts listening and yields the chosen port, which goes into the connection
        // string the adapter parses.
        props.setProperty("cloudconnectionstring", "host=127.0.0.1;port=" + server.bind().getPort() + ";databasename=shop;depthlimit=100");
        String path = dir.resolve("cat").toString();
        mdb = new MetaDatabase("MongoDB", path);
        // The catalog is opened with these properties and wrapped in the session; every adapter a
        // test asks for comes from conn.
        conn = new EngineSession(mdb.open(props, new CloudStore(path, "file:", FileSink.getInstance())));
    }

    @AfterEach
    void stop() {
        // Each test runs a new server, so no cursor or written document carries into the next.
        server.shutdownNow();
    }

    /**
     * Looks a table up in the first schema of the catalog by its mapped name, such as ORDERS or
     * ORDERS_TAGS.
     */
    TableMetadata table(String name) {
        return mdb.getTables().getObject(0).getTableByName(name);
    }

    /**
     * Scans relations by index until it finds one whose child definition is this very object; the
     * loop has no end test, so the caller must pass a table that is a child.
     */
    RelationshipInfo relation(TableMetadata child) {
        for (int i = 0; ; i++)
            if (mdb.getTables().getRelation(i).getChildDefinition() == child)
                return mdb.getTables().getRelation(i);
    }

    /**
     * Marks the named columns as used in an array indexed by ordinal, which is why Sink rows are
     * read by ordinal; names not listed stay false.
     */
    static TableReference ref(TableMetadata t, Expression filter, Sink sink, String... used) {
        boolean[] b = new boolean[t.getColumnCount()];
        for (String n : used)
            b[t.getColumnByName(n).getOrdinal()] = true;
        return new TableReference(t, null, b, filter, false, sink);
    }

    /**
     * Resolves the query and asserts the adapter accepts it; when there is a filter, also asserts
     * whether the adapter takes it as a pushed predicate. The fetch does not apply a refused
     * filter, as the last check of the first test shows, so results then hold every row.
     */
    NestedQuery query(TableReference ref, boolean pushed) {
        NestedQuery q = new NestedQuery(ref, null);
        q.resolve();
        DataAdapter a = conn.getAdapter(ref.getMapping());
        assertTrue(a.allowsTable(q) && a.canExecute(q));
        if (ref.getInitialCondition() != null)
            assertEquals(pushed, a.supportsPredicate(q, ref.getInitialCondition()));
        return q;
    }

    /**
     * Reads ORDERS through its _ID, ITEM and QTY columns and returns the ids as a list string such
     * as "[1, 4]".
     */
    String ids(Expression filter, boolean pushed) {
        Sink sink = new Sink();
        query(ref(table("ORDERS"), filter, sink, "_ID", "ITEM", "QTY"), pushed).fetchRows(conn, null, null);
        return sink.cols(0).toString();
    }

    /**
     * Builds a condition on an ORDERS column; a null value leaves the right operand null, a String
     * is typed VARCHAR and anything else INT.
     */
    Condition cond(int op, String column, Object value) {
        return new Condition(op, new ColumnOperand(table("ORDERS").getColumnByName(column)), value == null ? null
                : new TypedValue(value instanceof String ? SqlType.VARCHAR : INT, value));
    }

    /**
     * A one-item order on the given column ordinal, in the shape the adapter is asked about before
     * it takes an ordering.
     */
    static ObjectStack order(int column) {
        ObjectStack o = new ObjectStack();
        o.push(new OrderByItem(new SqlNode[] { new ColumnNode(column) }, true));
        return o;
    }

    @Test
    void rootFiltersArePushedAndARefusedOneStillReadsAllRows() {
        // With the seeded data (item itN and qty N*10 for orders 1 to 5, and order 6 with qty 60
        // only), each expected list is the subset the filter picks, and true means the adapter
        // took the filter.
        assertEquals("[1, 2, 3, 4, 5, 6]", ids(null, false));
        assertEquals("[2]", ids(cond(21, "ITEM", "it2"), true));
        assertEquals("[5, 6]", ids(cond(23, "QTY", 40), true));
        // A tuple of two values on column 0, the _id, picks exactly orders 1 and 4.
        assertEquals("[1, 4]", ids(new TupleCondition(new ColumnOperand(table("ORDERS").getColumn(0)), new TypedValue(INT, new Object[] { 1, 4 })), true));
        // Only order 6 lacks an item; the negation on the next line yields the other five, and
        // both filters are pushed.
        assertEquals("[6]", ids(cond(27, "ITEM", null), true));
        assertEquals("[1, 2, 3, 4, 5]", ids(new NotOperator(cond(27, "ITEM", null)), true));
        // An ExpressionList of two QTY conditions keeps only the rows that satisfy both, orders 2
        // and 3.
        assertEquals("[2, 3]", ids(new ExpressionList(cond(23, "QTY", 10), cond(24, "QTY", 40)), true));
        // A CompoundExpression keeps the rows matching either side: order 1 by QTY and order 5 by
        // ITEM.
        assertEquals("[1, 5]", ids(new CompoundExpression(cond(21, "QTY", 10), cond(21, "ITEM", "it5")), true));
        // A NOT over this QTY condition is refused, so all six rows come back.
        assertEquals("[1, 2, 3, 4, 5, 6]", ids(new NotOperator(cond(21, "QTY", 10)), false));
    }

    @Test
    void aGroupListWithAnUntranslatableTermIsNotPushed() {
        // The base query has no filter, so only the update and delete lists are under test.
        NestedQuery q = query(ref(table("ORDERS"), null, new Sink(), "_ID", "QTY"), false);
        DataAdapter a = conn.getAdapter(q.getMapping());
        // A ColumnRef over QTY, a term the adapter translates, as the first two assertions show.
        Expression sum = new ColumnRef(0, true, new ColumnOperand(table("ORDERS").getColumnByName("QTY")), "S", INT, 72);
        // Its second member is the NOT that the first test shows is refused.
        Expression partly = new ExpressionList(sum, new NotOperator(cond(21, "QTY", 10)));
        assertTrue(a.supportsUpdateList(q, new Expression[] { sum }));
        assertTrue(a.supportsDeleteList(q, new Expression[] { sum }));
        // One untranslatable entry makes the adapter refuse the whole list, for updates and
        // deletes alike.
        assertFalse(a.supportsUpdateList(q, new Expression[] { partly, sum }));
        assertFalse(a.supportsDeleteList(q, new Expression[] { partly, sum }));
    }

    @Test
    void rowsBeyondABatchComeByGetMoreAndAResetKillsTheCursor() {
        Sink sink = new Sink();
        NestedQuery q = query(ref(table("MANY"), null, sink, "_ID"), false);
        q.fetchRows(conn, null, null);
        // A set of the ids proves that all 250 arrived with none repeated.
        assertEquals(250, new HashSet<>(sink.cols(0)).size());
        // The first reply and two getMore replies carry all 250 rows; a cursor read to its end
        // needs no kill.
        assertEquals(2, getMores);
        assertEquals(0, kills);

        // A cursor opened directly, outside fetchRows, and left open on the server after two rows.
        var c = conn.getAdapter(q.getMapping()).executeQuery(q, 0, false);
        assertTrue(c.next() && c.next());
        // After reset the cursor yields nothing more; by the end of the next fetch exactly one
        // cursor id, the abandoned one, has been killed.
        c.reset();
        assertFalse(c.next());
        q.fetchRows(conn, null, null);
        assertEquals(1, kills);
    }

    @Test
    void orderByAndRangeArePushedOnARootTable() {
        Sink sink = new Sink();
        // The filter is pushed and leaves orders 2 to 6.
        NestedQuery q = query(ref(table("ORDERS"), cond(23, "QTY", 10), sink, "_ID", "QTY"), true);
        // The order on ordinal 2, QTY, is accepted, so the server does the sorting along with the
        // range set below.
        assertTrue(conn.getAdapter(q.getMapping()).supportsLocking(q, order(2)));
        // The expected "5:50" then "4:40" is what a descending sort on QTY of orders 2 to 6 gives
        // when one row is skipped and two are kept.
        conn.getAdapter(q.getMapping()).applyRangeUpdate(q, 1, 2);
        q.fetchRows(conn, null, null);
        assertEquals(List.of("5:50", "4:40"), sink.cols(0, 2));

        // the reply's rows hold the columns in "_id"; a row is named by its document's _id
        MongoDbReader c = (MongoDbReader) conn.getAdapter(q.getMapping()).executeQuery(q, 0, false);
        // The reader's current row is the first of the same sorted range, order 5.
        assertTrue(c.next());
        // emptyValue holds the document's _id as the string "5", while bindValue reads qty as
        // typed INT, giving 50.
        assertEquals(Arrays.asList("5", 50), Arrays.asList(c.emptyValue, c.bindValue("qty", INT)));
    }

    @Test
    void anOldServersAggregationReplyCountsEachRow() {
        // Makes the backend answer the aggregation in the old {result, ok} form.
        oldServer = true;
        Sink sink = new Sink();
        NestedQuery q = query(ref(table("ORDERS"), cond(23, "QTY", 10), sink, "_ID", "QTY"), true);
        MongoDbSession a = (MongoDbSession) conn.getAdapter(q.getMapping());
        assertTrue(a.supportsLocking(q, order(2)));
        a.applyRangeUpdate(q, 1, 2);
        // With the server version set below 2.6, the adapter reads the bare result array. With
        // statistics on, the same filter, sort and range as the previous test leave two rows, each
        // counted once.
        a.getServerStatus().setVersion("2.4.0");
        a.statsEnabled = true;
        q.fetchRows(conn, null, null);
        assertEquals(List.of("5:50", "4:40"), sink.cols(0, 2));
        assertEquals(2, a.statsCollector.rowsReturnedToHsql);
    }

    @Test
    void arrayChildTablesReadAloneOrNestedInTheirParent() {
        // Both are array child tables of ORDERS, named after the collection and the field.
        TableMetadata tags = table("ORDERS_TAGS"), lines = table("ORDERS_LINES");
        Sink sink = new Sink();
        NestedQuery q = query(ref(tags, null, sink, "ORDERS_ID", "TAGS_GENERATED_ID", "TAGS"), false);
        // An order on a child table read alone is refused.
        assertFalse(conn.getAdapter(tags).supportsLocking(q, order(0)));
        // Even with this range set, all ten tag rows come back, two for each of orders 1 to 5
        // (order 6 has none), each with a distinct pair of order id and generated id.
        conn.getAdapter(tags).applyRangeUpdate(q, 0, 1);
        q.fetchRows(conn, null, null);
        assertEquals(10, new HashSet<>(sink.cols(0, 1)).size());
        // The first row is order 1's first tag.
        assertEquals("1:t1", sink.cols(0, 2).get(0));
        // A line row's key is its parent's id plus its generated id, the first two columns.
        assertEquals(List.of(lines.getColumn(0), lines.getColumn(1)), List.of(lines.getKeyColumns()));

        Sink lineSink = new Sink();
        // A SKU filter that names one line of order 1 and one line of order 2.
        Expression sku = new TupleCondition(new ColumnOperand(lines.getColumnByName("SKU")), new TypedValue(SqlType.VARCHAR, new Object[] { "s1", "x2" }));
        NestedQuery alone = new NestedQuery(ref(lines, sku, lineSink, "ORDERS_ID", "SKU", "N"), null);
        alone.resolve();
        alone.fetchRows(conn, null, null);
        // The expected rows are every line of orders 1 and 2, including x1 and s2, which the
        // filter does not name.
        assertEquals(List.of("1:s1", "1:x1", "2:s2", "2:x2"), lineSink.cols(0, 3));

        Sink parentSink = new Sink();
        lineSink.clear();
        TableReference parent = ref(table("ORDERS"), null, parentSink, "_ID", "QTY");
        // The relation joins the lines to ORDERS, so both tables are read in one pass.
        RelationshipInfo rel = relation(lines);
        NestedQuery both = new NestedQuery(parent, null);
        both.addChildren(new ArrayList<>(List.of(new TableNesting(parent, ref(lines, null, lineSink, "ORDERS_ID", "SKU", "N"), rel))));
        both.resolve();
        both.fetchRows(conn, null, null);
        // Six orders and ten lines: orders 1 to 5 give two lines each, and order 6 none.
        assertEquals(6, parentSink.size());
        assertEquals(10, lineSink.size());
        // The last line row is order 5's second line, sku x5 with n 105, so lines arrive in parent
        // order.
        assertEquals("5:x5:105", lineSink.cols(0, 3, 4).get(9));
    }

    @Test
    void rowByRowReadingStepsPastANestedBlockWithItsOwnNestedChild() {
        // Two nesting levels: boxes under shelves, and items under boxes.
        TableMetadata boxes = table("SHELVES_BOXES"), items = table("SHELVES_BOXES_ITEMS");
        Sink shelfSink = new Sink(), boxSink = new Sink();
        TableReference shelf = ref(table("SHELVES"), null, shelfSink, "_ID");
        TableReference box = ref(boxes, null, boxSink, "SHELVES_ID", "BOXES_GENERATED_ID", "LABEL");
        NestedQuery q = new NestedQuery(shelf, null);
        q.addChildren(new ArrayList<>(List.of(new TableNesting(shelf, box, relation(boxes)))));
        // Nests items under nesting 0, the box nesting just added.
        q.getNestedQuery(0).addChildren(new ArrayList<>(List.of(new TableNesting(box, ref(items, null, new Sink(), "SHELVES_BOXES_ID", "ITEMS"), relation(items)))));
        q.resolve();
        // fetchNext reads the first shelf and its boxes a and b, with their items below them.
        q.fetchNext(conn, null, null);
        assertEquals(List.of("1"), shelfSink.cols(0));
        assertEquals(List.of("a", "b"), boxSink.cols(3));
        // advance moves to shelf 2, past the items of both boxes; afterwards the sinks hold only
        // the second shelf and its box c.
        assertTrue(q.advance(conn));
        assertEquals(List.of("2"), shelfSink.cols(0));
        assertEquals(List.of("c"), boxSink.cols(3));
        // There is no third shelf, so advance reports false.
        assertFalse(q.advance(conn));
    }

    @Test
    void insertUpdateDeleteAreReadBackAndAFailingRowIsReported() {
        TableMetadata t = table("ORDERS");
        DataAdapter a = conn.getAdapter(t);
        ColumnMeta id = t.getColumn(0), qty = t.getColumnByName("QTY");
        // Three rows: the new id 10, id 1 which already exists, and id 11 with a null item.
        ResultBatch insert = new ResultBatch(1, t, new ColumnMeta[] { id, t.getColumnByName("ITEM"), qty }, null, null, 3);
        insert.addRow(new Object[] { 10, "new", 7 });
        insert.addRow(new Object[] { 1, "dup", 8 });
        insert.addRow(new Object[] { 11, null, 9 });
        // executeBatch counts all three rows but records one entry: row index 1, the duplicate
        // _id, with the server's error number 11000.
        assertEquals(3, a.executeBatch(insert));
        assertEquals(1, insert.getEntryCount());
        assertEquals(List.of(1, 11000), List.of(insert.getEntry(0).getRowIndex(), insert.getEntry(0).getErrorNo()));
        // Ids 10 and 11 are both present, so the failing middle row did not stop the row after it.
        assertEquals("[1, 2, 3, 4, 5, 6, 10, 11]", ids(null, false));

        ResultBatch update = new ResultBatch(3, t, new ColumnMeta[] { qty }, null, null, 1);
        // The key row picks _id 10, and the new row sets qty to 70.
        update.addRowWithKeys(new Object[] { 10 }, new Object[] { 10, "new", 70 });
        a.executeBatch(update);
        // Read back through a pushed QTY filter, only order 10 matches.
        assertEquals("[10]", ids(cond(21, "QTY", 70), true));

        ResultBatch delete = new ResultBatch(2, t, new ColumnMeta[] { id }, null, null, 2);
        // Deletes 11 and 3 by _id, and the listing below lacks both.
        delete.addRow(new Object[] { 11 });
        delete.addRow(new Object[] { 3 });
        a.executeBatch(delete);
        assertEquals("[1, 2, 4, 5, 6, 10]", ids(null, false));
    }

    @Test
    void rowErrorsOfASplitBatchCountFromItsFirstRow() {
        TableMetadata t = table("ORDERS");
        // Reuses the live session's driver, context and settings for a session whose statements
        // never reach the server.
        MongoDbSession a = (MongoDbSession) conn.getAdapter(t);
        // sub-batches of two rows whose first row each fails
        DataAdapter split = new MongoDbSession((MongoDbDriver) a.createResult(), a.getContext(), (MongoDbProperties) a.getSettings(), mdb) {
            public int mapColumnType(int column) { return 2; }
            public int executeBatch(ResultBatch batch) { return runBatch(batch); }
            public AbstractCursor openStatement(AbstractCursor.CursorInfo info) {
                return new AbstractCursor(this, info) {
                    // open does nothing, so no command is sent.
                    public void open() { }
                    // Each sub-batch its cursor sees adds one error at that sub-batch's own index.
                    public void fetch(ResultBatch batch) { batch.addEntry(new DbError(batch.getBatchIndex(), 0)); }
                    public int fetchInto(int limit, ArrayList<DbError> errors) { return 0; }
                    public int count() { return 0; }
                };
            }
        };
        ResultBatch delete = new ResultBatch(2, t, new ColumnMeta[] { t.getColumn(0) }, null, null, 5);
        for (int i = 0; i < 5; i++)
            delete.addRow(new Object[] { i });
        split.executeBatch(delete);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < delete.getEntryCount(); i++)
            rows.add(delete.getEntry(i).getRowIndex());
        // Five rows in sub-batches of two start at rows 0, 2 and 4, so each error recorded against
        // a sub-batch is reported at that sub-batch's first row in the whole batch.
        assertEquals(List.of(0, 2, 4), rows);
    }
}
