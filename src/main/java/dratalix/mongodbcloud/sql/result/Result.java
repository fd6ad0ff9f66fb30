package dratalix.mongodbcloud.sql.result;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

import dratalix.mongodbcloud.sql.CloudSession;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.lib.PacketOutput;
import dratalix.mongodbcloud.sql.navigator.RowNavigator;
import dratalix.mongodbcloud.sql.rowio.RowReader;
import dratalix.mongodbcloud.sql.rowio.RowWriter;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * One message between the engine's client and its server session: a request (connect, prepare,
 * execute, fetch, options, end of transaction, ...) or a reply (update count, rows, error, ...).
 * The type codes are the engine's result types; replies may be chained, as warnings and errors
 * of a batch follow the reply they belong to.
 */
public class Result implements Serializable {
    /**
     * Without a declared serialVersionUID, Java derives one from the shape of the class, so client
     * and server need the same build of this class to read each other's messages.
     */
    static String revision = "$Revision: #1 $";

    /**
     * The codes travel as the first byte of a message, and writeByte keeps only the low 8 bits, so
     * a code must stay below 256 and match the server's numbering.
     */
    public static final int UPDATECOUNT = 1;
    public static final int ERROR = 2;
    public static final int DATA = 3;
    public static final int PREPARE_ACK = 4;
    public static final int SETSESSIONATTR = 6;
    public static final int BATCHEXECUTE = 9;
    public static final int REQUESTDATA = 13;
    public static final int BATCHEXECRESPONSE = 16;
    public static final int WARNING = 19;
    public static final int GENERATED = 20;
    public static final int BULK = 22;
    /** The rows of a bulk load job (BULK starts it). */
    public static final int BULKDATA = 23;
    /** The end of a bulk load job: commit or rollback of the rows it took. */
    public static final int BULKEND = 24;
    public static final int CONNECT = 31;
    public static final int DISCONNECT = 32;
    public static final int ENDTRAN = 33;
    public static final int EXECDIRECT = 34;
    public static final int EXECUTE = 35;
    public static final int FREESTMT = 36;
    public static final int PREPARE = 37;
    public static final int CLOSE_RESULT = 40;
    public static final int CALL_RESPONSE = 43;

    public int resultType;

    /** Connect: the configuration path. */
    private String mainString;

    private String sql;

    private Properties properties;

    private String databaseName;

    private int maxRows;

    public int fetchSize;

    /** Connect: 1 when the session is read only. */
    private int readOnly;

    /** The server session of a connect reply; the statement of a prepare or execute. */
    private long connectionId;

    private String connectionInfo;

    private long statementId;

    private long cursorId;

    private int position;

    private int rowCount;

    private int updateCount;

    private String message;

    private String sqlState;

    private int errorCode;

    private String serverVersion;

    public int streamingMode;

    public DriverException[] warnings;

    /** Fetch: 0 answers with the navigator of the block, 1 with a whole result. */
    public int replyType;

    /** Fetch: the metadata of the rows asked for. */
    public CursorState navigatorInfo = new RowNavigator();

    /** End of transaction: 12 commit, 0 rollback, 1 cancel; end of a bulk load job: 1 commit, 2 rollback. */
    public int transactionMode;

    /** 1 when the client pages a large result from the server. */
    public int scrollMode;

    public ResultMetadata metaData;

    public ResultMetadata parameterMetaData;

    public CursorState rowNavigator;

    /**
     * A new request starts with room for four parameter values; setParameters replaces the array.
     */
    private Object[] parameters = new Object[4];

    private Object[] parameterValues;

    private Result next;

    /**
     * Transient, so it is not serialised: a result read from the wire has no session until
     * setSession.
     */
    private transient CloudSession session;

    public Result(int type) {
        this.resultType = type;
    }

    public static Result newConnectRequest(String query, Properties properties, String databaseName, int unused,
            int maxRows, int fetchSize, int readOnly) {
        Result r = new Result(CONNECT);
        r.mainString = query;
        // The caller's Properties object is kept, not copied, so changes made to it before sending
        // go with the request.
        r.properties = properties;
        r.databaseName = databaseName;
        r.maxRows = maxRows;
        r.fetchSize = fetchSize;
        r.readOnly = readOnly;
        return r;
    }

