package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import dratalix.mongodbcloud.adapter.DbError;
import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.ResultBatch;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.mongodb.ConnectionSettings;
import dratalix.mongodbcloud.adapter.mongodb.ExceptionFactory;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.ServerStatus;
import dratalix.mongodbcloud.adapter.mongodb.StatsCollector;
import dratalix.mongodbcloud.adapter.mongodb.TableMeta;
import dratalix.mongodbcloud.adapter.mongodb.WireColumnLayout;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.adapter.mongodb.network.InputBuffer;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * The protocol engine of one session connection: it frames the legacy messages, sends them over
 * the channel and reads the OP_REPLY answers. A query (find or aggregate) keeps its cursor here:
 * each reply is read whole, and its documents are handed out one by one as rows; more rows come
 * with OP_GET_MORE and the cursor is closed with OP_KILL_CURSORS. It also runs the catalog
 * commands (isMaster, buildInfo, listDatabases, listCollections, count), samples documents for
 * the column lists, and sends the insert, update and delete batches as write commands.
 */
public class WireConnection
{
    static String revision = "$Revision: #1 $";

    /** Field names of a command reply. */
    public static final byte[] okKey = { 'o', 'k' };
    public static final byte[] errMsgKey = { 'e', 'r', 'r', 'm', 's', 'g' };
    public static final byte[] codeKey = { 'c', 'o', 'd', 'e' };

    private static final byte[] cursorKey = "cursor".getBytes(StandardCharsets.UTF_8);
    private static final byte[] idKey = "id".getBytes(StandardCharsets.UTF_8);
    private static final byte[] nsKey = "ns".getBytes(StandardCharsets.UTF_8);
    private static final byte[] firstBatchKey = "firstBatch".getBytes(StandardCharsets.UTF_8);
    private static final byte[] nameKey = "name".getBytes(StandardCharsets.UTF_8);
    private static final byte[] databasesKey = "databases".getBytes(StandardCharsets.UTF_8);
    private static final byte[] nKey = { 'n' };
    private static final byte[] writeErrorsKey = "writeErrors".getBytes(StandardCharsets.UTF_8);
    private static final byte[] indexKey = "index".getBytes(StandardCharsets.UTF_8);
    private static final byte[] errKey = "err".getBytes(StandardCharsets.UTF_8);
    private static final byte[] isMasterKey = "ismaster".getBytes(StandardCharsets.UTF_8);
    private static final byte[] secondaryKey = "secondary".getBytes(StandardCharsets.UTF_8);
    private static final byte[] hostsKey = "hosts".getBytes(StandardCharsets.UTF_8);
    private static final byte[] primaryKey = "primary".getBytes(StandardCharsets.UTF_8);
    private static final byte[] meKey = "me".getBytes(StandardCharsets.UTF_8);
    private static final byte[] maxBsonObjectSizeKey = "maxBsonObjectSize".getBytes(StandardCharsets.UTF_8);
    private static final byte[] maxWireVersionKey = "maxWireVersion".getBytes(StandardCharsets.UTF_8);
    private static final byte[] versionKey = "version".getBytes(StandardCharsets.UTF_8);

    /** Size of an OP_REPLY before its documents: header, flags, cursorId, startingFrom, numberReturned. */
    private static final int REPLY_PREFIX = 36;

    /** The most writes one write command carries. */
    private static final int MAX_WRITE_BATCH = 1000;

    /** Documents read to find the columns of a collection when the fetch size gives none. */
    private static final int DEFAULT_SAMPLE_SIZE = 100;

    /** The socket, buffers and decoder this engine talks through. */
    public final SocketConnection channel;

    /** True when the current query went out as an aggregate command rather than a find. */
    public boolean useCommand;

    /** True when the current aggregate carries a HAVING stage, so an empty result is valid. */
    public boolean hasResultSpec;

    private final MongoDbSession session;

    private final StatsCollector statistics;

    /** Namespace and id of the open server cursor; id 0 means none. */
    private byte[] cursorNamespace;
    /**
     * The value 0 means no open cursor: getMore returns 0 and killCursor sends nothing.
     */
    private long cursorId;
    private int batchSize;

