/*
 * Prepares SQL once, when the statement is constructed: the connection's dialect translates it, a
 * StatementDescriptor reads the parameter count and output mode from the translation, and impl
 * prepares it on the database. Every setter goes through value, which checks that the statement is
 * open and the index is in range, then stores the value with a java.sql.Types code in one shared
 * ParameterRow. execute hands impl a one-row list that holds that live row; addBatch appends a
 * copy, and executeBatch hands over the collected list and starts a new one. Stream setters read
 * the whole stream into memory and bind it as a string or as bytes.
 */
package dratalix.jdbc.mongodbbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;

/**
 * The java.sql.PreparedStatement of the driver: the SQL is translated and prepared on the
 * database when the statement is made; the values bound to its parameters form the current row,
 * which execute runs, and addBatch copies into the batch.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
    static String revision = "$Revision: #1 $";

    /**
     * The translated statement; both the parameter count below and the output mode that
     * getMetaData tests come from it.
     */
    protected final StatementDescriptor descriptor;

    /**
     * Fixed when the statement is made; the range check in value and the loops of checkBound,
     * clearParameters and reopen all run from 1 to this count.
     */
    protected final int parameterCount;

    /** The values bound to the parameters. */
    protected final ParameterRow row;

    /**
     * Replaced rather than emptied by clearBatch, executeBatch and reopen, so the list already
     * handed to impl in executeBatch is never changed by a later addBatch.
     */
    private BatchRowList batch = new BatchRowList();

    public BasePreparedStatement(BaseConnection connection, StatementResult impl, String sql, int type, int concurrency)
        throws SQLException
    {
        super(connection, impl, type, concurrency);
        // The SQL is translated before the descriptor is built, so the parameter count is that of
        // the translated text, not of the caller's text.
        descriptor = new StatementDescriptor(connection.getDialect().translate(sql));
        parameterCount = descriptor.getParameterCount();
        // impl gets the parameter count and the cursor kind before readResponse and executeQuery
        // run, so both are in place when the statement is prepared.
        impl.parameterCount = parameterCount;
        // Any type other than TYPE_FORWARD_ONLY asks for a scrollable cursor,
        // TYPE_SCROLL_SENSITIVE included.
        impl.scrollableCursor = type != ResultSet.TYPE_FORWARD_ONLY;
        impl.readResponse(descriptor);
        impl.executeQuery();
        // Holds one value per parameter, indexed from 1 to parameterCount.
        row = new ParameterRow(parameterCount);
        // Prepared statements start out poolable, as JDBC prescribes for them; reopen sets this
        // again.
        poolable = true;
    }

    /** Opens the pooled statement again with no parameter values, registrations or batch. */
    @Override
    void reopen()
    {
        // The base statement's state is reset first; the loop then resets each value and its
        // output flag.
        super.reopen();
        for (int i = 1; i <= parameterCount; i++)
        {
            row.getValue(i).clear();
            // Output registrations are dropped too, so checkBound again demands a value for every
            // parameter.
            row.getValue(i).output = false;
        }
        // A fresh list, so rows queued before the statement went back to the pool are never run.
        batch = new BatchRowList();
        poolable = true;
    }

    /** The value of parameter index; 6008 when there is no such parameter. */
    protected ParameterValue value(int index) throws SQLException
    {
        // The closed check comes first, so a closed statement reports that it is closed rather
        // than a bad index.
        checkClosed();
        // Indexes count from 1: with three parameters, setInt(0, ...) or setInt(4, ...) raises
        // 6008 with "0" or "4" as its argument.
        if (index < 1 || index > parameterCount)
            throw connection.getErrorHandler().createException(6008, new String[] { String.valueOf(index) },
                connection.getErrorHandler().getMessages().getSqlState(6008));
        return row.getValue(index);
    }

    /** Throws 6009 for the first parameter with no value bound that is no output parameter. */
    private void checkBound() throws SQLException
    {
        // Parameters are checked in order, so the lowest unbound index is reported: with 1 and 3
        // set and 2 not, the error names 2.
        for (int i = 1; i <= parameterCount; i++)
        {
            ParameterValue v = row.getValue(i);
            // A parameter registered for output needs no value of its own.
            if (!v.bound && !v.output)
                throw connection.getErrorHandler().createException(6009, new String[] { String.valueOf(i) },
                    connection.getErrorHandler().getMessages().getSqlState(6009));
        }
    }

    @Override
    public boolean execute() throws SQLException
    {
        checkClosed();
        // Earlier results are dropped before the bound check, so even an execute that fails that
        // check leaves no previous result behind.
        clearResults();
        checkBound();
        BatchRowList rows = new BatchRowList();
        // The live row itself goes to impl, not a copy as in addBatch.
        rows.add(row);
        impl.batchRows = rows;
        // The statement's getMaxRows value reaches impl as the row limit for this run.
        impl.rowLimit = getMaxRows();
        impl.executeInternal();
        // The result of readState is what execute returns: true when the first result is a result
        // set, as the JDBC contract of execute requires.
        return readState();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // The statement has already run when 6012 is raised; the error only reports that it gave
        // no result set.
        if (!execute())
            throw connection.getErrorHandler().createException(6012);
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        if (execute())
        {
            // The result set of a query run through executeUpdate is dropped before 6013 is
            // raised, so no open cursor is left behind.
            clearResults();
            throw connection.getErrorHandler().createException(6013);
        }
        return getUpdateCount();
    }

    @Override
    public void addBatch() throws SQLException
    {
        checkClosed();
        checkBound();
        // The row is copied because every setter writes into the same row; without the copy, each
        // batch entry would show the last values bound.
        batch.add(row.copy());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkClosed();
        // Queued rows are dropped by replacing the list; the parameter values stay bound.
        batch = new BatchRowList();
    }

    /** Runs the rows of the batch, which is emptied; the connection keeps the update counts. */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkClosed();
        clearResults();
        impl.batchRows = batch;
        // The statement takes a new list before impl runs, so the batch is empty afterwards even
        // when impl.executeBatch throws.
        batch = new BatchRowList();
        impl.executeBatch();
        int[] counts = impl.getUpdateCounts();
        // The connection keeps the same array that is returned to the caller.
        connection.setUpdateCounts(counts);
        return counts;
    }

    /** The columns of the rows the statement returns; null when it is no query. */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        // Only output mode 1 counts as a query here; for any other mode the method answers null
        // without asking impl.
        if (descriptor.getOutputMode() != 1)
            return null;
        return new BaseResultSetMetaData(impl.applyRowBindings(null));
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkClosed();
        // Descriptors are filled into the row first, because BaseParameterMetaData reads them from
        // that same row.
        impl.fillColumnInfo(row);
        // The metadata reads the statement's own row, so it answers from that row's descriptors as
        // they stand when it is asked.
        return new BaseParameterMetaData(row, connection.getErrorHandler());
    }

    @Override
    public void clearParameters() throws SQLException
    {
        checkClosed();
        // Unlike reopen, this keeps output registrations; only the values are cleared.
        for (int i = 1; i <= parameterCount; i++)
            row.getValue(i).clear();
    }

    // The SQL of a prepared statement is given when it is made.

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw notSupported("execute(String) on a PreparedStatement");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw notSupported("executeQuery(String) on a PreparedStatement");
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw notSupported("executeUpdate(String) on a PreparedStatement");
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw notSupported("addBatch(String) on a PreparedStatement");
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        // The SQL type is recorded with the null value.
        value(parameterIndex).set(null, sqlType);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName is not used; the call binds the same as the two-argument form.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        value(parameterIndex).set(Boolean.valueOf(x), Types.BOOLEAN);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        // Bytes and shorts are held as Integer; only their Types code, TINYINT or SMALLINT, tells
        // them apart from an int.
        value(parameterIndex).set(Integer.valueOf(x), Types.TINYINT);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        value(parameterIndex).set(Integer.valueOf(x), Types.SMALLINT);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        value(parameterIndex).set(Integer.valueOf(x), Types.INTEGER);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        value(parameterIndex).set(Long.valueOf(x), Types.BIGINT);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        // A float binds as REAL, while a double binds as DOUBLE.
        value(parameterIndex).set(Float.valueOf(x), Types.REAL);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        value(parameterIndex).set(Double.valueOf(x), Types.DOUBLE);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        value(parameterIndex).set(x, Types.DECIMAL);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        value(parameterIndex).set(x, Types.VARCHAR);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
    {
        value(parameterIndex).set(value, Types.NVARCHAR);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        value(parameterIndex).set(x, Types.VARBINARY);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        value(parameterIndex).set(x, Types.DATE);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        value(parameterIndex).set(x, Types.TIME);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        value(parameterIndex).set(x, Types.TIMESTAMP);
    }

    /** The date that x's instant falls on in cal's time zone. */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        // The instant is read in cal's zone and then rebuilt as a date: an instant at 23:00 UTC
        // with cal at UTC+2 falls on the next day, so that day is bound. A null x binds NULL as
        // DATE.
        setDate(parameterIndex, x == null ? null
            : Date.valueOf(Instant.ofEpochMilli(x.getTime()).atZone(zone(cal)).toLocalDate()));
    }

    /** The time of day of x's instant in cal's time zone. */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        // Time.valueOf of a LocalTime drops fractions of a second, so only the hours, minutes and
        // seconds in cal's zone are bound.
        setTime(parameterIndex, x == null ? null
            : Time.valueOf(Instant.ofEpochMilli(x.getTime()).atZone(zone(cal)).toLocalTime()));
    }

    /** The date and time of x's instant in cal's time zone. */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        // Going through LocalDateTime keeps the nanoseconds that Timestamp.toInstant carries over
        // from x.
        setTimestamp(parameterIndex, x == null ? null
            : Timestamp.valueOf(LocalDateTime.ofInstant(x.toInstant(), zone(cal))));
    }

    /** The time zone of cal, the default one when cal is null. */
    static ZoneId zone(Calendar cal)
    {
        // A null calendar falls back to the JVM's default zone.
        return cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
    }

    /**
     * Binds x with the java.sql.Types code of its class; java.time dates and times bind as their
     * java.sql classes, an Array as the list of its elements.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        // The value is converted before its type is chosen, so a LocalDate binds as DATE and a
        // Character binds as VARCHAR.
        Object bound = toBindable(x);
        value(parameterIndex).set(bound, typeOf(bound));
    }

    /** Binds x declared as targetSqlType; it is converted to the parameter's type when it runs. */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        // The conversion still applies; only the automatic type lookup is replaced by
        // targetSqlType.
        value(parameterIndex).set(toBindable(x), targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        // scaleOrLength is not used.
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        // Going through setObject turns the Array into a ListAccessor bound as Types.ARRAY.
        setObject(parameterIndex, x);
    }

    /**
     * Converts values of the classes handled below; null and every other class pass through
     * unchanged.
     */
    private static Object toBindable(Object x) throws SQLException
    {
        if (x instanceof LocalDate)
            return Date.valueOf((LocalDate) x);
        if (x instanceof LocalTime)
            return Time.valueOf((LocalTime) x);
        if (x instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) x);
        if (x instanceof Character)
            return x.toString();
        // A BigInteger becomes a BigDecimal of scale 0, so 12345 binds as the decimal 12345.
        if (x instanceof BigInteger)
            return new BigDecimal((BigInteger) x);
        if (x instanceof Array)
        {
            // getArray may return an array of primitives, so its elements are read by reflection:
            // an int[] of 1 and 2 becomes an Object[] of Integer 1 and Integer 2.
            Object elements = ((Array) x).getArray();
            Object[] list = new Object[java.lang.reflect.Array.getLength(elements)];
            for (int i = 0; i < list.length; i++)
                list[i] = java.lang.reflect.Array.get(elements, i);
            return new ListAccessor(list);
        }
        return x;
    }

    /** The java.sql.Types code of a bound value. */
    private static int typeOf(Object x)
    {
        // Any kind that ValueTypes reports other than those listed falls to JAVA_OBJECT.
        switch (ValueTypes.typeOf(x))
        {
            case ValueTypes.NULL : return Types.NULL;
            case ValueTypes.BOOLEAN : return Types.BOOLEAN;
            case ValueTypes.INTEGER : return Types.INTEGER;
            case ValueTypes.LONG : return Types.BIGINT;
            case ValueTypes.DOUBLE : return Types.DOUBLE;
            case ValueTypes.DECIMAL : return Types.DECIMAL;
            case ValueTypes.BYTES : return Types.VARBINARY;
            case ValueTypes.STRING : return Types.VARCHAR;
            case ValueTypes.DATE : return Types.DATE;
            case ValueTypes.TIME : return Types.TIME;
            case ValueTypes.TIMESTAMP : return Types.TIMESTAMP;
            case ValueTypes.LIST : return Types.ARRAY;
            default : return Types.JAVA_OBJECT;
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // The int forms widen their length and run the long forms.
        setAsciiStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // The index is checked first, so a bad index or a closed statement fails before any of the
        // stream is read.
        value(parameterIndex);
        // Decoding as US-ASCII turns each byte above 127 into the Unicode replacement character.
        setString(parameterIndex, x == null ? null : new String(readBytes(x, length), StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        // A length of -1 reads to the end of the stream.
        setAsciiStream(parameterIndex, x, -1L);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        // As in the ASCII form, the index is checked before the stream is read.
        value(parameterIndex);
        setBytes(parameterIndex, x == null ? null : readBytes(x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
    {
        // The index is checked before the reader is read.
        value(parameterIndex);
        setString(parameterIndex, reader == null ? null : readText(reader, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
    {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
    {
        // National character streams bind like character streams, as VARCHAR, not as NVARCHAR.
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
    {
        setCharacterStream(parameterIndex, value, -1L);
    }

    /** The bytes of in, at most length of them unless length is -1. */
    private byte[] readBytes(InputStream in, long length) throws SQLException
    {
        // Reads into memory until length bytes are held or the stream ends; a shorter stream is
        // not an error, and any negative length means reading to the end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try
        {
            int n;
            // Each read asks for at most the remainder: with length 10000, the first read asks for
            // 8192 and the next for at most 1808, so no more than length bytes are taken. A length
            // of 0 reads nothing.
            while ((length < 0 || out.size() < length)
                && (n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - out.size()))) > 0)
                out.write(buffer, 0, n);
        }
        catch (IOException e)
        {
            // The IOException's text becomes the message argument, and the exception itself
            // becomes the cause.
            throw readFailed(e);
        }
        return out.toByteArray();
    }

    /** The characters of reader, at most length of them unless length is -1. */
    private String readText(Reader reader, long length) throws SQLException
    {
        // Runs the same loop as readBytes, counting characters instead of bytes.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        try
        {
            int n;
            while ((length < 0 || text.length() < length)
                && (n = reader.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - text.length()))) > 0)
                text.append(buffer, 0, n);
        }
        catch (IOException e)
        {
            throw readFailed(e);
        }
        return text.toString();
    }

    private SQLException readFailed(IOException e)
    {
        return connection.getErrorHandler().createException(6001, new String[] { e.toString() },
            connection.getErrorHandler().getMessages().getSqlState(6001), 6001, e);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // These setters throw before the index is checked, so a closed statement or a bad index
        // still reports the unsupported feature.
        throw notSupported("setUnicodeStream");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        throw notSupported("setRef");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        throw notSupported("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
    {
        throw notSupported("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
    {
        throw notSupported("setBlob");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        throw notSupported("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw notSupported("setClob");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
    {
        throw notSupported("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
    {
        throw notSupported("setNClob");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        throw notSupported("setURL");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        throw notSupported("setRowId");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        throw notSupported("setSQLXML");
    }
}
