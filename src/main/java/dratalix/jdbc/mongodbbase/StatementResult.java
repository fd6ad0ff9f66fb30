package dratalix.jdbc.mongodbbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The driver side of a statement, which a driver extends and {@link BaseStatement} drives: it
 * prepares and runs the statement's SQL on the database, binds the rows of parameter values, and
 * hands out the result rows and update counts.
 * <p>
 * The statement sets the fields before it calls: the descriptor through readResponse, the row
 * limit, whether the cursor scrolls, and for a prepared statement the parameter count and the
 * rows of values.
 */
public abstract class StatementResult
{
    /**
     * The revision marker carries no behaviour; nothing in these classes reads it.
     */
    static String revision = "$Revision: #1 $";

    /** The warnings of the statement, which BaseStatement.getWarnings returns. */
    public WarningList warnings = new WarningList();

    /**
     * The number of parameter markers in a prepared statement's SQL, which the statement sets
     * before it runs it.
     */
    protected int parameterCount;

    /**
     * Set only through readResponse; the execute methods need it set first.
     */
    protected StatementDescriptor statement;

    /** The most rows a result gives; 0 for no limit. */
    protected int rowLimit;

    /** True when the statement's result sets scroll. */
    protected boolean scrollableCursor;

    /** The rows of parameter values to run: one for an execute, each row of a batch. */
    protected BatchRowList batchRows;

    /** Keeps the descriptor of the statement to run. */
    public void readResponse(StatementDescriptor descriptor) throws SQLException
    {
        statement = descriptor;
    }

    /** Prepares the statement on the database. */
    public abstract void executeQuery() throws SQLException;

    /** Runs the statement: directly, or prepared with the first of batchRows. */
    public abstract void executeInternal() throws SQLException;

    /** Runs the prepared statement once for each of batchRows; getUpdateCounts gives the counts. */
    public abstract void executeBatch() throws SQLException, BatchUpdateException;

    /**
     * One count per row of batchRows, in the same order, after executeBatch.
     */
    public abstract int[] getUpdateCounts();

    /** 2 when the statement gave a result set, 3 an update count, 1 nothing more. */
    public abstract int getNextState() throws SQLException;

    /** The update count, or -1. */
    public abstract int getRemainingRows() throws SQLException;

    /** A cursor over the rows of the result set. */
    public abstract ResultCursor duplicate() throws SQLException;

    /** Hands the result set to a cursor. */
    public abstract void copyStateTo(ResultCursor cursor) throws SQLException;

    /** The columns of the result set when existing is null. */
    public abstract DescriptorList applyRowBindings(DescriptorList existing) throws SQLException;

    /** Sets the descriptors of the parameters in row. */
    public abstract void fillColumnInfo(ParameterRow row) throws SQLException;

    /** Puts the values of output parameters into the output values of the row run. */
    public abstract void fetchOutParams() throws SQLException;

    /** The columns of the rows the database generated, or null. */
    public abstract DescriptorList getResultMetaData() throws SQLException;

    /** The rows the database generated, or null. */
    public abstract ResultCursor getArrayData() throws SQLException;

    /**
     * Whether the result set this statement gave scrolls, which may differ from what
     * scrollableCursor asked for.
     */
    public abstract boolean isScrollable();

    public abstract String getCursorName();

    /**
     * The properties of the result set the statement gave.
     */
    public abstract ResultSetProperties getResultSetProperties();

    /** Releases the statement on the database. */
    public abstract void close() throws SQLException;
}