    /** The documents of the current batch: bytes and the offset of each document. */
    private byte[] batchData;
    /**
     * Starts empty so that hasNext and readRow report no rows before the first reply.
     */
    private int[] documentOffsets = new int[0];
    private int documentCount;
    private int nextDocument;

    public WireConnection(MongoDbSession session, SocketConnection channel)
    {
        this(session, channel, null);
    }

    public WireConnection(MongoDbSession session, SocketConnection channel, StatsCollector statistics)
    {
        this.session = session;
        this.channel = channel;
        this.statistics = statistics;
    }

    /**
     * Returns the statistics the rows of this engine are counted in, or null.
     */
    public StatsCollector getStatistics()
    {
        return statistics;
    }

    // ------------------------------------------------------------------
    //  Framing
    // ------------------------------------------------------------------

    /**
     * Sends one message and returns its request id.
     */
    private int send(WireMessage message) throws SqlException
    {
        // Ids increase per channel, so that receive can match the reply's responseTo to this
        // request.
        int requestId = ++channel.requestCounter;
        message.send(channel.getOutputBuffer(), requestId);
        return requestId;
    }

    /**
     * Reads the reply to the request whole and makes its documents the current batch; returns
     * their number. A query failure reply throws.
     */
    private int receive(int requestId) throws SqlException
    {
        InputBuffer in = channel.getInputBuffer();
        in.reset();
        // Opcode 1 is OP_REPLY. The header must answer this request id.
        in.readHeader(1, requestId);
        ReplyOperation reply = new ReplyOperation(in, session.getErrors());
        int count = reply.readReply();
        cursorId = reply.getCursorId();
        // The rest of the message is the documents. For example, a 136-byte reply leaves 100 bytes
        // of documents after the 36-byte prefix.
        byte[] data = new byte[in.messageLength - REPLY_PREFIX];
        in.readBytes(data, 0, data.length);
        setBatch(data, count);
        return count;
    }

    private void setBatch(byte[] data, int count)
    {
        batchData = data;
        documentOffsets = new int[count];
        int offset = 0;
        for (int i = 0; i < count; i++)
        {
            documentOffsets[i] = offset;
            // Every BSON document begins with its own int32 total length, so the next one starts
            // right after it. Documents of 22 and 30 bytes give offsets 0 and 22.
            offset += BsonReader.readInt32(data, offset);
        }
        documentCount = count;
        nextDocument = 0;
    }

    /**
     * Sends a command (a query answered by one document) and returns the reply document.
     */
    private BsonReader command(QueryOperation op) throws SqlException
    {
        // A command with no reply document cannot be interpreted.
        if (0 == receive(send(op)))
        {
            throw session.getErrors().unexpectedResponse();
        }
        BsonReader reader = new BsonReader();
        // This leaves the batch at its second document. Callers use only the returned reader.
        readRow(reader);
        return reader;
    }

    // ------------------------------------------------------------------
    //  Server status
    // ------------------------------------------------------------------

    /**
     * Switches to the database with one command on it: listDatabases for "admin", else
     * listCollections. A not-authorized answer means the server runs with authentication, which
     * is recorded on the session; any other error throws.
     */
    public void selectDatabase(String databaseName) throws SqlException
    {
        QueryOperation op;
        if ("admin".equals(databaseName))
        {
            op = new QueryOperation(session);
            op.useListDatabases();
        }
        else
        {
            op = new QueryOperation(session, databaseName, "$cmd");
            op.setNumberToReturn(1);
            op.getQuery().addElement(new DoubleElement(QueryOperation.LIST_COLLECTIONS, 1.0));
        }
        boolean denied;
        try
        {
            BsonReader reply = command(op);
            // A failure counts as denied only when its code or message says unauthorized. Other
            // failures throw below.
            denied = !isOk(reply) && isUnauthorized(reply);
            if (!isOk(reply) && !denied)
            {
                throw errorOf(reply);
            }
        }
        catch (SqlException e)
        {
            // An error thrown while sending or reading is checked by its text as well, so both
            // ways of refusing end in the same flag.
            if (!ExceptionFactory.isUnauthorized(e.toString()) && !ExceptionFactory.isNotAuthorized(e.toString()))
            {
                throw e;
            }
            denied = true;
        }
        // Records false as well when the command succeeded, so the flag always reflects this
        // check.
        session.setAuthEnabled(denied);
    }

