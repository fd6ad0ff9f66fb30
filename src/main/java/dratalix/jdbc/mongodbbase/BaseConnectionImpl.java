package dratalix.jdbc.mongodbbase;

import java.sql.SQLException;

/**
 * The driver side of a connection, which a driver extends: it opens the session to the
 * database, makes the statements, dialect and metadata of its kind, and runs the transactions.
 * The public {@link BaseConnection} holds it and calls it.
 */
public abstract class BaseConnectionImpl
{
    static String revision = "$Revision: #1 $";

    /** The connection's properties: the URL's, the ones given to connect and the defaults. */
    public ConnectionProperties properties;

    /**
     * BaseDatabaseMetaData.unwrap makes its SQLException through this.
     */
    public ErrorHandler exceptionFactory;

    /** The connection's warnings, which BaseConnection.getWarnings returns. */
    public WarningList warnings;

    /** The public connection that holds this one. */
    public BaseConnection baseConnection;

    /**
     * One per connection and never replaced; BaseDatabaseMetaData reads its holdability for
     * getResultSetHoldability and supportsResultSetHoldability.
     */
    private final ResultSetProperties resultSetProperties = new ResultSetProperties();

    /** Opens the session to the database with the properties. */
    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    /** The catalog of the connection. */
    protected abstract String getCatalogName() throws SQLException;

    protected abstract boolean supportsPreparedStatements();

    /**
     * BaseDatabaseMetaData.supportsBatchUpdates returns this.
     */
    public abstract boolean supportsBatchExecution();

    /**
     * BaseDatabaseMetaData reports TYPE_SCROLL_INSENSITIVE as supported only when this is true.
     */
    protected abstract boolean supportsScrollableResultSets();

    /** Whether the database names the cursors of its result sets. */
    public boolean supportsCursorNames()
    {
        // While this is false, supportsPositionedDelete and supportsPositionedUpdate in
        // BaseDatabaseMetaData are false too.
        return false;
    }

    /** Whether the connection was opened read only, whatever setReadOnly says. */
    protected boolean isReadOnly()
    {
        return false;
    }

    protected abstract BaseDatabaseMetaData createDatabaseMetaData() throws SQLException;

    /** The driver side of a new statement with the result-set type and concurrency asked for. */
    protected abstract StatementResult createStatementResult(int resultSetType, int resultSetConcurrency) throws SQLException;

    public abstract BaseSqlDialect createDialect() throws SQLException;

    public abstract BaseBulkLoad createBulkLoad();

    /** Declares the properties the connection reads, with their defaults. */
    protected abstract void addUrlProperties(PropertyDescriptorList urlProps);

    public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

    protected abstract void commit() throws SQLException;

    protected abstract void rollback() throws SQLException;

    /** Called when auto-commit is turned off: a transaction begins. */
    protected abstract void beginTransaction() throws SQLException;

    /** Called when auto-commit is turned back on. */
    protected abstract void resumeAutoCommit() throws SQLException;

    /** The database's version text as the driver reports it. */
    protected abstract String formatVersion(String version);

    public abstract String getEncoding();

    public abstract boolean isUnicode();

    /**
     * A value holder for column code (51 to 61) with the column's precision and scale; the base
     * has none, so a driver that holds values overrides it.
     */
    public BaseValue createColumn(int code, ColumnTypeInfo info)
    {
        return null;
    }

    /** A value holder that holds an engine value, made by the mapping's column code for it. */
    public ValueAccessor toAccessor(Object datum, TypeMapping mapping) throws SQLException
    {
        // Works only when the driver overrides createColumn: the base one returns null, and
        // setValue on it would then throw NullPointerException.
        BaseValue value = createColumn(mapping.getColumnCode(datum), mapping.getTypeInfo(datum));
        value.setValue(datum);
        return value;
    }

    public ResultSetProperties getResultSetProperties()
    {
        return resultSetProperties;
    }
}
