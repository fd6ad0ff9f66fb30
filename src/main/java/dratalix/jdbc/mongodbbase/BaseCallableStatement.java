/*
 * Marks parameters as outputs by setting flags on the inherited parameter slots, and after
 * execution reads each output through outValue, which looks the value up in the inherited row,
 * raises 6100 when there is none and records its NULL state for wasNull. The index getters build
 * on each other: byte and short narrow getInt, float narrows getDouble, getNString is getString,
 * and the Calendar variants read the plain getter's result as local fields in the default zone and
 * re-anchor them in the calendar's zone. Primitive getters turn NULL into 0 or false, and object
 * getters turn it into null. Every method taking a parameter name throws the exception
 * notSupported returns, and so do the getters for LOB, REF, array, URL, row id, XML, streams and
 * mapped or typed objects.
 */
package dratalix.jdbc.mongodbbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement of the driver: a prepared statement whose parameters may be
 * registered as output parameters. The getters read the values of the output parameters by
 * index, as the database returned them; parameters named instead of numbered, and LOB, REF and
 * the like, are not supported (6011).
 */
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement
{
    static String revision = "$Revision: #1 $";

    /** True when the output value read last was NULL. */
    private boolean lastNull;

    /**
     * Passes everything to the prepared-statement constructor; no parameter is marked as output
     * until registerOutParameter is called for its index.
     */
    public BaseCallableStatement(BaseConnection connection, StatementResult impl, String sql, int type, int concurrency)
        throws SQLException
    {
        super(connection, impl, sql, type, concurrency);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // The slot comes from the inherited value(int); registering an index a second time keeps
        // the output flag and overwrites the SQL type.
        ParameterValue value = value(parameterIndex);
        value.output = true;
        value.sqlType = sqlType;
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        // Only the SQL type is kept and the scale is dropped: registering with Types.DECIMAL and
        // scale 2 records DECIMAL alone, so a caller wanting two places must pass the scale again
        // to getBigDecimal(int, int).
        registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // The type name is dropped in the same way; only sqlType reaches the slot.
        registerOutParameter(parameterIndex, sqlType);
    }

    /** The output value of parameter index; 6100 when it is not registered as output parameter. */
    private ParameterValue outValue(int index) throws SQLException
    {
        // The result is discarded; the call is made only for what value(int) does with the index
        // before the output row is asked.
        value(index);
        // A null answer ends in 6100, with the index as the only message argument and the SQL
        // state read from the message table for the same code.
        ParameterValue value = row.getOutputValue(index);
        if (value == null)
            throw connection.getErrorHandler().createException(6100, new String[] { String.valueOf(index) },
                connection.getErrorHandler().getMessages().getSqlState(6100));
        // lastNull is updated only after a value was found, so a getter that fails with 6100
        // leaves wasNull reporting the previous read, while a conversion error raised afterwards
        // by the ParameterValue getter comes after lastNull was already updated.
        lastNull = value.isNull();
        return value;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // The inherited closed check runs first, so a closed statement raises an error instead of
        // returning the flag of its last read.
        checkClosed();
        return lastNull;
    }

    @Override
    public String getString(int parameterIndex) throws SQLException
    {
        // Null handling is left to ParameterValue.getString, unlike the numeric getters below,
        // which test isNull themselves before converting.
        return outValue(parameterIndex).getString(-1, connection.getErrorHandler());
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
        // National strings take no separate path; the result is exactly that of getString for the
        // same index.
        return getString(parameterIndex);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // The && stops at a NULL, so getBoolean is never asked to convert it and the caller gets
        // false, which only wasNull tells apart from a real false.
        return !value.isNull() && value.getBoolean(connection.getErrorHandler());
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
        // A plain narrowing cast without a range check: an int output of 300 comes back as 44 (300
        // minus 256), and -1 stays -1.
        return (byte) getInt(parameterIndex);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
        // Narrowed the same way: 70000 comes back as 4464 (70000 minus 65536).
        return (short) getInt(parameterIndex);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // NULL reads as 0 without calling getInt, so a NULL and a real zero give the same number
        // and only wasNull separates them.
        return value.isNull() ? 0 : value.getInt(connection.getErrorHandler());
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // Same rule as getInt, at long width.
        return value.isNull() ? 0 : value.getLong(connection.getErrorHandler());
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
        // Narrowing from double loses precision and can overflow: a value above Float.MAX_VALUE,
        // such as 1e300, becomes Float.POSITIVE_INFINITY.
        return (float) getDouble(parameterIndex);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // NULL gives 0.0 without calling getDouble.
        return value.isNull() ? 0 : value.getDouble(connection.getErrorHandler());
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // Unlike the primitive getters, NULL comes back as null, so wasNull is not needed here to
        // tell it from zero.
        return value.isNull() ? null : value.getDecimal(connection.getErrorHandler());
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(parameterIndex);
        // HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35 and -2.345 gives -2.35,
        // while a larger scale only pads, so 2.5 at scale 3 gives 2.500; a NULL stays null and is
        // never rounded.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // NULL gives null without calling getBytes; otherwise the largest int value goes in as its
        // first argument.
        return value.isNull() ? null : value.getBytes(Integer.MAX_VALUE, connection.getErrorHandler());
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // A fresh Calendar.getInstance() carries the default time zone and locale of the JVM, so
        // the date is built in that zone, and getDate(int, Calendar) relies on this when it reads
        // the local date back.
        return value.isNull() ? null : value.getDate(Calendar.getInstance(), connection.getErrorHandler());
    }

    /** The time of day of the value, on 1970-01-01. */
    @Override
    public Time getTime(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // Going through LocalTime keeps hours, minutes and seconds, and Time.valueOf drops the
        // fraction: 13:45:07.250 comes back as 13:45:07 in the default zone.
        return value.isNull() ? null : Time.valueOf(value.getTime(connection.getErrorHandler()).toLocalTime());
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        ParameterValue value = outValue(parameterIndex);
        // NULL gives null; otherwise the Timestamp is returned as ParameterValue builds it, with
        // no zone handling here.
        return value.isNull() ? null : value.getTimestamp(connection.getErrorHandler());
    }

    /** The start of the value's day in cal's time zone. */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        // The plain getter's date is read back as a local date in the default zone and then
        // re-anchored, so only the day survives: with cal in UTC+2 the result is that day's
        // midnight in UTC+2, which is 22:00 UTC of the day before.
        Date date = getDate(parameterIndex);
        return date == null ? null
            : new Date(date.toLocalDate().atStartOfDay(zone(cal)).toInstant().toEpochMilli());
    }

    /** The instant at which cal's time zone shows the value's time of day on 1970-01-01. */
    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        Time time = getTime(parameterIndex);
        // The local time is placed on the epoch day in cal's zone: 08:00 read with cal in UTC+1 is
        // 07:00 UTC, so the Time holds 25200000 milliseconds.
        return time == null ? null
            : new Time(time.toLocalTime().atDate(LocalDate.of(1970, 1, 1)).atZone(zone(cal)).toInstant().toEpochMilli());
    }

    /** The instant at which cal's time zone shows the value's date and time. */
    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        Timestamp timestamp = getTimestamp(parameterIndex);
        // Only the local date and time fields carry over, nanoseconds included: 12:00 read with
        // cal in UTC+2 becomes the instant 10:00 UTC of the same day.
        return timestamp == null ? null : Timestamp.from(timestamp.toLocalDateTime().atZone(zone(cal)).toInstant());
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
        // There is no isNull test here; a NULL output yields whatever ParameterValue.getObject
        // returns for it, and lastNull is still set by outValue.
        return outValue(parameterIndex).getObject();
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
    {
        // Rejected even though the connection keeps a type map through setTypeMap; the map is not
        // consulted here.
        throw notSupported("getObject with a type map");
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        // No typed conversion is offered; getObject(int) plus a cast on the caller's side gives
        // the untyped value.
        throw notSupported("getObject with a class");
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
        // This getter and each index getter after it up to getNCharacterStream throw without
        // calling outValue, so they touch neither the row nor lastNull.
        throw notSupported("getRef");
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        throw notSupported("getBlob");
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
        throw notSupported("getClob");
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        throw notSupported("getNClob");
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException
    {
        throw notSupported("getArray");
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException
    {
        throw notSupported("getURL");
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        throw notSupported("getRowId");
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        throw notSupported("getSQLXML");
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        // Streams are rejected too; getString gives the same text as a whole.
        throw notSupported("getCharacterStream");
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        throw notSupported("getNCharacterStream");
    }

    // Parameters by name

    @Override
    public Array getArray(String parameterName) throws SQLException
    {
        // From here to the end, every method takes a parameter name and throws at once; the name
        // is never looked at, so any name, valid or not, gets the same error.
        throw notSupported("getArray by name");
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        throw notSupported("getBigDecimal by name");
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
        throw notSupported("getBlob by name");
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
        throw notSupported("getBoolean by name");
    }

    @Override
    public byte getByte(String parameterName) throws SQLException
    {
        throw notSupported("getByte by name");
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
        throw notSupported("getBytes by name");
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        throw notSupported("getCharacterStream by name");
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
        throw notSupported("getClob by name");
    }

    @Override
    public Date getDate(String parameterName, Calendar x) throws SQLException
    {
        // The Calendar overload shares the message of the plain one, so the message alone does not
        // tell the two apart.
        throw notSupported("getDate by name");
    }

    @Override
    public Date getDate(String parameterName) throws SQLException
    {
        throw notSupported("getDate by name");
    }

    @Override
    public double getDouble(String parameterName) throws SQLException
    {
        throw notSupported("getDouble by name");
    }

    @Override
    public float getFloat(String parameterName) throws SQLException
    {
        throw notSupported("getFloat by name");
    }

    @Override
    public int getInt(String parameterName) throws SQLException
    {
        throw notSupported("getInt by name");
    }

    @Override
    public long getLong(String parameterName) throws SQLException
    {
        throw notSupported("getLong by name");
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        throw notSupported("getNCharacterStream by name");
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
        throw notSupported("getNClob by name");
    }

    @Override
    public String getNString(String parameterName) throws SQLException
    {
        throw notSupported("getNString by name");
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> x) throws SQLException
    {
        throw notSupported("getObject by name");
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> x) throws SQLException
    {
        // All three getObject by-name overloads share one message.
        throw notSupported("getObject by name");
    }

    @Override
    public Object getObject(String parameterName) throws SQLException
    {
        throw notSupported("getObject by name");
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
        throw notSupported("getRef by name");
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
        throw notSupported("getRowId by name");
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        throw notSupported("getSQLXML by name");
    }

    @Override
    public short getShort(String parameterName) throws SQLException
    {
        throw notSupported("getShort by name");
    }

    @Override
    public String getString(String parameterName) throws SQLException
    {
        throw notSupported("getString by name");
    }

    @Override
    public Time getTime(String parameterName, Calendar x) throws SQLException
    {
        throw notSupported("getTime by name");
    }

    @Override
    public Time getTime(String parameterName) throws SQLException
    {
        throw notSupported("getTime by name");
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar x) throws SQLException
    {
        throw notSupported("getTimestamp by name");
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        throw notSupported("getTimestamp by name");
    }

    @Override
    public URL getURL(String parameterName) throws SQLException
    {
        throw notSupported("getURL by name");
    }

    @Override
    public void registerOutParameter(String parameterName, int x, String y) throws SQLException
    {
        // Registration by name fails as well, so outputs can only be registered and read by index.
        throw notSupported("registerOutParameter by name");
    }

    @Override
    public void registerOutParameter(String parameterName, int x, int y) throws SQLException
    {
        throw notSupported("registerOutParameter by name");
    }

    @Override
    public void registerOutParameter(String parameterName, int x) throws SQLException
    {
        throw notSupported("registerOutParameter by name");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int y) throws SQLException
    {
        // The setters by name fail the same way; binding goes through the index setters that a
        // PreparedStatement offers.
        throw notSupported("setAsciiStream by name");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long y) throws SQLException
    {
        throw notSupported("setAsciiStream by name");
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        throw notSupported("setAsciiStream by name");
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        throw notSupported("setBigDecimal by name");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int y) throws SQLException
    {
        throw notSupported("setBinaryStream by name");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long y) throws SQLException
    {
        throw notSupported("setBinaryStream by name");
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        throw notSupported("setBinaryStream by name");
    }

    @Override
    public void setBlob(String parameterName, InputStream x, long y) throws SQLException
    {
        throw notSupported("setBlob by name");
    }

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException
    {
        throw notSupported("setBlob by name");
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        throw notSupported("setBlob by name");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        throw notSupported("setBoolean by name");
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException
    {
        throw notSupported("setByte by name");
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        throw notSupported("setBytes by name");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int y) throws SQLException
    {
        throw notSupported("setCharacterStream by name");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long y) throws SQLException
    {
        throw notSupported("setCharacterStream by name");
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException
    {
        throw notSupported("setCharacterStream by name");
    }

    @Override
    public void setClob(String parameterName, Reader x, long y) throws SQLException
    {
        throw notSupported("setClob by name");
    }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException
    {
        throw notSupported("setClob by name");
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException
    {
        throw notSupported("setClob by name");
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar y) throws SQLException
    {
        // The Calendar and plain setDate by name share a message, as the getters do.
        throw notSupported("setDate by name");
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException
    {
        throw notSupported("setDate by name");
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException
    {
        throw notSupported("setDouble by name");
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException
    {
        throw notSupported("setFloat by name");
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException
    {
        throw notSupported("setInt by name");
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException
    {
        throw notSupported("setLong by name");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long y) throws SQLException
    {
        throw notSupported("setNCharacterStream by name");
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException
    {
        throw notSupported("setNCharacterStream by name");
    }

    @Override
    public void setNClob(String parameterName, Reader x, long y) throws SQLException
    {
        throw notSupported("setNClob by name");
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException
    {
        throw notSupported("setNClob by name");
    }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException
    {
        throw notSupported("setNClob by name");
    }

    @Override
    public void setNString(String parameterName, String x) throws SQLException
    {
        throw notSupported("setNString by name");
    }

    @Override
    public void setNull(String parameterName, int x, String y) throws SQLException
    {
        // setNull by name fails before its SQL type or type name is looked at.
        throw notSupported("setNull by name");
    }

    @Override
    public void setNull(String parameterName, int x) throws SQLException
    {
        throw notSupported("setNull by name");
    }

    @Override
    public void setObject(String parameterName, Object x, int y, int z) throws SQLException
    {
        throw notSupported("setObject by name");
    }

    @Override
    public void setObject(String parameterName, Object x, int y) throws SQLException
    {
        throw notSupported("setObject by name");
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException
    {
        throw notSupported("setObject by name");
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        throw notSupported("setRowId by name");
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException
    {
        throw notSupported("setSQLXML by name");
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException
    {
        throw notSupported("setShort by name");
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException
    {
        throw notSupported("setString by name");
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar y) throws SQLException
    {
        throw notSupported("setTime by name");
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException
    {
        throw notSupported("setTime by name");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar y) throws SQLException
    {
        throw notSupported("setTimestamp by name");
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        throw notSupported("setTimestamp by name");
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException
    {
        // The last by-name setter; like the rest, it never changes a parameter slot.
        throw notSupported("setURL by name");
    }
}