    public static Result newConnectReply(long sessionId, String storeName, String sqlState, String serverVersion,
            int streamingMode, DriverException[] warnings) {
        // A connect reply travels as UPDATECOUNT, and connectionId carries the id of the new
        // server session.
        Result r = new Result(UPDATECOUNT);
        r.connectionId = sessionId;
        r.connectionInfo = storeName;
        r.sqlState = sqlState;
        r.serverVersion = serverVersion;
        r.streamingMode = streamingMode;
        r.warnings = warnings;
        return r;
    }

    /** A request whose type is set for each use. */
    public static Result newRequest() {
        // Type 0 is none of the request types here, so setType must give one before the request is
        // sent.
        return new Result(0);
    }

    public static Result newPrepare() {
        return new Result(PREPARE);
    }

    public static Result newExecuteDirect() {
        return new Result(EXECDIRECT);
    }

    /**
     * The execution of a prepared statement with parameters of the given types.
     */
    public static Result newExecute(SqlType[] parameterTypes, long statementId) {
        Result r = new Result(EXECUTE);
        r.statementId = statementId;
        // The types are copied into metadata of their own, so later changes to the caller's array
        // do not reach the request; a null array throws NullPointerException.
        r.parameterMetaData = new ResultMetadata(parameterTypes.length);
        System.arraycopy(parameterTypes, 0, r.parameterMetaData.columnTypes, 0, parameterTypes.length);
        // Starts with no rows, ready for addRow or addBatch.
        r.rowNavigator = new RowNavigator();
        return r;
    }

    /**
     * Rows for bulk load job jobId, of the given column types; addRow adds them.
     */
    public static Result newDataRequest(SqlType[] types, long jobId) {
        Result r = new Result(BULKDATA);
        // The job id travels in the statement id field.
        r.statementId = jobId;
        r.metaData = new ResultMetadata(types.length);
        System.arraycopy(types, 0, r.metaData.columnTypes, 0, types.length);
        r.rowNavigator = new RowNavigator();
        return r;
    }

    /** Ends bulk load job jobId: mode 1 commits the rows it took, 2 rolls them back. */
    public static Result newEndRequest(long jobId, int mode) {
        Result r = new Result(BULKEND);
        r.statementId = jobId;
        r.transactionMode = mode;
        return r;
    }

    /** Frees a prepared statement, or a bulk load job, on the server. */
    public static Result newClose(long statementId) {
        Result r = new Result(FREESTMT);
        r.statementId = statementId;
        return r;
    }

    public static Result newUpdateCount(int count) {
        Result r = new Result(UPDATECOUNT);
        r.updateCount = count;
        return r;
    }

    /** A reply of rows. */
    public static Result newData(ResultMetadata metaData, CursorState rows) {
        Result r = new Result(DATA);
        r.metaData = metaData;
        r.rowNavigator = rows;
        return r;
    }

    public static Result newError(EngineException e) {
        return newError(ERROR, e);
    }

    /** An error or a warning (WARNING) reply. */
    public static Result newError(int type, EngineException e) {
        Result r = new Result(type);
        // Only the message, SQL state and error code travel; the exception itself and its stack
        // trace do not.
        r.message = e.getMessage();
        r.sqlState = e.getSqlState();
        r.errorCode = e.getErrorCode();
        return r;
    }

    public int getType() {
        return resultType;
    }

    public int getStatus() {
        return resultType;
    }

    public void setType(int type) {
        this.resultType = type;
    }

    public boolean isError() {
        return resultType == ERROR;
    }

    public boolean isData() {
        return resultType == DATA;
    }

    public String getMainString() {
        return mainString;
    }

