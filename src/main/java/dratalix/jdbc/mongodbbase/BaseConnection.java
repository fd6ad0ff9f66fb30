/*
 * Presents a BaseConnectionImpl as a JDBC connection and as the driver's extension connection,
 * keeping on this side only the state that the methods below read and write directly. Statement
 * creation runs checkClosed, then resultSetType and concurrency, which may downgrade the request
 * and add a warning to the implementation's warnings. It then builds the statement, going through
 * the statement pool for prepared and callable ones when there is a pool, and finally records it
 * in the statements list. close drains that list, then closes the pool and the implementation,
 * while statementClosed removes entries as statements close. The dialect and metadata are made on
 * first use and kept; transactions, catalog, warnings, holdability and encoding go to the
 * implementation.
 */
package dratalix.jdbc.mongodbbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.security.auth.Subject;

import dratalix.jdbc.base.BaseConnectionInternal;
import dratalix.jdbc.extensions.DDBulkLoad;
import dratalix.jdbc.extensions.ExtConnection;
import dratalix.jdbc.extensions.ExtStatementPoolMonitor;

/**
 * The connection the user holds. It makes the statements over the driver side of the connection
 * (its implementation), keeps the open statements (closed with it), the auto-commit state, the
 * warnings and the client information, and calls the implementation for the rest.
 */
public class BaseConnection implements Connection, BaseConnectionInternal, ExtConnection
{
    static String revision = "$Revision: #1 $";

    /** The driver side of this connection. */
    public final BaseConnectionImpl implementation;

    /** The directory the connection's relative files resolve against; null for the working directory. */
    public String location;

    /**
     * The open statements in creation order; register adds, statementClosed removes, and close
     * walks a copy, so a statement that removes itself while closing does not upset that loop.
     */
    private final List<BaseStatement> statements = new ArrayList<BaseStatement>();

    /**
     * Client info lives only here; the setters work even after close, while the getters check for
     * it.
     */
    private final Properties clientInfo = new Properties();

    /**
     * Free-form attributes; a HashMap takes a null name or value, and nothing checks for close.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * setTypeMap keeps the caller's map itself, not a copy, and getTypeMap hands back that same
     * map, so changes on either side are shared.
     */
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

    /**
     * Set once by close and never cleared.
     */
    private boolean closed;

    /**
     * Starts true, the JDBC default for a new connection; setAutoCommit changes it only after the
     * implementation call succeeded.
     */
    private boolean autoCommit = true;

    /**
     * Holds only the caller's request; isReadOnly also asks the implementation, and nothing here
     * passes the flag on.
     */
    private boolean readOnly;

    private BaseSqlDialect dialect;

    private DatabaseMetaData metaData;

    /**
     * Null until a batch stores its counts; getUpdateCounts returns the stored array itself.
     */
    private int[] updateCounts;

    /** The statement pool; null when the property MaxPooledStatements is not above 0. */
    private StatementPool statementPool;

    public BaseConnection(BaseConnectionImpl implementation)
    {
        this.implementation = implementation;
        // The back link lets the implementation reach this object; the statement pool is started
        // separately, by startStatementPool.
        implementation.baseConnection = this;
    }

    public ErrorHandler getErrorHandler()
    {
        // Error objects and messages here come from the implementation's exceptionFactory.
        return implementation.exceptionFactory;
    }

    /** Throws 6002 when the connection is closed. */
    public void checkClosed() throws SQLException
    {
        // close does not call this, so closing a closed connection is quiet, while every guarded
        // method raises 6002.
        if (closed)
            throw getErrorHandler().createException(6002);
    }

    private SQLException notSupported(String what)
    {
        // The exception is returned, not thrown, so callers write throw notSupported(...) and the
        // compiler sees the method end; it carries SQL state 0A000 and vendor code 6011, with what
        // as the message argument.
        return new SQLFeatureNotSupportedException(getErrorHandler().getMessages().getMessage(6011, new String[] { what }, true),
            "0A000", 6011);
    }

    /** The escape translator of the connection, made once. */
    public BaseSqlDialect getDialect() throws SQLException
    {
        // A failure in createDialect leaves dialect null, so the next call tries again; after a
        // success, the same object is reused.
        if (dialect == null)
            dialect = implementation.createDialect();
        return dialect;
    }

