/*
 * Opens a connection to the SQL engine over one of several transports and sends every later
 * request through it. open builds a connect request from the persisted properties and picks a
 * Transport by mode. The private constructor then sends that request once, keeping the server's
 * SQL state, version, streaming mode and warnings. After that, the fetch, transaction, option,
 * cancel and close methods reuse one mutable request object, set its type and fields, and pass it
 * through execute to the transport's sendAndReceive, where error replies become exceptions.
 */
package dratalix.mongodbcloud.sql;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.broker.client.BrokerClient;
import dratalix.jdbc.mongodbbase.BaseDriver;
import dratalix.mongodbcloud.adapter.ConnectionStringParser;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.LogRecorder;
import dratalix.mongodbcloud.sql.lib.PacketOutput;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.navigator.RowNavigator;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.rowio.RowReader;
import dratalix.mongodbcloud.sql.rowio.RowWriter;
import dratalix.mongodbutil.SocketFactory;

public class CloudSession {
    static String revision = "$Revision: #10 $";

    public static final String ADAPTER_KEY = "cloudadapter";
    public static final String CONNECTION_STRING_KEY = "cloudconnectionstring";
    public static final String CONFIG_OPTIONS_KEY = "cloudconfigoptions";
    public static final String USER_KEY = "clouduser";
    public static final String PASSWORD_KEY = "cloudpassword";
    public static final String SCHEMA_KEY = "cloudschema";
    
    public static final String DEFAULT_SCHEMA_KEY = "clouddefaultschema";

    public static final String CREATE_DB_KEY = "cloudcreatedb";
    public static final String CREATE_MAP_KEY = "cloudcreatemap";
    
    public static final String PERSISTENCE_INFO_KEY = "cloudpersistenceinfo";
    public static final String PERSISTENCE_ID_KEY = "cloudpersistenceid";
    public static final String DISABLE_FEATURES_KEY = "clouddisablefeatures";

    public static final String CLIENT_TIMEZONE_KEY = "cloudclienttimezone";

    public static final String RESULT_MEMORY_ROWS_KEY = "cloudresultmemoryrows";
    public static final String RESULT_MEMORY_SIZE_KEY = "cloudresultmemorysize";
    public static final String FETCH_MEMORY_SIZE_KEY = "cloudfetchmemorysize";
    public static final String APP_WORKAROUNDS_KEY = "cloudappworkarounds";
    public static final String QUERY_EVALUATION_MODE_KEY = "cloudqueryevaluationmode";
    public static final String ASYNC_QUEUE_SIZE_KEY = "cloudasyncqueuesize";
    public static final String ENABLE_STREAMING_KEY = "cloudenablestreaming";

    public static final int PROTOCOL_NONE = 0;
    public static final int PROTOCOL_BINARY = 1;
    public static final int PROTOCOL_TEXT = 2;

    public final static int COMMIT_OFF = 0;
    public final static int COMMIT_ON = 1;
    public final static int TRANSPORT_LEGACY = 2;
    public final static int SOCKET_MODE = 3;
    public final static int ISOLATION_NONE = 0;
    public final static int ISOLATION_ON = 1;

    public final static int CURSOR_FORWARD = 0;
    public final static int CURSOR_SCROLL = 1;
    
    public final static int FETCH_NONE = 0;
    public final static int FETCH_UNSET = -1;
    
    public final static int FETCH_BLOCK_SIZE = 256;

    private final Transport transport;

    /**
     * Single request object reused by the calls made after connecting; each method overwrites the
     * type and the fields it needs, so fields set by an earlier call remain unless overwritten.
     */
    private final Result request;

    private final int maxRows;

    private final int fetchSize;

    private boolean closed;

    private boolean streaming;
    
    private boolean autoCommit = true;

    private final String sqlState;

    private final String serverVersion;

    /**
     * Warnings from the connect reply; set only in the constructor and handed out once by
     * takeWarnings.
     */
    private DriverException[] warnings;