    /**
     * Fills the status from isMaster (role, primary and another member of the replica set, size
     * limits, wire version) and buildInfo (version).
     */
    public void readStatus(ServerStatus status) throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        op.useIsMaster();
        BsonReader reply = command(op);
        byte[] buf = reply.getBuffer();
        // A missing flag reads as false.
        status.setPrimary(booleanAt(buf, reply.findInBuffer(isMasterKey)));
        status.setSecondary(booleanAt(buf, reply.findInBuffer(secondaryKey)));
        String primary = stringAt(buf, reply.findInBuffer(primaryKey));
        String me = stringAt(buf, reply.findInBuffer(meKey));
        status.setPrimaryHost(primary);
        for (String host : stringsAt(buf, reply.findInBuffer(hostsKey)))
        {
            // The first listed member that is neither the primary nor this server becomes the
            // secondary host. Names are compared ignoring case.
            if (!host.equalsIgnoreCase(primary) && !host.equalsIgnoreCase(me))
            {
                status.setSecondaryHost(host);
                break;
            }
        }
        int[] pos = reply.findInBuffer(maxBsonObjectSizeKey);
        if (null != pos)
        {
            // Only set when present, so the status keeps its earlier limit otherwise.
            status.setMaxDocumentSize((int) numberAt(buf, pos));
        }
        pos = reply.findInBuffer(maxWireVersionKey);
        if (null != pos)
        {
            status.setMaxWireVersion((int) numberAt(buf, pos));
        }
        status.setVersion(getServerVersion());
    }

    /**
     * Adds the replica set members isMaster lists to the settings.
     */
    public void readIsMaster(ConnectionSettings settings) throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        op.useIsMaster();
        BsonReader reply = command(op);
        for (String host : stringsAt(reply.getBuffer(), reply.findInBuffer(hostsKey)))
        {
            settings.addHost(host);
        }
    }

    /**
     * Returns the version string buildInfo answers, e.g. "3.0.0".
     */
    public String getServerVersion() throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        op.useBuildInfo();
        BsonReader reply = command(op);
        return stringAt(reply.getBuffer(), reply.findInBuffer(versionKey));
    }

    // ------------------------------------------------------------------
    //  Queries
    // ------------------------------------------------------------------

    /**
     * Sends the query and reads its first batch; returns the number of rows in it. A query whose
     * layout asks for more than a filter (grouping, HAVING, sort, skip or limit) goes out as an
     * aggregate command, any other one as a find.
     */
    public int prepare(NestedQuery query) throws SqlException
    {
        WireColumnLayout layout = (WireColumnLayout) query.getUserData();
        TableMeta mapping = (TableMeta) query.getMapping().getTable();
        // Any grouping, HAVING, sort, skip or limit in the layout needs the aggregate pipeline. A
        // query without a layout is always a find.
        useCommand = null != layout
                && (null != layout.getKeys() || null != layout.getChildren() || null != layout.getParent()
                    || null != layout.getElements() || -1 != layout.getStart() || -1 != layout.getEnd());
        hasResultSpec = useCommand && null != layout.getParent();
        QueryOperation op = new QueryOperation(session, query, useCommand);
        // This namespace is used by getMore. For an aggregate, openCommandCursor may replace it
        // with the ns the server returns.
        cursorNamespace = mapping.getQualifiedName().getBytes(StandardCharsets.UTF_8);
        // The same batch size is asked for on every getMore of this query.
        batchSize = session.getDepthLimit();
        // For an aggregate this count is just the one reply document. The real row count comes
        // from openCommandCursor.
        int count = receive(send(op));
        if (useCommand)
        {
            count = openCommandCursor();
            if (query.outer)
            {
                session.setOuterOffset(session.getOuterOffset() + 1);
            }
            if (query.distinct)
            {
                session.setDistinctOffset(session.getDistinctOffset() + 1);
            }
            if (query.grouped)
            {
                session.setGroupedOffset(session.getGroupedOffset() + 1);
            }
        }
        return count;
    }

    /**
     * Turns a command reply {cursor: {id, ns, firstBatch}} into the current batch, so that the
     * rows of firstBatch are read like the documents of a find; returns their number. A reply
     * without a cursor (a server before 2.6 answers {result, ok}) stays one document. An error
     * reply throws 9548 so that the query runs again with another strategy.
     */
    private int openCommandCursor() throws SqlException
    {
        BsonReader reply = new BsonReader();
        // The reader gets a copy of the reply document without its length prefix. Offsets found in
        // it are relative to that copy.
        readBatchRow(reply);
        byte[] buf = reply.getBuffer();
        int[] cursor = reply.findInBuffer(cursorKey);
        if (null == cursor)
        {
            if (!isOk(reply))
            {
                throw ErrorFactory.unexpectedReply(9548);
            }
            // The reply document itself becomes the only row, read again from the start.
            nextDocument = 0;
            return documentCount;
        }
        BsonReader cursorReader = new BsonReader();
        cursorReader.wrap(buf, cursor);
        int[] pos = cursorReader.findInBuffer(idKey);
        // Without an id the cursor counts as closed, so the first batch is all there is.
        cursorId = null == pos ? 0 : numberAt(buf, pos);
        String ns = stringAt(buf, cursorReader.findInBuffer(nsKey));
        if (null != ns)
        {
            cursorNamespace = ns.getBytes(StandardCharsets.UTF_8);
        }
        int[] firstBatch = cursorReader.findInBuffer(firstBatchKey);
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        if (null != firstBatch)
        {
            BsonReader items = new BsonReader();
            items.wrap(buf, firstBatch);
            int[] item = new int[3];
            // item[1] is where each array element's value starts, which for a document is its
            // int32 length. That is exactly the offset readRow expects.
            while (items.nextElementWithSize(item))
            {
                offsets.add(item[1]);
            }
        }
        // From here on, rows are read out of the reply copy, not the raw message bytes.
        batchData = buf;
        documentCount = offsets.size();
        documentOffsets = new int[documentCount];
        for (int i = 0; i < documentCount; i++)
        {
            documentOffsets[i] = offsets.get(i);
        }
        nextDocument = 0;
        return documentCount;
    }

    /**
     * Loads the first document of the current batch into the reader; false when the batch is
     * empty.
     */
    public boolean readBatchRow(BsonReader reader) throws SqlException
    {
        // Rewinds the batch, so the first document is returned even after earlier reads.
        nextDocument = 0;
        return readRow(reader);
    }

    /**
     * Loads the next document of the current batch into the reader; false when none is left.
     */
    public boolean readRow(BsonReader reader) throws SqlException
    {
        if (nextDocument >= documentCount)
        {
            return false;
        }
        int offset = documentOffsets[nextDocument++];
        int length = BsonReader.readInt32(batchData, offset);
        // Skips the 4-byte length and keeps the rest, including the terminating 0. A 30-byte
        // document at offset 10 copies bytes 14 to 39.
        reader.reset(Arrays.copyOfRange(batchData, offset + 4, offset + length));
        return true;
    }

    /**
     * True while the current batch holds documents not yet read.
     */
    public boolean hasNext()
    {
        return nextDocument < documentCount;
    }

    /**
     * Fetches the next batch of the open cursor and returns the number of rows in it; 0 when the
     * cursor is exhausted.
     */
    public int getMore() throws SqlException
    {
        if (0 == cursorId)
        {
            // Clears the batch so that hasNext turns false once the cursor is gone.
            documentCount = 0;
            nextDocument = 0;
            return 0;
        }
        // receive stores the cursor id of this reply, which becomes 0 when the server has nothing
        // more.
        return receive(send(new GetMoreMessage(cursorNamespace, cursorId, batchSize)));
    }

    /**
     * Closes the open server cursor, if any (the server does not answer), and drops the rest of
     * the current batch.
     */
    public void killCursor() throws SqlException
    {
        if (0 != cursorId)
        {
            // OP_KILL_CURSORS has no reply, so nothing is read back.
            send(new KillCursorsMessage(new long[] { cursorId }));
            cursorId = 0;
        }
        documentCount = 0;
        nextDocument = 0;
    }

    // ------------------------------------------------------------------
    //  Counts
    // ------------------------------------------------------------------

    /**
     * Returns the number of documents in the table's collection.
     */
    public long count(TableMeta meta) throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        op.useCount(meta.getSchema().getName(), meta.getNativeName());
        BsonReader reply = command(op);
        if (!isOk(reply))
        {
            throw errorOf(reply);
        }
        // A reply without n, or with a non-numeric n, gives 0.
        return numberAt(reply.getBuffer(), reply.findInBuffer(nKey));
    }

    /**
     * Returns the number of documents that carry the field list of the table, or -1 when the
     * table has no nested field.
     */
    public long countFieldList(TableMeta meta) throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        if (!op.setDistinctQuery(meta))
        {
            return -1;
        }
        // A numberToReturn of 0 and a batch size of 0 let the server pick the batch size for the
        // first reply and each getMore.
        op.setNumberToReturn(0);
        cursorNamespace = meta.getQualifiedName().getBytes(StandardCharsets.UTF_8);
        batchSize = 0;
        long total = 0;
        // Rows are only counted, never read. The loop stops at the first empty batch or once the
        // cursor is closed.
        for (int n = receive(send(op)); n > 0; n = getMore())
        {
            total += n;
        }
        return total;
    }

    // ------------------------------------------------------------------
    //  Catalog
    // ------------------------------------------------------------------

    /**
     * Returns a schema for each database listDatabases names.
     */
    public ArrayList<Schema> listSchemas() throws SqlException
    {
        QueryOperation op = new QueryOperation(session);
        op.useListDatabases();
        BsonReader reply = command(op);
        if (!isOk(reply))
        {
            throw errorOf(reply);
        }
        byte[] buf = reply.getBuffer();
        ArrayList<Schema> schemas = new ArrayList<Schema>();
        int[] databases = reply.findInBuffer(databasesKey);
        if (null != databases)
        {
            BsonReader items = new BsonReader();
            items.wrap(buf, databases);
            int[] item = new int[3];
            while (items.nextElementWithSize(item))
            {
                BsonReader database = new BsonReader();
                database.wrap(buf, item);
                // Database entries without a string name are skipped.
                String name = stringAt(buf, database.findInBuffer(nameKey));
                if (null != name)
                {
                    schemas.add(new Schema(name, session, session.getEscapeNames()));
                }
            }
        }
        return schemas;
    }

    /**
     * Returns a table for each collection of the schema (listCollections from 3.0 on, else the
     * system.namespaces collection), leaving out the system collections.
     */
    public ArrayList<Table> listTables(Schema schema) throws SqlException
    {
        String database = schema.getNativeName();
        QueryOperation op = new QueryOperation(session);
        op.useNamespaces(database, 0);
        cursorNamespace = (database + ".system.namespaces").getBytes(StandardCharsets.UTF_8);
        batchSize = 0;
        // The same request is sent either way. Only on these servers is the reply read as a
        // command cursor, with rows in its firstBatch.
        boolean listCommand = session.getServerStatus().getVersionNumber() >= 30000L;
        int n = receive(send(op));
        if (listCommand)
        {
            n = openCommandCursor();
        }
        ArrayList<Table> tables = new ArrayList<Table>();
        BsonReader reader = new BsonReader();
        // readRow drains the current batch, then getMore fetches the next. An empty batch ends the
        // listing.
        for (; n > 0; n = getMore())
        {
            while (readRow(reader))
            {
                String name = stringAt(reader.getBuffer(), reader.findInBuffer(nameKey));
                if (null == name)
                {
                    continue;
                }
                if (!listCommand)
                {
                    // system.namespaces names are qualified and also list the indexes ("$").
                    if (!name.startsWith(database + ".") || name.indexOf('$') >= 0)
                    {
                        continue;
                    }
                    // Strips the database prefix: "shop.orders" becomes "orders".
                    name = name.substring(database.length() + 1);
                }
                // System collections are skipped on both paths.
                if (name.startsWith("system."))
                {
                    continue;
                }
                tables.add(session.createResult().createSchemaContext(name, schema, session, session.getEscapeNames()));
            }
        }
        return tables;
    }

    /**
     * Samples documents of the table's collection and returns its columns: one column per field
     * name, with a child column per field of a sub-document and one child "0" for the elements of
     * an array. Each value found is counted by type and size, then the types are resolved.
     */
    public ArrayList<Column> listColumns(Table table) throws SqlException
    {
        int sampleSize = session.getSampleSize();
        if (sampleSize <= 0)
        {
            sampleSize = DEFAULT_SAMPLE_SIZE;
        }
        QueryOperation op = new QueryOperation(session, table.getSchemaName(), table.getNativeName());
        op.setNumberToReturn(sampleSize);
        // Only the first reply is sampled, so at most sampleSize documents shape the columns.
        int n = receive(send(op));
        LinkedHashMap<String, MongoColumn> roots = new LinkedHashMap<String, MongoColumn>();
        LinkedHashMap<MongoColumn, LinkedHashMap<String, MongoColumn>> children =
                new LinkedHashMap<MongoColumn, LinkedHashMap<String, MongoColumn>>();
        for (int i = 0; i < n; i++)
        {
            int offset = documentOffsets[i];
            // A whole document is wrapped like an element whose value starts at the document
            // itself, with its total length as size.
            sampleDocument(batchData, new int[] { offset, offset, BsonReader.readInt32(batchData, offset) },
                    null, roots, children, false);
        }
        ArrayList<Column> columns = new ArrayList<Column>(roots.values());
        for (MongoColumn column : roots.values())
        {
            // Only the top-level _id field becomes the primary key. A nested _id stays an ordinary
            // child column.
            if ("_id".equals(column.getNativeName()))
            {
                column.setPrimaryKey(true);
            }
            resolveTypes(column);
        }
        return columns;
    }

    /**
     * Records each element of the container at pos under the columns of one level; sub-documents
     * and arrays recurse into child columns.
     */
    private void sampleDocument(byte[] buf, int[] pos, MongoColumn parent, LinkedHashMap<String, MongoColumn> level,
            LinkedHashMap<MongoColumn, LinkedHashMap<String, MongoColumn>> children, boolean arrayItems)
            throws SqlException
    {
        BsonReader items = new BsonReader();
        items.wrap(buf, pos);
        int[] item = new int[3];
        while (items.nextElementWithSize(item))
        {
            int type = buf[item[0]] & 0xFF;
            // The name runs from after the type byte to before its terminating 0. With the type at
            // 10, name "ab" at 11 to 12 and the value at 14, the length is 14 − 10 − 2 = 2. All
            // elements of an array share one child column "0", whatever their index.
            String name = arrayItems ? "0"
                    : new String(buf, item[0] + 1, item[1] - item[0] - 2, StandardCharsets.UTF_8);
            MongoColumn column = level.get(name);
            if (null == column)
            {
                // Paths are dotted, e.g. "address.city", or "tags.0" for array elements.
                String path = null == parent ? name : parent.getNativeName() + "." + name;
                column = new MongoColumn(path, name, session.getEscapeNames());
                level.put(name, column);
                if (null != parent)
                {
                    parent.addChild(column);
                    column.attachParent(parent);
                }
            }
            column.recordValue(type, item[2]);
            if (BsonType.typeObject == type || BsonType.typeArray == type)
            {
                // Children are kept per column, so the same sub-document seen in several sampled
                // documents merges into one set of child columns.
                LinkedHashMap<String, MongoColumn> sub = children.get(column);
                if (null == sub)
                {
                    sub = new LinkedHashMap<String, MongoColumn>();
                    children.put(column, sub);
                }
                // The loop reuses item for its next element, so the nested level gets its own
                // copy.
                sampleDocument(buf, item.clone(), column, sub, children, BsonType.typeArray == type);
            }
        }
    }

    private void resolveTypes(MongoColumn column) throws SqlException
    {
        // Each column is resolved before its children.
        column.resolveType(session);
        for (Column child : column.getChildren())
        {
            resolveTypes((MongoColumn) child);
        }
    }

    // ------------------------------------------------------------------
    //  Writes
    // ------------------------------------------------------------------

    /**
     * Inserts one document per row of the batch.
     */
    public void insert(ResultBatch batch) throws SqlException
    {
        TableMeta meta = (TableMeta) batch.table.getTable();
        int rowCount = batch.rows.length;
        // Rows are sent in slices of at most 1000. For example, 2500 rows go as rows 0 to 999,
        // 1000 to 1999 and 2000 to 2499.
        for (int start = 0; start < rowCount; start += MAX_WRITE_BATCH)
        {
            InsertCommand op = new InsertCommand(session, meta.getSchema().getName(), meta.getNativeName(), batch.columns);
            write(batch, op, start, Arrays.copyOfRange(batch.rows, start, Math.min(rowCount, start + MAX_WRITE_BATCH)));
        }
    }

    /**
     * Updates the document of each row: its key columns select it, and the batch columns are set
     * to the row values.
     */
    public void update(ResultBatch batch) throws SqlException
    {
        TableMeta meta = (TableMeta) batch.table.getTable();
        int keyCount = batch.tableColumns.length;
        // Key columns come first and the columns to set follow. keyCount tells the update command
        // where the split is.
        ColumnMeta[] columns = new ColumnMeta[keyCount + batch.columns.length];
        System.arraycopy(batch.tableColumns, 0, columns, 0, keyCount);
        System.arraycopy(batch.columns, 0, columns, keyCount, batch.columns.length);
        int rowCount = batch.rows.length;
        Object[][] args = new Object[rowCount][];
        for (int i = 0; i < rowCount; i++)
        {
            args[i] = new Object[columns.length];
            // Each row's arguments follow the same order: its key values, then its new values.
            System.arraycopy(batch.keys[i], 0, args[i], 0, keyCount);
            System.arraycopy(batch.rows[i], 0, args[i], keyCount, batch.columns.length);
        }
        for (int start = 0; start < rowCount; start += MAX_WRITE_BATCH)
        {
            UpdateOperation op = new UpdateOperation(session, meta.getNativeName(), meta.getSchema().getName(), columns, keyCount);
            write(batch, op, start, Arrays.copyOfRange(args, start, Math.min(rowCount, start + MAX_WRITE_BATCH)));
        }
    }

    /**
     * Deletes the documents matching each row. Servers from 2.6 on take the delete command; older
     * ones take an OP_DELETE per row followed by getlasterror.
     */
    public void delete(ResultBatch batch) throws SqlException
    {
        TableMeta meta = (TableMeta) batch.table.getTable();
        String database = meta.getSchema().getName();
        int rowCount = batch.rows.length;
        if (session.getServerStatus().getVersionNumber() >= 20600L)
        {
            for (int start = 0; start < rowCount; start += MAX_WRITE_BATCH)
            {
                DeleteCommand op = new DeleteCommand(session, database, meta.getNativeName(), batch.columns);
                write(batch, op, start, Arrays.copyOfRange(batch.rows, start, Math.min(rowCount, start + MAX_WRITE_BATCH)));
            }
            return;
        }
        DeleteMessage message = new DeleteMessage(session, batch);
        for (int i = 0; i < rowCount; i++)
        {
            send(message);
        }
        // OP_DELETE has no reply. One getlasterror after all sends reports at most one error,
        // which is recorded against the last row.
        QueryOperation op = new QueryOperation(session);
        op.useGetLastError(database);
        BsonReader reply = command(op);
        String err = stringAt(reply.getBuffer(), reply.findInBuffer(errKey));
        if (null != err)
        {
            DbError entry = new DbError(batch.getBatchIndex(), rowCount - 1);
            entry.setMessage(err);
            entry.setSqlState("HY000");
            int[] code = reply.findInBuffer(codeKey);
            // A missing code is recorded as 0.
            entry.setErrorNo(null == code ? 0 : (int) numberAt(reply.getBuffer(), code));
            batch.addEntry(entry);
        }
    }

    /**
     * Sends one write command for the rows starting at row start of the batch. Each write error
     * the server reports becomes an entry of the batch; a failed command throws.
     */
    private void write(ResultBatch batch, WireCommand op, int start, Object[][] rows) throws SqlException
    {
        op.setRows(rows);
        // Write errors of single rows still come with ok set. Only a failure of the whole command
        // throws.
        BsonReader reply = command(op);
        if (!isOk(reply))
        {
            throw errorOf(reply);
        }
        byte[] buf = reply.getBuffer();
        int[] errors = reply.findInBuffer(writeErrorsKey);
        if (null == errors)
        {
            return;
        }
        BsonReader items = new BsonReader();
        items.wrap(buf, errors);
        int[] item = new int[3];
        while (items.nextElementWithSize(item))
        {
            BsonReader error = new BsonReader();
            error.wrap(buf, item);
            int[] index = error.findInBuffer(indexKey);
            // The server's index counts within this slice, so start is added. Index 5 in the slice
            // starting at 1000 is batch row 1005. A missing index points at the slice's first row.
            DbError entry = new DbError(batch.getBatchIndex(), start + (null == index ? 0 : (int) numberAt(buf, index)));
            entry.setMessage(stringAt(buf, error.findInBuffer(errMsgKey)));
            entry.setSqlState("HY000");
            int[] code = error.findInBuffer(codeKey);
            entry.setErrorNo(null == code ? 0 : (int) numberAt(buf, code));
            batch.addEntry(entry);
        }
    }

    // ------------------------------------------------------------------
    //  Reply values
    // ------------------------------------------------------------------

    private static boolean isOk(BsonReader reply) throws SqlException
    {
        int[] pos = reply.findInBuffer(okKey);
        // A reply without ok counts as failed. Both ok: 1.0 and ok: true pass.
        return null != pos && 0 != numberAt(reply.getBuffer(), pos);
    }

    private static boolean isUnauthorized(BsonReader reply) throws SqlException
    {
        byte[] buf = reply.getBuffer();
        int[] code = reply.findInBuffer(codeKey);
        // A matching code decides first. Otherwise the errmsg text is checked.
        if (null != code && ExceptionFactory.UNAUTHORIZED_CODE == numberAt(buf, code))
        {
            return true;
        }
        String message = stringAt(buf, reply.findInBuffer(errMsgKey));
        return null != message
                && (ExceptionFactory.isUnauthorized(message) || ExceptionFactory.isNotAuthorized(message));
    }

    /**
     * The error of a failed command reply, with its errmsg and code.
     */
    private SqlException errorOf(BsonReader reply) throws SqlException
    {
        byte[] buf = reply.getBuffer();
        int[] code = reply.findInBuffer(codeKey);
        return session.getErrors().createException(
                "Request FAILED with error: " + stringAt(buf, reply.findInBuffer(errMsgKey)) + ".",
                null == code ? -1 : (int) numberAt(buf, code));
    }

    /**
     * The value of a numeric or boolean element as a long; 0 for other types.
     */
    private static long numberAt(byte[] buf, int[] pos)
    {
        // pos[0] is the element's type byte and pos[1] the start of its value.
        switch (buf[pos[0]])
        {
        case BsonType.typeDouble:
            // The value is truncated toward zero, so 2.9 gives 2.
            return (long) BsonReader.readDouble(buf, pos[1]);
        case BsonType.typeInteger:
            return BsonReader.readInt32(buf, pos[1]);
        case BsonType.typeBigInt:
            return BsonReader.readInt64(buf, pos[1]);
        case BsonType.typeBoolean:
            return BsonReader.isTrueFlag(buf, pos[1]) ? 1 : 0;
        default:
            return 0;
        }
    }

    private static boolean booleanAt(byte[] buf, int[] pos)
    {
        // A missing element reads as false.
        return null != pos && 0 != numberAt(buf, pos);
    }

    /**
     * The text of a string element, or null when it is missing or not a string.
     */
    private static String stringAt(byte[] buf, int[] pos)
    {
        if (null == pos || BsonType.typeString != buf[pos[0]])
        {
            return null;
        }
        // pos[2] is the value size: the 4-byte length, the text and a trailing 0. For "abc" the
        // size is 8, so 8 − 5 = 3 bytes are decoded.
        return new String(buf, pos[1] + 4, pos[2] - 5, StandardCharsets.UTF_8);
    }

    /**
     * The strings of an array element; empty when it is missing.
     */
    private static ArrayList<String> stringsAt(byte[] buf, int[] pos) throws SqlException
    {
        ArrayList<String> values = new ArrayList<String>();
        // An element that is not an array also gives an empty list.
        if (null == pos || BsonType.typeArray != buf[pos[0]])
        {
            return values;
        }
        BsonReader items = new BsonReader();
        items.wrap(buf, pos);
        int[] item = new int[3];
        while (items.nextElementWithSize(item))
        {
            // Elements that are not strings are skipped.
            String value = stringAt(buf, item);
            if (null != value)
            {
                values.add(value);
            }
        }
        return values;
    }
}