    /** The connection forgets a statement that was closed. */
    public void statementClosed(BaseStatement statement)
    {
        // List.remove matches by equals and removes the first match; a statement not in the list
        // leaves it unchanged.
        statements.remove(statement);
    }

    /** Keeps the update counts of the last batch. */
    public void setUpdateCounts(int[] counts)
    {
        updateCounts = counts;
    }

    @Override
    public int[] getUpdateCounts() throws SQLException
    {
        // No closed check; this is null until setUpdateCounts has run, and the array is not
        // copied.
        return updateCounts;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return this;
    }

    @Override
    public DDBulkLoad getBulkLoad() throws SQLException
    {
        checkClosed();
        // Each call builds a new bulk load through the implementation.
        return implementation.createBulkLoad();
    }

    /**
     * The result-set type the connection gives: forward only when the implementation cannot
     * scroll, and insensitive for sensitive; a warning says so.
     */
    private int resultSetType(int type)
    {
        // Forward only passes through with no warning and no question to the implementation.
        if (type == ResultSet.TYPE_FORWARD_ONLY)
            return type;
        // Any other value, including an int that is no JDBC type, is mapped to what the
        // implementation offers: asking a scrolling implementation for TYPE_SCROLL_SENSITIVE gives
        // TYPE_SCROLL_INSENSITIVE, and asking one that cannot scroll for TYPE_SCROLL_INSENSITIVE
        // gives TYPE_FORWARD_ONLY.
        int given = implementation.supportsScrollableResultSets() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
        // A warning with SQL state 01S02 names the type given; asking a scrolling implementation
        // for TYPE_SCROLL_INSENSITIVE adds none.
        if (given != type)
            implementation.warnings.add(6201, new String[] { given == ResultSet.TYPE_FORWARD_ONLY ? "TYPE_FORWARD_ONLY" : "TYPE_SCROLL_INSENSITIVE" },
                "01S02", 6201);
        return given;
    }

    /** The concurrency the connection gives: read only, with a warning when updatable was asked for. */
    private int concurrency(int concurrency)
    {
        // Every value but CONCUR_READ_ONLY, invalid ones included, adds warning 6202 with SQL
        // state 01S02.
        if (concurrency != ResultSet.CONCUR_READ_ONLY)
            implementation.warnings.add(6202, null, "01S02", 6202);
        return ResultSet.CONCUR_READ_ONLY;
    }

    private <T extends BaseStatement> T register(T statement)
    {
        // The typed return lets the create methods add and return in one expression; each call
        // adds, whether the statement is new or came from the pool.
        statements.add(statement);
        return statement;
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // The closed check comes first, so a closed connection adds no warnings; type is settled
        // before concurrency, which fixes the order of the two warnings.
        checkClosed();
        int type = resultSetType(resultSetType);
        int conc = concurrency(resultSetConcurrency);
        // The statement result and the statement get the same adjusted type and concurrency.
        return register(new BaseStatement(this, implementation.createStatementResult(type, conc), type, conc));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // Holdability is ignored per statement; setHoldability sets it for the connection.
        return createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        checkClosed();
        int type = resultSetType(resultSetType);
        int conc = concurrency(resultSetConcurrency);
        // Kind TYPE_PREPARED_STATEMENT makes prepared build a BasePreparedStatement or take a
        // pooled one of that kind.
        return register(prepared(ExtStatementPoolMonitor.TYPE_PREPARED_STATEMENT, sql, type, conc));
    }

    /**
     * A prepared (kind 1) or callable (kind 2) statement of sql: a free one of the statement pool,
     * else a new one, which the pool takes.
     */
    private BasePreparedStatement prepared(int kind, String sql, int type, int concurrency) throws SQLException
    {
        if (statementPool != null)
        {
            // The pool is searched by kind, SQL text, type and concurrency; a hit is reopened
            // before it is returned, and no new statement result is made for it.
            BasePreparedStatement pooled = statementPool.take(kind, sql, type, concurrency);
            if (pooled != null)
            {
                pooled.reopen();
                return pooled;
            }
        }
        BasePreparedStatement statement = newPrepared(kind, sql, type, concurrency);
        // A new statement goes into the pool as soon as it is made, so later requests with the
        // same four values can be served from the pool.
        if (statementPool != null)
            statementPool.add(kind, sql, type, concurrency, statement, true);
        return statement;
    }