    /**
     * Sends the connect request through the transport's sendRequest, and an error reply aborts
     * construction with a DriverException. Row limit and fetch size come from the connect request,
     * and streaming is on only when the reply's streamingMode is 1. The connect request is then
     * dropped and a fresh request is allocated for later calls.
     */
    private CloudSession(Transport transport, Result request) {
        this.transport = transport;
        Result result = transport.sendRequest(request);
        if (result.isError())
            throw new DriverException(result);
        this.sqlState = result.getSqlState();
        this.serverVersion = result.getServerVersion();
        this.streaming = result.streamingMode == 1;
        this.warnings = result.warnings;
        this.maxRows = request.getMaxRows();
        this.fetchSize = request.getFetchSize();
        this.request = Result.newRequest();
        closed = false;
    }

    /**
     * Selects the transport by mode: SOCKET_MODE (3) asks the broker for a host and port,
     * PROTOCOL_BINARY (1) opens a socket directly to brokerHost and brokerPort, PROTOCOL_TEXT (2)
     * goes through the JNI communicator, and any other value uses the in-process DriverSession.
     * The streaming property is passed to the socket and JNI transports, and the connect itself
     * happens in the constructor.
     */
    public static CloudSession open(
            PersistentProperties properties,
            String query,
            int maxRows,
            int fetchSize,
            int mode,
            String brokerHost,
            int brokerPort,
            boolean queryNonBlocking) {
        String dbname = properties.getString("database");
        // queryNonBlocking is sent as the integer 1 or 0, and the database name comes from the
        // "database" property.
        Result request = Result.newConnectRequest(
            query,
            ConnectionStringParser.parse(properties.getConnectionProperties()),
            dbname,
            0,
            maxRows,
            fetchSize,
            queryNonBlocking ? 1 : 0);
        
        boolean streaming = properties.getBoolean(ENABLE_STREAMING_KEY);
        Transport transport = null;
        if (mode == SOCKET_MODE) {
            long startTime = System.currentTimeMillis();
            // The logger and broker client are named from the database name through the same
            // suffix helper that DriverSession uses.
            String user = EngineSession.toLoggerSuffix(dbname);
            Logger logger = Logger.getLogger("datadirect.cloud.broker." + user);
            BrokerClient brokerClient = new BrokerClient(user, 1);
            String adapterName = properties.getString(ADAPTER_KEY);
            String buildId = BaseDriver.resolveAdapterKey(adapterName);
            try {
                // The broker's reply string is parsed into a host and port for the socket; any
                // exception here, from the broker call or from opening the socket, is reported as
                // error 1301.
                String result = brokerClient.requestConnection(adapterName, buildId);
                transport = new SocketSession(BrokerClient.parseHost(result), BrokerClient.parsePort(result), false, streaming);
            } catch (Exception exception) {
                // Details are logged only when SEVERE is enabled, using the start time taken
                // before the broker call; a failure while logging is logged at CONFIG, and error
                // 1301 is still thrown afterwards.
                if (logger.isLoggable(Level.SEVERE))
                    try {
                        LogRecorder logRecorder = new LogRecorder(logger);
                        logRecorder.begin(false, startTime);
                        logRecorder.setMessage(exception.getMessage());
                        logRecorder.log(Level.SEVERE, "Session.newSessionDriver");
                    } catch (Exception loggingError) {
                        logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging", loggingError);
                    }
                throw new DriverException(exception, ErrorFactory.getMessage(1301), 1301);
            }
        } else if (mode == PROTOCOL_BINARY) {
            transport = new SocketSession(brokerHost, brokerPort, false, streaming);
        } else if (mode == PROTOCOL_TEXT) {
            JniCommunicator communicator = new JniCommunicator(dbname, null);
            transport = new JniSession(communicator, streaming);
        } else {
            transport = new DriverSession(dbname);
        }
        return new CloudSession(transport, request);
    }
    
    // The URI is ignored; no host is derived from it.
    private static String parseUri(URI uri) {
    	return null;
    }

    /**
     * An error reply becomes an exception from ErrorFactory.fromResult; a successful result is
     * linked back to this session through setSession before it is returned.
     */
    public Result execute(Result request) {
        Result result = this.transport.sendAndReceive(request);
        if (result.isError())
            throw ErrorFactory.fromResult(result);
        result.setSession(this);
        return result;
    }