    public Properties getProperties() {
        return properties;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public boolean isReadOnly() {
        // Only 1 means read only; any other value reads as writable.
        return readOnly == 1;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public String getMessage() {
        return message;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * The statement text and how it runs: the row limit, the fetch size, and in keyMode 1 a
     * result the client pages from the server. The other arguments are kept by the engine's
     * protocol and not used here.
     */
    public void setQuery(String sql, int maxRows, int fetchSize, int returnType, int timeout, int resultProperties,
            int keyMode, int[] generatedIndexes, String[] generatedNames) {
        this.sql = sql;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        // Any keyMode other than 1 gives scrollMode 0.
        this.scrollMode = keyMode == 1 ? 1 : 0;
    }

    /**
     * The parameter values of an execution, with its row limit and fetch sizes.
     */
    public void setParameters(Object[] values, int maxRows, int connectionFetchSize, int fetchSize, int mode) {
        // The array is kept as given, not copied.
        this.parameters = values;
        this.maxRows = maxRows;
        // A fetch size of 0 or less falls back to the connection's: fetchSize 0 with
        // connectionFetchSize 100 gives 100.
        this.fetchSize = fetchSize > 0 ? fetchSize : connectionFetchSize;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public Object[] getParameterValues() {
        return parameterValues;
    }

    public long getStatementId() {
        return statementId;
    }

    public void setStatementId(long statementId) {
        this.statementId = statementId;
    }

    public long getCursorId() {
        return cursorId;
    }

    public void setCursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public CursorState getNavigator() {
        return rowNavigator;
    }

    /** Turns an execute request into a batch: each added row is one execution. */
    public void beginBatch() {
        // Rows added before this call are dropped with the old navigator; the statement id and
        // parameter metadata stay.
        resultType = BATCHEXECUTE;
        rowNavigator = new RowNavigator();
    }

    public void addBatch(Object[] row) {
        addRow(row);
    }

    /**
     * Works only when rowNavigator is a RowNavigator, as newExecute, newDataRequest and beginBatch
     * make it; otherwise it throws ClassCastException, or NullPointerException when there is none,
     * as after newPrepare.
     */
    public void addRow(Object[] row) {
        ((RowNavigator) rowNavigator).add(row);
    }

    public Result peekNext() {
        return next;
    }

    public Result next() {
        return next;
    }

    /** Chains a result after the last one of this chain. */
    public void append(Result result) {
        // Walks to the tail, so each append costs the length of the chain.
        Result last = this;
        while (last.next != null) {
            // A result already chained after this one is not added a second time, so appending it
            // twice makes no loop.
            if (last.next == result)
                return;
            last = last.next;
        }
        last.next = result;
    }

    public void setSession(CloudSession session) {
        this.session = session;
    }

    /**
     * The serialised form: the type byte, the length of the whole message as an int, then the
     * result in Java serialisation.
     */
    public void serialize(RowWriter out, boolean unused) throws IOException {
        // Everything reachable from the non-transient fields is written, including the chained
        // next results and the rows; any value that is not Serializable makes writeObject throw
        // NotSerializableException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(bytes);
        objects.writeObject(this);
        // Closing flushes the bytes the object stream still buffers into bytes, so size() below
        // counts them all.
        objects.close();
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(resultType);
        // The 5 covers the type byte and this int: 200 bytes of object data give a length of 205.
        data.writeInt(5 + bytes.size());
        bytes.writeTo(data);
        data.flush();
    }

    /** Sends the serialised form through out, built in writer. */
    public void write(Object unused, PacketOutput out, RowWriter writer) throws IOException {
        // Starts the message at the front of the writer's buffer, dropping the previous message.
        writer.reset();
        serialize(writer, false);
        // toByteArray copies the bytes written, and size() is their count.
        out.send(writer.toByteArray(), writer.size());
    }

    /** Reads one serialised message from in, through the reader's buffer. */
    public static Result read(Result request, DataInputStream in, RowReader reader) throws IOException {
        // The type byte is dropped; the type also travels inside the serialised object.
        in.readByte();
        int length = in.readInt();
        // Only the object bytes are read: a length of 205 leaves 200.
        reader.fill(in, length - 5);
        return deserialize(reader.stream());
    }

    /**
     * A serialised message whose bytes after the type byte the reader holds: the length, then the
     * result.
     */
    public static Result readFrom(Object unused, Result request, int type, DataInputStream in, RowReader reader,
            boolean complete) throws IOException {
        DataInputStream bytes = reader.stream();
        // The length is skipped; the object bytes follow it to the end of the bytes in hand.
        bytes.readInt();
        return deserialize(bytes);
    }

    private static Result deserialize(DataInputStream in) throws IOException {
        try {
            return (Result) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            // A class missing on this side reaches callers as an I/O failure, so they handle one
            // kind of exception.
            throw new IOException(e);
        }
    }
}