    /**
     * A new prepared (kind 1) or callable (kind 2) statement of sql, which the connection does not
     * keep.
     */
    BasePreparedStatement newPrepared(int kind, String sql, int type, int concurrency) throws SQLException
    {
        StatementResult impl = implementation.createStatementResult(type, concurrency);
        // Only the callable kind gives a BaseCallableStatement; any other kind value gives a plain
        // prepared statement.
        if (kind == ExtStatementPoolMonitor.TYPE_CALLABLE_STATEMENT)
            return new BaseCallableStatement(this, impl, sql, type, concurrency);
        return new BasePreparedStatement(this, impl, sql, type, concurrency);
    }

    /**
     * Takes a statement its user closes back into the statement pool; false when the pool does not
     * keep it.
     */
    boolean returnToPool(BaseStatement statement)
    {
        // With no pool, the && stops before release and the caller gets false.
        return statementPool != null && statementPool.release(statement);
    }

    /**
     * Starts the statement pool of the properties MaxPooledStatements (7005 when it is no number),
     * RegisterStatementPoolMonitorMBean and ImportStatementPool (a file of exported statements,
     * prepared into it); called once the implementation is open.
     */
    void startStatementPool() throws SQLException
    {
        String max = implementation.properties.get("MaxPooledStatements");
        int maxPooled;
        try
        {
            // A missing or empty value means no pool; surrounding spaces are trimmed, so " 20 "
            // gives 20, while a value of spaces only trims to an empty string and fails parseInt.
            maxPooled = max == null || max.length() == 0 ? 0 : Integer.parseInt(max.trim());
        }
        catch (NumberFormatException e)
        {
            // Any non-number, such as 20x, ends here with 7005 and SQL state 08001, naming the
            // property.
            throw getErrorHandler().createException(7005, new String[] { "MaxPooledStatements" }, "08001");
        }
        // 0 or a negative number leaves statementPool null, so prepared goes straight to
        // newPrepared and getStatementPoolMonitor returns null.
        if (maxPooled <= 0)
            return;
        statementPool = new StatementPool(this, maxPooled);
        // The MBean is registered only when the property reads as true.
        if (implementation.properties.getBoolean("RegisterStatementPoolMonitorMBean"))
            statementPool.register();
        String file = implementation.properties.get("ImportStatementPool");
        // Importing runs after the pool exists, since the imported statements are put into it; an
        // empty file name is skipped.
        if (file != null && file.length() > 0)
            statementPool.importStatements(file);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    /** The statement decides on the generated keys; it is prepared as any other. */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        // The column names are dropped too.
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        checkClosed();
        int type = resultSetType(resultSetType);
        int conc = concurrency(resultSetConcurrency);
        // The cast relies on a callable-kind request yielding a BaseCallableStatement: newPrepared
        // makes one for TYPE_CALLABLE_STATEMENT, and the pool is asked for that kind.
        return register((BaseCallableStatement) prepared(ExtStatementPoolMonitor.TYPE_CALLABLE_STATEMENT, sql, type, conc));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        return prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        checkClosed();
        // The translation is the dialect's, made on first use through getDialect.
        return getDialect().translate(sql);
    }

    /**
     * Turning auto-commit off begins a transaction (the implementation may refuse); turning it
     * back on commits the transaction first.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkClosed();
        // Setting the current value again does nothing, so a repeated setAutoCommit(true) does not
        // commit.
        if (autoCommit == this.autoCommit)
            return;
        if (autoCommit)
        {
            implementation.commit();
            implementation.resumeAutoCommit();
        }
        else
            implementation.beginTransaction();
        // The flag changes only after the implementation calls returned, so if commit,
        // resumeAutoCommit or beginTransaction throws, it keeps the old value.
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        checkClosed();
        return autoCommit;
    }

    /** The implementation's commit, whose transaction mode decides what it does. */
    @Override
    public void commit() throws SQLException
    {
        checkClosed();
        implementation.commit();
    }

    @Override
    public void rollback() throws SQLException
    {
        checkClosed();
        implementation.rollback();
    }