    /**
     * Asks for numrecs rows from the cursor starting at position, with reply type 0, and returns
     * the navigator built from the reply using the given metadata. Driver exceptions pass through
     * unchanged; any other throwable is wrapped as error 1305 with its text.
     */
    public RowNavigator fetchNavigator(long cursor, int position, int numrecs, ResultMetadata metadata) {
        try {
            this.request.setType(Result.REQUESTDATA);
            this.request.setCursorId(cursor);
            this.request.setPosition(position);
            this.request.setRowCount(numrecs);
            this.request.replyType = 0;
            this.request.navigatorInfo.setMetaData(metadata);
            Result result = execute(this.request);
            return (RowNavigator)result.getNavigator();
        } catch (DriverException mde) {
            throw mde;
        } catch (Throwable t) {
            throw ErrorFactory.withDetail(1305, t.toString());
        }
    }

    /**
     * Same request as fetchNavigator, but always from position 0 and with reply type 1, and it
     * returns the whole Result instead of its navigator.
     */
    public Result fetchRows(long cursor, int numrecs, ResultMetadata metadata) {
        try {
            this.request.setType(Result.REQUESTDATA);
            this.request.setCursorId(cursor);
            this.request.setPosition(0);
            this.request.setRowCount(numrecs);
            this.request.replyType = 1;
            this.request.navigatorInfo.setMetaData(metadata);
            return execute(this.request);
        } catch (DriverException mde) {
            throw mde;
        } catch (Throwable t) {
            throw ErrorFactory.withDetail(1305, t.toString());
        }
    }

    /**
     * The closed flag is set before the disconnect is sent, so a repeated call does nothing and
     * the session counts as closed even if the disconnect fails; any Exception from that request
     * is swallowed.
     */
    public void close() {
        if (this.closed)
            return;
        this.closed = true;
        try {
            this.request.setType(Result.DISCONNECT);
            execute(this.request);
        } catch (Exception exc) {}
    }

