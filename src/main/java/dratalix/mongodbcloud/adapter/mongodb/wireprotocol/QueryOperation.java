/*
 * Builds legacy OP_QUERY wire messages for the driver. It covers plain collection reads with an
 * optional filter, sort and field projection, aggregate pipelines, and admin and database commands
 * such as listDatabases, count, getnonce and authenticate. Each use* or build method sets the
 * target namespace, the numberToReturn value and a fresh BSON query document. computeLength must
 * run before writeTo, because only computeLength encodes the namespace into the bytes that writeTo
 * sends. Filter building shares the session's pending query element and read-preference element,
 * so those objects are reused across operations on the same session.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbExpressionGenerator;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.adapter.mongodb.TableMeta;
import dratalix.mongodbcloud.adapter.mongodb.WireColumnLayout;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.adapter.query.QueryBlock;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbutil.HexUtil;

public class QueryOperation extends WireMessage
{
    static String revision = "$Revision: #24 $";

    /**
     * These are the OP_QUERY flag bits of the MongoDB wire protocol; setFlags accepts only
     * combinations of these six values.
     */
    public static final int FLAG_TAILABLE_CURSOR = 2;

    public static final int FLAG_SLAVE_OK = 4;

    public static final int FLAG_NO_CURSOR_TIMEOUT = 16;

    public static final int FLAG_AWAIT_DATA = 32;

    public static final int FLAG_EXHAUST = 64;

    public static final int FLAG_PARTIAL = 128;

    /**
     * -1 means no explicit count, so writeTo sends getDefaultNumberToReturn(); any other nonzero
     * value is sent negated.
     */
    private int numberToReturn = -1;

    private int numberToSkip;

    BsonDocument query;

    BsonDocument returnFields;

    MongoDbSession connection;

    /**
     * The fixed 12 bytes that computeLength adds to the encoded namespace, its zero terminator and
     * the two documents.
     */
    private static int FIXED_FIELDS_SIZE = 12;

    private static final String ADMIN_COMMAND_NAMESPACE = "admin.$cmd";

    private static final String LIST_DATABASES = "listDatabases";

    private static final DoubleElement LIST_DATABASES_COMMAND = new DoubleElement(
            LIST_DATABASES, 1.0);

    private static final String BUILD_INFO = "buildInfo";

    private static final DoubleElement BUILD_INFO_COMMAND = new DoubleElement(
            BUILD_INFO, 1.0);

    private static final String IS_MASTER = "isMaster";

    private static final Int32Element IS_MASTER_COMMAND = new Int32Element(
            IS_MASTER, 1);

    private static final DoubleElement GET_LAST_ERROR_COMMAND = new DoubleElement(
            "getlasterror", 1.0);

    private static final DoubleElement W_COMMAND = new DoubleElement("w", 1.0);

    private static final DocumentElement QUERY_FIELD = new DocumentElement("query");

    private static final DocumentElement FIELDS_FIELD = new DocumentElement("fields");

    public static final String LIST_COLLECTIONS = "listCollections";

    private static final DoubleElement LIST_COLLECTIONS_COMMAND = new DoubleElement(
            LIST_COLLECTIONS, 1.0);

    private static final Int32Element GET_NONCE_COMMAND = new Int32Element(
            "getnonce", 1);

    private static final Int32Element AUTHENTICATE_COMMAND = new Int32Element(
            "authenticate", 1);

    /**
     * When a $group has accumulators but no keys, this null _id is used on servers reporting
     * version 20400 or higher; GROUP_ID_FIELD is the string _id used below that.
     */
    private static final NullElement ID_KEY = new NullElement("_id");
    private static final StringElement GROUP_ID_FIELD = new StringElement(
            "_id", "$DDTEK_GROUPFIELD");

    private static final BsonBooleanElement ALLOW_DISK_USE = new BsonBooleanElement(
            "allowDiskUse", (byte) 1);

    private static final DoubleElement BATCH_SIZE = new DoubleElement(
            "batchSize", 0.0);

    private static final DocumentElement CURSOR_FIELD = new DocumentElement(
            "cursor");
    /**
     * CURSOR_FIELD is a single shared instance, so it gets its batchSize child once at class load;
     * adding children to it elsewhere would change every aggregate command built afterward.
     */
    static
    {
        CURSOR_FIELD.addChild(BATCH_SIZE);
    }

    public QueryOperation(MongoDbSession connection)
    {
        this.connection = connection;
        // The opcode and the default flags 4 | 16 = 20 are set before any overloaded constructor
        // sets the namespace or the query.
        resetOpCode();
        // Applied before any setFlags call.
        super.flags = FLAG_SLAVE_OK | FLAG_NO_CURSOR_TIMEOUT;
    }

    public void resetOpCode()
    {
        super.opCode = BsonType.opQuery;
    }

    public QueryOperation(MongoDbSession connection,
            NestedQuery nestedQuery, boolean aggregate)
            throws AdapterException
    {
        this(connection);
        if (aggregate)
        {
            setAggregate(nestedQuery);
        }
        else
        {
            buildFromQuery(nestedQuery);
        }
    }

    public QueryOperation(MongoDbSession connection,
            String database, String table)
    {
        this(connection);
        // The namespace is "database.table", for example "shop.orders", and the empty query
        // document matches every document.
        super.collectionName = database + "." + table;
        query = new BsonDocument();
    }

    public BsonDocument getQuery()
    {
        return query;
    }

    /**
     * Accepts only a combination of the FLAG_ bits, so bits 0 and 3 (1 and 8) and any bit above 128
     * are rejected; the error text shows the value and the allowed mask (0xf6) in hex.
     */
    public void setFlags(int flags) throws AdapterException
    {
        if ((flags & ~(FLAG_TAILABLE_CURSOR | FLAG_SLAVE_OK
                | FLAG_NO_CURSOR_TIMEOUT | FLAG_AWAIT_DATA | FLAG_EXHAUST | FLAG_PARTIAL)) != 0)
        {
            throw new AdapterException(null,
                    "setFlags error: " + "value=0x"
                            + Integer.toHexString(flags) + ", "
                            + "valid bit values=0x"
                            + Integer.toHexString(FLAG_TAILABLE_CURSOR
                                    | FLAG_SLAVE_OK | FLAG_NO_CURSOR_TIMEOUT
                                    | FLAG_AWAIT_DATA | FLAG_EXHAUST | FLAG_PARTIAL), "HY000", 0);
        }
        else
        {
            super.flags = flags;
        }
    }

    public void setNumberToReturn(int numberToReturn)
    {
        this.numberToReturn = numberToReturn;
    }

    /**
     * Switches the query to the wrapped form {query: {...}, orderby: {$natural: orderValue}}; 1
     * and -1 are the usual ascending and descending natural-order values.
     */
    public void setNaturalOrder(int orderValue)
    {
        if (null == query)
        {
            query = new BsonDocument();
        }
        // The wrapper is added only once; a second "query" key is refused by servers.
        if (null == query.findElement("query"))
        {
            query.addElement(new DocumentElement("query"));
        }

        // A new orderby element is appended on each call, so calling this twice adds two orderby
        // keys.
        DocumentElement rootElement = new DocumentElement("orderby");
        query.addElement(rootElement);

        rootElement.addChild(new DoubleElement("$natural", orderValue));
        // Resetting the cached length to -1 marks it as stale after the query has grown.
        super.cachedLength = -1;
    }

    /**
     * Puts the filter into the wrapped form {query: filter, $readPreference...}; when neither a
     * filter nor a session read preference exists, nothing is added and the query document stays
     * bare.
     */
    private final void applyFilter(BsonElement filter)
    {
        if (connection.readPreferenceField != null || filter != null)
        {

            // The session's pending element is reused and cleared, not recreated, so a message
            // must be written before the same session builds another filtered query; otherwise the
            // earlier message's filter children are wiped.
            if (connection.pendingField == null)
            {
                connection.pendingField = new DocumentElement("query");
            }
            else
            {
                connection.pendingField.clearChildren();
            }
            // The query element goes in before the read preference, so the filter always comes
            // first in the document.
            query.addElement(connection.pendingField);

            if (filter != null)
            {
                connection.pendingField.addChild(filter);
            }
            if (connection.readPreferenceField != null)
            {
                query.addElement(connection.readPreferenceField);
            }
        }
    }

    /**
     * Targets the mapped table's qualified namespace, then adds the filter, then the optional
     * orderby, and finally the projection of the columns the query block needs.
     */
    private final void buildFromQuery(NestedQuery nestedQuery)
            throws AdapterException
    {
        super.collectionName = ((TableMeta) nestedQuery.getMapping().getTable())
                .getQualifiedName();

        if (null == query)
        {
            query = new BsonDocument();
        }
        BsonElement filter = null;

        // A filter already built into the column layout takes priority; the session's query mode
        // is consulted only when the layout has none.
        if (nestedQuery.getUserData() != null)
        {
            WireColumnLayout wireLayout = (WireColumnLayout) nestedQuery
                    .getUserData();
            filter = wireLayout.getRoot();
        }

        // With query mode 0, or with no condition, no server-side filter is generated.
        if (filter == null)
        {
            int queryMode = connection.getOptions().getQueryMode();
            if (queryMode != 0)
            {
                Expression condition = nestedQuery.getCondition();
                if (null != condition)
                {
                    MongoDbExpressionGenerator generator = new MongoDbExpressionGenerator(
                            connection);
                    generator.setMode(queryMode);
                    generator.generate(condition, 4);
                    filter = generator.getExpression();
                    // A generated filter whose BSON size reaches the server's maximum document
                    // size is dropped, so the query is sent with no filter instead of as an
                    // oversized message.
                    if (filter != null
                            && filter.getSize() >= connection
                                    .getServerStatus().getMaxDocumentSize())
                    {
                        filter = null;
                    }
                }
            }
        }
        // Runs even when the filter is null, so that a session read preference is still attached.
        applyFilter(filter);
        // The layout's elements are the sort keys; each one becomes a child of orderby in layout
        // order.
        Object userData = nestedQuery.getUserData();
        if (userData != null)
        {
            WireColumnLayout wireLayout = (WireColumnLayout) userData;
            BsonElement[] elements = wireLayout.getElements();
            if (elements != null)
            {
                DocumentElement rootElement = new DocumentElement("orderby");
                for (BsonElement element : elements)
                {
                    rootElement.addChild(element);
                }
                // The sort needs the query/orderby wrapped form, so an empty "query" element is
                // added ahead of "orderby" unless the filter already added one.
                if (null == query.findElement("query"))
                {
                    query.addElement(new DocumentElement("query"));
                }
                query.addElement(rootElement);
            }
        }

        // The projection is rebuilt from scratch; collectFields fills it, and each projected path
        // is added only once.
        returnFields = new BsonDocument();

        // The root call passes root = true so that nested queries of the top block are visited as
        // well.
        collectFields(nestedQuery, null, true);

    }

    /**
     * Adds {path: 1} entries to returnFields for the columns of this block and its children. A
     * complex column is first replaced by its simple-type subfield, then widened to its outermost
     * array ancestor. It is projected only when no ancestor of that path is itself a column of the
     * block, or when the block has one column.
     */
    private final void collectFields(QueryBlock qb,
            HashMap<String, MongoField> qbNames, boolean root)
    {
        int columnCount = qb.columns.size();
        String simpleTypeField = null;
        for (int index = 0; index < columnCount; index++)
        {
            MongoField field = (MongoField) qb.columns.get(index)
                    .getColumnDef();
            // Inside one block, once a simple-type field name has been found, every later complex
            // column is skipped.
            if (field.isComplex())
            {
                if (simpleTypeField != null)
                {
                    continue;
                }
                // A non-virtual complex field takes its first child that reports a simple type; if
                // none does, the complex field itself is kept and is later skipped by the
                // !isComplex test.
                if (!field.isVirtual())
                {
                    MetaObject obj = field.getChildObject();
                    int oFieldCount = obj.getFieldCount();
                    for (int fIndex = 0; fIndex < oFieldCount; fIndex++)
                    {
                        MongoField f = (MongoField) obj.getField(fIndex);
                        if (f.hasSimpleType())
                        {
                            simpleTypeField = f.getSimpleTypeFieldName();
                            field = (MongoField) obj
                                    .getFieldByName(simpleTypeField);
                            break;
                        }
                    }
                }
                else
                {
                    // A virtual complex field names its simple-type subfield directly; a missing
                    // name, child object or subfield skips the column.
                    simpleTypeField = field.getSimpleTypeFieldName();
                    if (null == simpleTypeField)
                    {
                        continue;
                    }
                    MetaObject obj = field.getChildObject();
                    if (obj == null)
                    {
                        continue;
                    }
                    MetaField complexTypeField = obj
                            .getFieldByName(simpleTypeField);
                    if (complexTypeField == null)
                    {
                        continue;
                    }
                    field = (MongoField) complexTypeField;
                }
            }
            // Climbs to the root and remembers the topmost array ancestor. For example, for a
            // field orders.item where orders is an array, arrayPos becomes orders, so the whole
            // array is projected and not just the item.
            MongoField pos = field.getParent();
            MongoField arrayPos = field;
            while (null != pos)
            {
                if (pos.isArray())
                {
                    arrayPos = pos;
                }
                pos = pos.getParent();
            }/*
                 * End checking for array and setting right field name if we
                 * found
                 */
            pos = arrayPos.getParent();
            // Looks for an ancestor of arrayPos that is itself a column. If one is found, pos
            // stays non-null and this column is not projected on its own, because projecting the
            // ancestor returns it too.
            while (null != pos)
            {
                // The name map is built once, from the columns of the block where it is first
                // needed, and is then passed down to child and nested blocks.
                if (null == qbNames)
                {
                    qbNames = new HashMap<>();
                    for (int k = 0; k < columnCount; ++k)
                    {
                        MongoField columnField = (MongoField) qb.columns
                                .get(k).getColumnDef();
                        qbNames.put(columnField.getName(), columnField);
                    }
                }
                if (qbNames.containsKey(pos.getName()))
                {
                    break;
                }
                pos = pos.getParent();
            }
            // A single-column block is projected even when an ancestor matched, and complex fields
            // are never projected directly.
            if ((1 == columnCount || null == pos) && !arrayPos.isComplex())
            {
                if (null == returnFields.findElement(arrayPos.getName()))
                {
                    returnFields.addElement(new DoubleElement(arrayPos
                            .getName(), 1));
                }
            }
        }
        // Child blocks are visited with root = false, so only the top block's nested queries are
        // walked.
        for (int i = 0; i < qb.getChildCount(); ++i)
        {
            this.collectFields(qb.getChild(i), qbNames, false);
        }
        if (root)
        {
            for (int i = 0; i < ((NestedQuery) qb).getNestedQueryCount(); ++i)
            {
                this.collectFields(((NestedQuery) qb).getNestedQuery(i), qbNames,
                        true);
            }
        }
    }

    /**
     * Encodes the namespace as UTF-8 into collectionNameBytes, which writeTo reads, so this must
     * be called before writeTo.
     */
    @Override
    final int computeLength()
    {
        try
        {
            super.collectionNameBytes = super.collectionName.getBytes("UTF-8");

        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF-8 is always available
        }

        // For the namespace "db.c" with both documents empty (5 bytes each) the length is 12 + 4 +
        // 1 + 5 + 5 = 27.
        super.cachedLength = QueryOperation.FIXED_FIELDS_SIZE
                + super.collectionNameBytes.length + 1;

        if (null != query)
        {
            super.cachedLength += query.getSize();
        }

        if (null != returnFields)
        {
            super.cachedLength += returnFields.getSize();
        }
        return super.cachedLength;
    }

    /**
     * Uses the session depth limit as the batch size, except that a limit of 1 is sent as 2.
     */
    final int getDefaultNumberToReturn()
    {
        int n = connection.getDepthLimit();
        if (n == 1)
        {
            n = 2;
        }
        return n;
    }

    /**
     * Writes the fields in OP_QUERY order: opcode, flags, zero-terminated namespace, skip, return
     * count, query, and the optional projection.
     */
    @Override
    public void writeTo(OutputBuffer output)
    {
        output.writeInt(super.opCode);
        output.writeInt(super.flags);
        byte[] collectionName = super.collectionNameBytes;
        output.writeBytes(collectionName, collectionName.length);
        output.writeByte((byte) 0);
        output.writeInt(numberToSkip);
        // An explicit count is negated, so 1 is sent as -1 and 5 as -5; a negative count makes the
        // server return that many documents and then close the cursor. A count of 0 stays 0, which
        // lets the server pick the batch size.
        if (numberToReturn != -1)
        {
            switch (numberToReturn)
            {
            case 0:
                output.writeInt(0);
                break;

            default:
                output.writeInt(-1 * numberToReturn);
                break;
            }
        }
        else
        {
            // With no explicit count, the positive default keeps the cursor open for later
            // batches.
            output.writeInt(getDefaultNumberToReturn());
        }
        if (null != query)
        {
            query.write(output);
        }

        if (null != returnFields)
        {
            returnFields.write(output);
        }
    }

    /**
     * Each admin command targets the "admin.$cmd" namespace with a return count of 1, because a
     * command replies with a single document.
     */
    public void useListDatabases()
    {
        super.collectionName = ADMIN_COMMAND_NAMESPACE;
        numberToReturn = 1;
        query = new BsonDocument();
        query.addElement(LIST_DATABASES_COMMAND);
    }

    public void useBuildInfo()
    {
        super.collectionName = ADMIN_COMMAND_NAMESPACE;
        numberToReturn = 1;
        query = new BsonDocument();
        query.addElement(BUILD_INFO_COMMAND);
    }

    public void useIsMaster()
    {
        super.collectionName = ADMIN_COMMAND_NAMESPACE;
        numberToReturn = 1;
        query = new BsonDocument();
        query.addElement(IS_MASTER_COMMAND);
    }

    /**
     * The w: 1 element makes getlasterror wait for acknowledgment from one server.
     */
    public void useGetLastError(String database)
    {
        super.collectionName = database + ".$cmd";
        numberToReturn = 1;
        query = new BsonDocument();
        query.addElement(GET_LAST_ERROR_COMMAND);
        query.addElement(W_COMMAND);
    }

    /**
     * The count command lists the collection first, then the shared empty query and fields
     * documents, so every document of the collection is counted.
     */
    public void useCount(String database, String collection)
    {
        super.collectionName = database + ".$cmd";
        numberToReturn = 1;

        query = new BsonDocument();
        query.addElement(new StringElement("count", collection));
        query.addElement(QUERY_FIELD);
        query.addElement(FIELDS_FIELD);
    }

    /**
     * Builds a query that returns the outermost array path of the first non-virtual field that has
     * a parent, with a $nin condition on that parent's name. It returns false, leaving only the
     * namespace and an empty query, when no such field exists.
     */
    final boolean setDistinctQuery(TableMeta mapping)
            throws AdapterException
    {
        MongoField parentField = null;
        MongoField field = null;
        MongoField pos;
        String parentName = null;
        super.collectionName = mapping.getQualifiedName();
        if (null == query)
        {
            query = new BsonDocument();
        }
        int size = mapping.getFieldCount();
        // Only the first field that qualifies is used; later fields are ignored.
        for (int i = 0; i < size; i++)
        {
            field = (MongoField) mapping.getField(i);
            if (!field.isVirtual())
            {
                parentField = field.getParent();
                if (null != parentField)
                {
                    parentName = parentField.getName();
                    break;
                }
            }
        }
        if (parentName == null)
        {
            return false;
        }
        // The condition has the shape {parentName: {$nin: []}}, with an empty array.
        DocumentElement rootDocument = new DocumentElement(parentName);
        rootDocument.addChild(new BsonArrayElement("$nin"));
        // Adds only the wrapped query with the read preference, if any, because the filter passed
        // in is null.
        this.applyFilter(null);
        returnFields = new BsonDocument();
        pos = parentField.getParent();
        MongoField arrayPos = parentField;
        // Like collectFields, this climbs to the topmost array ancestor so that the whole array is
        // projected.
        while (null != pos)
        {
            if (pos.isArray())
            {
                arrayPos = pos;
            }
            pos = pos.getParent();
        }
        pos = arrayPos.getParent();
        if (null == returnFields.findElement(arrayPos.getName()))
        {
            returnFields.addElement(new DoubleElement(arrayPos.getName(), 1));
        }

        // The $nin condition goes at the top level of the query document, after any wrapped query
        // element.
        query.addElement(rootDocument);

        return true;
    }

    /**
     * A return count of 0 leaves the batch size of this system.namespaces read to the server.
     */
    public void useSystemNamespaces(Schema schema)
    {
        super.collectionName = schema.getNativeName() + ".system.namespaces";
        numberToReturn = 0;

        query = new BsonDocument();
    }

    public void useListCollections(Schema schema)
    {
        super.collectionName = schema.getNativeName() + ".$cmd";
        numberToReturn = 1;

        query = new BsonDocument();
        query.addElement(LIST_COLLECTIONS_COMMAND);
    }

    /**
     * Servers reporting a version below 30000 are read through their system.namespaces collection
     * in batches of batchSize; newer ones are sent a single listCollections command.
     */
    public void useNamespaces(String schemaName, int batchSize)
    {

        this.query = new BsonDocument();

        if (connection.getServerStatus().getVersionNumber() < 30000L)
        {

            super.collectionName = schemaName + ".system.namespaces";

            numberToReturn = batchSize;
        }
        else
        {
            super.collectionName = schemaName + ".$cmd";

            numberToReturn = 1;

            query.addElement(LIST_COLLECTIONS_COMMAND);
        }
    }

    public void useGetNonce(String schemaName)
    {

        super.collectionName = schemaName + ".$cmd";

        numberToReturn = 1;

        query = new BsonDocument();

        query.addElement(GET_NONCE_COMMAND);
    }

    /**
     * Builds an authenticate command whose key comes from the nonce that a getnonce reply has
     * supplied.
     */
    public void useAuthenticate(String schemaName, String nonce)
            throws AdapterException
    {

        super.collectionName = schemaName + ".$cmd";

        numberToReturn = 1;

        query = new BsonDocument();
        query.addElement(AUTHENTICATE_COMMAND);
        query.addElement(new StringElement("nonce", nonce));
        String user = connection.getOptions().getUser();
        query.addElement(new StringElement("user", user));
        // The key is lower-case hex MD5 of nonce + user + passwordDigest, where passwordDigest is
        // lower-case hex MD5 of user + ":mongo:" + password, all encoded as UTF-8.
        StringBuilder keySource = new StringBuilder();
        String authKey = "";
        try
        {
            String s = user + ":mongo:" + connection.getOptions().getPassword();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes("UTF-8"));
            byte[] hash = md.digest();
            CharSequence passwordDigest = HexUtil.toHexString(hash, hash.length)
                    .toLowerCase();
            keySource.append(nonce).append(user).append(passwordDigest);
            MessageDigest message = MessageDigest.getInstance("MD5");

            message.update(keySource.toString().getBytes("UTF-8"));
            hash = message.digest();
            authKey = HexUtil.toHexString(hash, hash.length).toLowerCase();
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new AdapterException(null,
                    "createAuthQuery: NoSuchAlgorithm", "HY000", -1);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new AdapterException(
                    null,
                    "createAuthQuery: Unsupported encoding UTF-8.", "HY000", -1);
        }

        query.addElement(new StringElement("key", authKey));

    }

    /**
     * Builds an aggregate command on the database's $cmd namespace. The pipeline runs $unwind
     * stages, then an optional $match, then either $group with an optional having $match or a
     * $project, then optional $sort, $skip and $limit. Each stage is keyed "0", "1" and so on,
     * because a BSON array is a document with index keys.
     */
    public void setAggregate(NestedQuery nestedQuery)
            throws AdapterException
    {
        TableMeta mapping = (TableMeta) nestedQuery.getMapping().getTable();
        String collection = mapping.getNativeName();
        String database = mapping.getSchema().getName();
        // The command is sent as a one-document query; numberToReturn 1 becomes -1 on the wire.
        super.collectionName = database + ".$cmd";
        numberToReturn = 1;
        int pipelineCount = 0;
        query = new BsonDocument();

        StringElement aggregate = new StringElement("aggregate", collection);
        query.addElement(aggregate);

        BsonArrayElement pipeline = new BsonArrayElement("pipeline");

        WireColumnLayout wireLayout = (WireColumnLayout) nestedQuery
                .getUserData();

        // Path fields are read from the end of the list, and each $unwind extends the dotted path.
        // For display names [x, y], it unwinds "$y" first and then "$y.x".
        if (mapping.hasState())
        {
            List<MongoField> fields = this.connection
                    .findPathFields(mapping);
            if (fields != null)
            {
                String name = null;
                int s = fields.size();
                while (s > 0)
                {
                    MongoField f = fields
                            .get(s - 1);
                    String n = f.getDisplayName();
                    if (name == null)
                    {
                        name = n;
                    }
                    else
                    {
                        name = name + "." + n;
                    }
                    // $unwind '$shopping'
                    DocumentElement unwindStage = new DocumentElement(
                            Integer.toString(pipelineCount++));
                    unwindStage.addChild(new StringElement("$unwind", "$" + name));
                    pipeline.addChild(unwindStage);
                    s--;
                }
            }
        }

        // The layout root is the filter; when present it becomes a $match stage ahead of the
        // grouping.
        BsonElement filter = wireLayout.getRoot();
        if (filter != null)
        {
            // $match {name: 0}
            DocumentElement matchStage = new DocumentElement(
                    Integer.toString(pipelineCount++));
            DocumentElement rootElement = new DocumentElement("$match");
            rootElement.addChild(filter);
            matchStage.addChild(rootElement);
            pipeline.addChild(matchStage);
        }
        // This stage index is taken whether the stage later holds $group or $project.
        DocumentElement stage = new DocumentElement(
                Integer.toString(pipelineCount++));
        DocumentElement group = new DocumentElement("$group");
        BsonElement[] keys = wireLayout.getKeys();
        BsonElement[] children = wireLayout.getChildren();
        int childCount = null == children ? 0 : children.length;
        boolean add = true;
        // With no keys but with accumulator children, every document falls into one group under a
        // constant _id. With neither keys nor children, add is false and a $project is built
        // instead.
        if (keys == null)
        {
            if (0 < childCount)
            {
                if (connection.getServerStatus().getVersionNumber() >= 20400L)
                {
                    group.addChild(ID_KEY);
                }
                else
                {
                    group.addChild(GROUP_ID_FIELD);
                }
            }
            else
            {
                add = false;
            }
        }
        else
        {
            // Group keys become a compound _id, for example _id: {a: "$a", b: "$b"}.
            int keyCount = keys.length;
            DocumentElement sub = new DocumentElement("_id");
            for (int i = 0; i < keyCount; i++)
            {
                sub.addChild(keys[i]);
            }
            group.addChild(sub);
        }

        // The having condition from the layout's parent runs as a $match after $group, so it can
        // see the accumulated fields.
        if (add)
        {
            for (int i = 0; i < childCount; ++i)
            {
                group.addChild(children[i]);
            }
            stage.addChild(group);
            pipeline.addChild(stage);

            BsonElement having = wireLayout.getParent();
            if (having != null)
            {
                // $match {name: 0}
                DocumentElement parent = new DocumentElement(
                        Integer.toString(pipelineCount++));
                DocumentElement match = new DocumentElement("$match");
                match.addChild(having);
                parent.addChild(match);
                pipeline.addChild(parent);
            }
        }
        else
        {
            // $project {_id: {...}}
            DocumentElement project = new DocumentElement("$project");
            // With nothing to group, the block's columns are projected under _id, mapping each
            // display name, or the name when no display name exists, to its field path.
            DocumentElement id = new DocumentElement("_id");
            int count = ((QueryBlock) nestedQuery).columns.size();
            for (int i = 0; i < count; i++)
            {
                ColumnMeta cm = ((QueryBlock) nestedQuery).columns.get(i);
                MongoField columnField = (MongoField) cm.getColumnDef();
                String fullName = columnField.getFullPath();
                if (fullName == null)
                {
                    fullName = cm.getName();
                }
                else
                {

                    // Numeric path segments are removed, so "orders.0.item" becomes "orders.item"
                    // and the path refers to every element of the unwound array.
                    fullName = fullName.replaceAll("\\.[0-9]*\\.", ".");
                }
                String displayName = columnField.getDisplayName();
                if (columnField.getDisplayName() == null)
                {
                    displayName = columnField.getName();
                }
                id.addChild(new StringElement(displayName, "$" + fullName));
            }
            project.addChild(id);
            stage.addChild(project);
            pipeline.addChild(stage);
        }
        // The sort, skip and limit stages each add one to a matching counter on the session.
        BsonElement[] orderByElements = wireLayout.getElements();
        if (orderByElements != null)
        {
            // $sort {...}
            DocumentElement sortE = new DocumentElement(
                    Integer.toString(pipelineCount++));
            DocumentElement sort = new DocumentElement("$sort");
            for (int i = 0; i < orderByElements.length; i++)
            {
                sort.addChild(orderByElements[i]);
            }
            sortE.addChild(sort);
            pipeline.addChild(sortE);
            connection.setSortCount(connection.getSortCount() + 1);
        }
        // The skip amount comes from getEnd and the limit from getStart; -1 in either means the
        // stage is left out, and $skip always comes before $limit.
        int offset = wireLayout.getEnd();
        if (offset != -1)
        {
            DocumentElement offsetE = new DocumentElement(
                    Integer.toString(pipelineCount++));
            offsetE.addChild(new DoubleElement("$skip", offset));
            pipeline.addChild(offsetE);
            connection.setSkipCount(connection.getSkipCount() + 1);
        }
        int limit = wireLayout.getStart();
        if (limit != -1)
        {
            DocumentElement limitE = new DocumentElement(
                    Integer.toString(pipelineCount++));

            limitE.addChild(new DoubleElement("$limit", limit));
            pipeline.addChild(limitE);
            connection.setLimitCount(connection.getLimitCount() + 1);
        }
        // The pipeline is added before the command options, so the document ends with the
        // pipeline, the optional read preference, allowDiskUse and cursor.
        query.addElement(pipeline);
        addCommandOptions(connection.getServerStatus().getVersionNumber());
    }

    /**
     * Servers reporting version 20301 or higher get the session read preference; 20600 or higher
     * also get allowDiskUse: true and cursor: {batchSize: 0}.
     */
    public void addCommandOptions(long serverVersion)
    {
        BsonDocument query = this.getQuery();
        if (serverVersion >= 20301L)
        {
            if (connection.readPreferenceField != null)
            {
                query.addElement(connection.readPreferenceField);
            }
            if (serverVersion >= 20600L)
            {
                query.addElement(ALLOW_DISK_USE);
                query.addElement(CURSOR_FIELD);
            }
        }
    }

    /**
     * Points the query at the "<collName>.collection" namespace with an empty query, and leaves
     * the batch size to the server.
     */
    public void setCollection(String collName)
    {
        super.collectionName = collName + ".collection";
        numberToReturn = 0;

        query = new BsonDocument();
    }
}