    /**
     * Closes the open statements and the statement pool, then the implementation; closing again
     * does nothing.
     */
    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        try
        {
            // Iterating a copy lets statement.close remove entries from statements; if one close
            // throws, the statements after it in the copy are not closed, and the exception leaves
            // after the finally block.
            for (BaseStatement statement : new ArrayList<BaseStatement>(statements))
                statement.close();
        }
        finally
        {
            // closed is set first in the finally block, so even when the pool or the
            // implementation fails to close, the connection counts as closed and a second close
            // returns at once; an exception from implementation.close replaces one from the loop.
            closed = true;
            statements.clear();
            if (statementPool != null)
                statementPool.close();
            implementation.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // The timeout is ignored and nothing is sent; only the local flag is read.
        return !closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkClosed();
        // One metadata object per connection, made on the first call.
        if (metaData == null)
            metaData = implementation.createDatabaseMetaData();
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        checkClosed();
        // Recorded only; the implementation is not told.
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkClosed();
        // True when either the caller asked for it or the implementation is read only.
        return readOnly || implementation.isReadOnly();
    }

    /** The catalog cannot be changed; the call is ignored. */
    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        checkClosed();
    }

    @Override
    public String getCatalog() throws SQLException
    {
        checkClosed();
        return implementation.getCatalogName();
    }

    /** The engine runs at one isolation level, read committed; it is the only one set. */
    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        checkClosed();
        // Only TRANSACTION_READ_COMMITTED passes; TRANSACTION_SERIALIZABLE, for instance, fails
        // with the message argument Transaction isolation level 8.
        if (level != Connection.TRANSACTION_READ_COMMITTED)
            throw notSupported("Transaction isolation level " + level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkClosed();
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkClosed();
        // These are the implementation's warnings, the same list that resultSetType and
        // concurrency add to.
        return implementation.warnings.getFirst();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkClosed();
        // Clearing here also drops the downgrade warnings added while making statements.
        implementation.warnings.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkClosed();
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        checkClosed();
        typeMap = map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        checkClosed();
        // Stored on the implementation's result-set properties with no check of the value;
        // createStatement and the others ignore the holdability they are given.
        implementation.getResultSetProperties().holdability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkClosed();
        return implementation.getResultSetProperties().holdability;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        // Savepoints are refused in every form; rollback() without one still goes to the
        // implementation.
        throw notSupported("Savepoints");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        throw notSupported("Savepoints");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        throw notSupported("Savepoints");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        throw notSupported("Savepoints");
    }

    @Override
    public Clob createClob() throws SQLException
    {
        // None of the LOB, XML, array or struct factories is offered.
        throw notSupported("createClob");
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        throw notSupported("createBlob");
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        throw notSupported("createNClob");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        throw notSupported("createSQLXML");
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw notSupported("createArrayOf");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw notSupported("createStruct");
    }

    @Override
    public Array createArray(String typeName, Object[] elements) throws SQLException
    {
        throw notSupported("createArray");
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // A null value removes the name, since Properties, being a Hashtable, refuses null values;
        // no closed check runs here.
        if (value == null)
            clientInfo.remove(name);
        else
            clientInfo.setProperty(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // The whole set is replaced; stringPropertyNames takes only entries whose name and value
        // are strings, defaults included.
        clientInfo.clear();
        for (String name : properties.stringPropertyNames())
            clientInfo.setProperty(name, properties.getProperty(name));
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkClosed();
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkClosed();
        // The copy keeps callers from changing the connection's client info through the returned
        // object.
        Properties copy = new Properties();
        copy.putAll(clientInfo);
        return copy;
    }

    @Override
    public void setClientApplicationName(String value) throws SQLException
    {
        // Each client field is one key in clientInfo, and the alias pairs below reach the same
        // key: setApplicationName("x") makes getClientApplicationName() return x.
        setClientInfo("ApplicationName", value);
    }

    @Override
    public String getClientApplicationName() throws SQLException
    {
        // Reading through getClientInfo raises 6002 after close, while the setters still work.
        return getClientInfo("ApplicationName");
    }

    @Override
    public void setApplicationName(String value) throws SQLException
    {
        setClientApplicationName(value);
    }

    @Override
    public String getApplicationName() throws SQLException
    {
        return getClientApplicationName();
    }

    @Override
    public void setClientHostName(String value) throws SQLException
    {
        setClientInfo("ClientHostname", value);
    }

    @Override
    public String getClientHostName() throws SQLException
    {
        return getClientInfo("ClientHostname");
    }

    @Override
    public void setClientUser(String value) throws SQLException
    {
        setClientInfo("ClientUser", value);
    }

    @Override
    public String getClientUser() throws SQLException
    {
        return getClientInfo("ClientUser");
    }

    @Override
    public void setClientAccountingInfo(String value) throws SQLException
    {
        setClientInfo("ClientAccountingInfo", value);
    }

    @Override
    public String getClientAccountingInfo() throws SQLException
    {
        return getClientInfo("ClientAccountingInfo");
    }

    @Override
    public void setAccountingInfo(String value) throws SQLException
    {
        setClientAccountingInfo(value);
    }

    @Override
    public String getAccountingInfo() throws SQLException
    {
        return getClientAccountingInfo();
    }

    @Override
    public void setClientProgramID(String value) throws SQLException
    {
        setClientInfo("ClientProgramID", value);
    }

    @Override
    public String getClientProgramID() throws SQLException
    {
        return getClientInfo("ClientProgramID");
    }

    @Override
    public void setProgramID(String value) throws SQLException
    {
        setClientProgramID(value);
    }

    @Override
    public String getProgramID() throws SQLException
    {
        return getClientProgramID();
    }

    @Override
    public void setSchema(String schema) throws SQLException
    {
        checkClosed();
    }

    @Override
    public String getSchema() throws SQLException
    {
        checkClosed();
        return null;
    }

    /** Aborting closes the connection on the calling thread. */
    @Override
    public void abort(Executor executor) throws SQLException
    {
        // The executor is never used.
        close();
    }

    @Override
    public void abortConnection() throws SQLException
    {
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        // No timeout can be set, which matches the 0 that getNetworkTimeout reports.
        throw notSupported("setNetworkTimeout");
    }

    @Override
    public void setNetworkTimeout(int milliseconds) throws SQLException
    {
        throw notSupported("setNetworkTimeout");
    }

    /** There is no network timeout: 0. */
    @Override
    public int getNetworkTimeout() throws SQLException
    {
        checkClosed();
        return 0;
    }

    /** The user the connection was opened for. */
    @Override
    public String getCurrentUser() throws SQLException
    {
        checkClosed();
        // Read from the connection property user, as given when opening.
        return implementation.properties.get("user");
    }

    @Override
    public void setCurrentUser(String user) throws SQLException
    {
        // Every reauthentication form fails, in line with supportsReauthentication returning
        // false.
        throw notSupported("Reauthentication");
    }

    @Override
    public void setCurrentUser(String user, Properties info) throws SQLException
    {
        throw notSupported("Reauthentication");
    }

    @Override
    public void setCurrentUser(Subject user) throws SQLException
    {
        throw notSupported("Reauthentication");
    }

    @Override
    public void setCurrentUser(Subject user, Properties info) throws SQLException
    {
        throw notSupported("Reauthentication");
    }

    @Override
    public void resetUser() throws SQLException
    {
        throw notSupported("Reauthentication");
    }

    @Override
    public boolean supportsReauthentication() throws SQLException
    {
        return false;
    }

    /** The monitor of the statement pool; null when the connection has none. */
    @Override
    public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException
    {
        // The pool itself serves as the monitor; no closed check runs.
        return statementPool;
    }

    @Override
    public void setAttribute(String name, Object value) throws SQLException
    {
        // No closed check; a put replaces any earlier value for the name.
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) throws SQLException
    {
        return attributes.get(name);
    }

    @Override
    public String getCommunicationCharset() throws SQLException
    {
        return implementation.getEncoding();
    }

    /** The encoding, when it is a Unicode one; else null. */
    @Override
    public String getUnicodeCommunicationCharset() throws SQLException
    {
        return implementation.isUnicode() ? implementation.getEncoding() : null;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object is unwrapped, never the implementation: ExtConnection gives this, while
        // BaseConnectionImpl fails with 6203 and SQL state HY000.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw getErrorHandler().createException(6203, new String[] { iface.getName() }, "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Answers true for exactly the interfaces unwrap accepts.
        return iface.isInstance(this);
    }
}