    /**
     * Sends a close-result request for the cursor; any Throwable is ignored, so a failed cancel
     * stays silent.
     */
    public void cancel(long cursor) {
        try {
            this.request.setType(Result.CLOSE_RESULT);
            this.request.setCursorId(cursor);
            execute(this.request);
        } catch (Throwable t) {}
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * The server is told first, as session option 2, and the local flag changes only if that call
     * returns without throwing; setting the current value sends nothing.
     */
    public void setStreaming(boolean value) {
        if (value != this.streaming) {
            setOption((value ? Boolean.TRUE : Boolean.FALSE), 2);
            this.streaming = value;
        }
    }

    public boolean isAutoCommit() {
        return this.autoCommit;
    }

    /**
     * Uses session option 1 in the same order as setStreaming: a repeat of the current value sends
     * nothing, and the flag is updated only after the option request succeeds.
     */
    public void setAutoCommit(boolean value) throws DriverCheckedException, DriverException {
        if (value != this.autoCommit) {
            setOption((value ? Boolean.TRUE : Boolean.FALSE), 1);
            this.autoCommit = value;
        }
    }

    /**
     * Implicit commit is auto-commit: off, changes wait for commit.
     */
    public void setImplicitCommit(boolean value) {
        setAutoCommit(value);
    }

    public int getMaxRows() {
        return this.maxRows;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    /**
     * commit, rollback and cancelTransaction send the same ENDTRAN request with empty SQL and
     * differ only in transactionMode: 12, 0 and 1.
     */
    public void commit() {
        this.request.setType(Result.ENDTRAN);
        this.request.transactionMode = 12;
        this.request.setSql("");
        execute(this.request);
    }

    public void rollback() {
        this.request.setType(Result.ENDTRAN);
        this.request.transactionMode = 0;
        this.request.setSql("");
        execute(this.request);
    }

    public void cancelTransaction() {
        this.request.setType(Result.ENDTRAN);
        this.request.transactionMode = 1;
        this.request.setSql("");
        execute(this.request);
    }

    /**
     * Returns the connect-time warnings and clears them, so only the first call sees them; later
     * calls return null because nothing else sets the field.
     */
    public DriverException[] takeWarnings() {
        DriverException[] tmp = this.warnings;
        this.warnings = null;
        return tmp;
    }

    /**
     * Delegates to takeWarnings, so reading warnings this way also clears them.
     */
    public EngineException[] getWarnings() {
        return takeWarnings();
    }

    /**
     * The engine does not name its cursors, so there is no name to give (JDBC allows null).
     */
    public String getCursorName() {
        return null;
    }

    public String getSqlState() {
        return this.sqlState;
    }

    public String getServerVersion() {
        return this.serverVersion;
    }

    /**
     * Sends a SETSESSIONATTR request whose parameter 0 is the option code and whose value goes
     * into a slot chosen by the option: 0 uses slot 1, 1 and 2 use slot 2, and 3 uses slot 3;
     * other codes send the code alone. For example, setAutoCommit(false) sets slot 0 to 1 and slot
     * 2 to FALSE.
     */
    private final void setOption(Object value, int option) {
        this.request.setType(Result.SETSESSIONATTR);
        Object[] array = this.request.getParameters();
        array[0] = NumberMapper.toInteger(option);
        switch (option) {
            case 0:
                array[1] = value;
                break;
            case 1:
            case 2:
                array[2] = value;
                break;
            case 3:
                array[3] = value;
                break;
        }
        Result result = execute(this.request);
        if (result.isError())
            throw ErrorFactory.fromResult(result);
    }

    /**
     * Common base for the transports: the CloudSession constructor calls sendRequest once with the
     * connect request, and sendAndReceive carries every later request. The private constructor
     * limits subclasses to the classes nested here.
     */
    private static abstract class Transport {
        boolean streaming = false;

        final boolean isStreaming() {
            return this.streaming;
        }

        final void setStreaming(boolean value) {
            this.streaming = value;
        }

        abstract Result sendRequest(Result request);

        abstract Result sendAndReceive(Result request);

        private Transport() {}
    }

    /**
     * In-process transport: connecting goes through EngineSession.connect, and later requests are
     * passed straight to the resulting engine session without serialization.
     */
    private static class DriverSession extends Transport {
        private EngineSession session;

        private final Logger logger;

        private final dratalix.mongodbcloud.adapter.ErrorFactory errors;

        /**
         * The name passed in is the database name from open; here it only shapes the logger name,
         * and the adapter error factory is built on that logger.
         */
        DriverSession(String user) {
            String suffix = EngineSession.toLoggerSuffix(user);
            this.logger = Logger.getLogger("datadirect.cloud.drivercommunication." + suffix);
            this.errors = new dratalix.mongodbcloud.adapter.ErrorFactory(this.logger);
        }

        @Override
        final Result sendRequest(Result request) {
            // The engine session is created only when the connect succeeds, and sendAndReceive
            // relies on it, so it must not be called after a failed connect.
            Result result = EngineSession.connect(this.logger, this.errors, request);
            if (!result.isError())
                this.session = ConnectionFactory.create(result.getConnectionId(), result.getConnectionInfo());
            return result;
        }

        @Override
        final Result sendAndReceive(Result request) {
            return this.session.execute(request);
        }
    }

    /**
     * Transport through the JNI communicator: each request is serialized into a byte array and
     * handed to the communicator, and the reply bytes are parsed back into a Result.
     */
    private static class JniSession extends Transport {
        private final JniCommunicator communicator;

        /**
         * After each request this array is replaced by the serialized bytes, which become the
         * starting array for the next writer.
         */
        private byte[] buffer = new byte[4096];

        private GregorianCalendar calendar = new GregorianCalendar();

        /**
         * The streaming setting is copied into each row writer.
         */
        JniSession(JniCommunicator communicator, boolean streaming) {
            this.communicator = communicator;
            this.setStreaming(streaming);
        }

        @Override
        final Result sendRequest(Result request) {
            return sendAndReceive(request);
        }

        @Override
        final Result sendAndReceive(Result request) {
            RowWriter builder = new RowWriter(this.buffer, this.calendar);
            builder.setStreaming(isStreaming());
            try {
                // Serialization I/O failures become error 458, as do parse failures in
                // parseResponse.
                request.serialize(builder, false);
            } catch (IOException ioe) {
                throw ErrorFactory.wrap(ioe, 458, null);
                }
            this.buffer = builder.toByteArray();
            return parseResponse(this.communicator.execute(this.buffer), request);
        }

        // The reply length is read at offset 1; the row data starts after the first byte.
        final Result parseResponse(byte[] buf, Result request) {
            // The DataInputStream covers len bytes from the start, including the leading byte,
            // while the RowReader sees the same bytes shifted by one; the leading byte is also
            // passed to readFrom on its own.
            int offset = 0;
            int len = JniCommunicator.extractInt(buf, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset, len);
            DataInputStream istrm = new DataInputStream(bais);
            offset++;
            len--;
            RowReader is = new RowReader(buf, offset, len, this.calendar);
            try {
                return Result.readFrom(null, request, buf[0], istrm, is, true);
            } catch (IOException ioe) {
                throw ErrorFactory.wrap(ioe, 458, null);
            }
        }
    }

    /**
     * Transport over a TCP socket: requests are written as packets through a PacketOutput, and
     * replies are read from one BufferedInputStream shared by a DataInputStream and a RowReader.
     */
    private static class SocketSession extends Transport {
        static final int BUFFER_SIZE = 4096;

        /**
         * Fixed 4096-byte working buffer that the row writer and reader are reset to after every
         * reply.
         */
        final byte[] buffer = new byte[BUFFER_SIZE];

        private Socket socket;

        protected PacketOutput packetWriter;

        protected DataInputStream input;

        protected RowWriter rowWriter;

        protected RowReader rowReader;

        private GregorianCalendar calendar = new GregorianCalendar();

        /**
         * Any setup failure, including the connect, is reported as error 1301; the streaming flag
         * is applied to the transport and to both row codecs so that they match.
         */
        SocketSession(String hostname, int port, boolean secure, boolean streaming) {
            try {
                this.socket = SocketFactory.getInstance(secure).createSocket(hostname, port);
                this.packetWriter = new PacketOutput(this.socket.getOutputStream());
                BufferedInputStream bis = new BufferedInputStream(this.socket.getInputStream());
                this.input = new DataInputStream(bis);
                this.rowWriter = new RowWriter(this.buffer, this.calendar);
                this.rowReader = new RowReader(this.rowWriter, this.calendar);
                this.rowWriter.setOutput(this.packetWriter);
                // input and rowReader read from the same BufferedInputStream, so the reply header
                // and its rows are consumed from one ordered byte stream.
                this.rowReader.setInput(bis);
                setStreaming(streaming);
                this.rowWriter.setStreaming(streaming);
                this.rowReader.setStreaming(streaming);
            } catch (Exception e) {
                throw ErrorFactory.wrap(e, 1301, null);
            }
        }

        @Override
        final Result sendRequest(Result request) {
            return sendAndReceive(request);
        }

        @Override
        final Result sendAndReceive(Result request) {
            try {
                writeRequest(request);
                Result result = readResponse(request);
                // The server ends the connection after its reply to a disconnect or to a failed
                // connect; the socket is closed here too.
                if (request.getType() == Result.DISCONNECT || request.getType() == Result.CONNECT && result.isError())
                    this.socket.close();
                return result;
            } catch (Throwable t) {
                // Any failure in writing or reading, checked or not, is wrapped as error 1305.
                throw ErrorFactory.wrap(t, 1305, null);
            }
        }

        private final Result readResponse(Result request) throws IOException {
            // Resetting after every reply returns the writer and reader to the fixed 4096-byte
            // buffer, so each exchange starts from the same buffer.
            Result result = Result.read(request, this.input, this.rowReader);
            this.rowWriter.reset(this.buffer);
            this.rowReader.reset(this.buffer.length);
            return result;
        }

        private final void writeRequest(Result request) throws IOException {
            request.write(null, this.packetWriter, this.rowWriter);
        }
    }
}
