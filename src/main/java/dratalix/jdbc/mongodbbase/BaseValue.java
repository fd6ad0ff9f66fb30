package dratalix.jdbc.mongodbbase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The holder of one value of a result column or row: the driver sets it from an engine value and
 * the result set reads it through the getters, which convert it as the JDBC table of getter
 * conversions allows. The conversions are written here against the value as its Java object and
 * as text, which each holder gives for its type; a conversion that cannot be done raises 6024.
 * A NULL reads as null, 0 or false.
 */
public abstract class BaseValue implements ValueAccessor
{
    static String revision = "$Revision: #1 $";

    /**
     * The day a bare time of day is placed on.
     */
    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);

    /** The public connection the value is read on. */
    public BaseConnection connection;

    /** The value type, one of the {@link ValueTypes} codes. */
    public int valueType;

    public boolean isNull;

    /** Takes the engine value of a row; null sets NULL. */
    public abstract void setValue(Object engineValue) throws SQLException;

    /** A holder of the same kind that holds the same value, NULL included. */
    public abstract BaseValue duplicate() throws SQLException;

    public abstract void writeTo(ProtocolWriter protocol) throws SQLException;

    /** Takes the value that {@link #writeTo} wrote. */
    public abstract void readFrom(ProtocolReader protocol) throws SQLException;

    /** The value (not NULL) as the Java object that getObject gives for its column. */
    public abstract Object getObjectValue() throws SQLException;

    /** The value (not NULL) as text: the text of its object unless the holder writes it otherwise. */
    public String getStringValue() throws SQLException
    {
        return getObjectValue().toString();
    }

    @Override
    public int getType()
    {
        return valueType;
    }

    public void setNull(int type) throws SQLException
    {
        isNull = true;
    }

    /** Takes the NULL flag of other; a holder that overrides it (TimeValue) takes the value as well. */
    public void copyFrom(BaseValue other) throws SQLException
    {
        isNull = other.isNull;
    }

    @Override
    public String getString(int maxLength, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        String s = getStringValue();
        // -1 means no limit; the cut counts chars.
        return maxLength != -1 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /** A number is true unless 0; text is true, false or a number. */
    public boolean getBoolean(ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return false;
        if (valueType == ValueTypes.BOOLEAN)
            return ((Boolean) getObjectValue()).booleanValue();
        if (valueType == ValueTypes.STRING)
        {
            // Other text is read as a number, so "0.0" is false and "yes" raises 6024.
            String s = getStringValue().trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        Number n = toNumber(handler);
        // signum is exact. A decimal such as 1E-400 has a double value of 0 but is still true.
        return n instanceof BigDecimal ? ((BigDecimal) n).signum() != 0 : n.doubleValue() != 0;
    }

    public byte getByte(ErrorHandler handler) throws SQLException
    {
        // The range is checked on the long before the cast: 300 read as a byte raises 6024 instead
        // of wrapping to 44.
        return (byte) getLong(Byte.MIN_VALUE, Byte.MAX_VALUE, handler);
    }

    public short getShort(ErrorHandler handler) throws SQLException
    {
        return (short) getLong(Short.MIN_VALUE, Short.MAX_VALUE, handler);
    }

    public int getInt(ErrorHandler handler) throws SQLException
    {
        return (int) getLong(Integer.MIN_VALUE, Integer.MAX_VALUE, handler);
    }

    /** The whole part of the value; one that does not fit a long raises 6024. */
    public long getLong(ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return 0;
        Number n = toNumber(handler);
        // Any other number is cut toward zero: 2.9 gives 2 and -2.9 gives -2.
        if (n instanceof Integer || n instanceof Long)
            return n.longValue();
        try
        {
            // A NaN or infinite double cannot become a BigDecimal, and a whole part beyond the
            // long range fails longValueExact. Both raise 6024.
            BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.doubleValue());
            return d.setScale(0, RoundingMode.DOWN).longValueExact();
        }
        catch (NumberFormatException | ArithmeticException e)
        {
            throw handler.createException(6024);
        }
    }

    private long getLong(long min, long max, ErrorHandler handler) throws SQLException
    {
        long value = getLong(handler);
        if (value < min || value > max)
            throw handler.createException(6024);
        return value;
    }

    public float getFloat(ErrorHandler handler) throws SQLException
    {
        // A double outside the float range becomes infinity in the cast.
        return (float) getDouble(handler);
    }

    public double getDouble(ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return 0;
        if (valueType == ValueTypes.STRING)
        {
            try
            {
                // Text is parsed as a double here, so NaN and Infinity read, though toNumber
                // refuses them.
                return Double.parseDouble(getStringValue().trim());
            }
            catch (NumberFormatException e)
            {
                throw handler.createException(6024);
            }
        }
        return toNumber(handler).doubleValue();
    }

    /** The value as a decimal, rounded half up to scale digits unless scale is -1. */
    public BigDecimal getBigDecimal(int scale, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        Number n = toNumber(handler);
        try
        {
            // A double goes through its text, so 0.1 gives 0.1, not its binary expansion. With
            // scale 2, 2.345 rounds to 2.35.
            BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
            return scale < 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
        }
        catch (NumberFormatException e)
        {
            throw handler.createException(6024);
        }
    }

    /** The bytes of a binary value, cut to maxLength unless that is -1. */
    public byte[] getBytes(int maxLength, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        // There is no conversion to bytes from any other type.
        if (valueType != ValueTypes.BYTES)
            throw handler.createException(6024);
        byte[] b = (byte[]) getObjectValue();
        return maxLength != -1 && b.length > maxLength ? Arrays.copyOf(b, maxLength) : b;
    }

    /** The day of a DATE, TIMESTAMP or text, at its start in cal's zone (the default zone without cal). */
    public Date getDate(Calendar cal, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        LocalDateTime t = toDateTime(handler);
        // The time of day is dropped; only the day is kept.
        return new Date(new BaseTimestamp(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), 0, 0, 0, 0, cal)
            .getTime());
    }

    /** The time of day, as {@link #getTime(int, ErrorHandler)} gives it. */
    public Time getTimeValue() throws SQLException
    {
        // connection must be set, since its error handler is used.
        return getTime(-1, connection.getErrorHandler());
    }

    /**
     * The time of day of a TIME, TIMESTAMP or text on 1970-01-01 in the default zone; the fraction
     * of the second is dropped. The int is not used by these conversions.
     */
    public Time getTime(int mode, ErrorHandler handler) throws SQLException
    {
        return getTimeForCalendar(mode, null, handler);
    }

    /** The time of day as {@link #getTime(int, ErrorHandler)}, read in cal's zone. */
    public Time getTimeForCalendar(int mode, Calendar cal, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        // A DATE has no time of day to give.
        if (valueType == ValueTypes.DATE)
            throw handler.createException(6024);
        LocalDateTime t = toDateTime(handler);
        // Nanos 0 drops the fraction of the second.
        return new Time(new BaseTimestamp(1970, 0, 1, t.getHour(), t.getMinute(), t.getSecond(), 0, cal).getTime());
    }

    /** The instant of a TIMESTAMP, or a DATE at the start of its day, or text, in the default zone. */
    public BaseTimestamp getTimestamp(int mode, ErrorHandler handler) throws SQLException
    {
        return getTimestampForCalendar(mode, null, handler);
    }

    /**
     * The date and time of day that the value shows, read in cal's zone: the instant at which a
     * clock in that zone shows them.
     */
    public BaseTimestamp getTimestampForCalendar(int mode, Calendar cal, ErrorHandler handler) throws SQLException
    {
        if (isNull)
            return null;
        // Without a calendar, a TIMESTAMP keeps its instant and nanos as they are. With one, its
        // wall clock is read again in cal's zone.
        if (cal == null && valueType == ValueTypes.TIMESTAMP)
        {
            Timestamp ts = (Timestamp) getObjectValue();
            return new BaseTimestamp(ts.getTime(), ts.getNanos());
        }
        LocalDateTime t = toDateTime(handler);
        return new BaseTimestamp(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
            t.getSecond(), t.getNano(), cal);
    }

    @Override
    public Date getDate() throws SQLException
    {
        return getDate(null, connection.getErrorHandler());
    }

    @Override
    public Time getTime() throws SQLException
    {
        return getTime(-1, connection.getErrorHandler());
    }

    @Override
    public BaseTimestamp getTimestamp() throws SQLException
    {
        return getTimestamp(-1, connection.getErrorHandler());
    }

    /** The value as a number: a number as it is, a boolean as 1 or 0, text read as a decimal. */
    private Number toNumber(ErrorHandler handler) throws SQLException
    {
        switch (valueType)
        {
        case ValueTypes.INTEGER:
        case ValueTypes.LONG:
        case ValueTypes.DOUBLE:
        case ValueTypes.DECIMAL:
            return (Number) getObjectValue();
        case ValueTypes.BOOLEAN:
            return ((Boolean) getObjectValue()).booleanValue() ? 1 : 0;
        case ValueTypes.STRING:
            try
            {
                // Spaces are trimmed, and an exponent such as "1e3" reads. NaN and Infinity do
                // not.
                return new BigDecimal(getStringValue().trim());
            }
            catch (NumberFormatException e)
            {
                throw handler.createException(6024);
            }
        default:
            throw handler.createException(6024);
        }
    }

    /**
     * The date and time of day that a DATE (its start), a TIMESTAMP or text shows in the default
     * zone. Text is a timestamp, a date or a time of day (on 1970-01-01) in the JDBC escape forms.
     */
    private LocalDateTime toDateTime(ErrorHandler handler) throws SQLException
    {
        switch (valueType)
        {
        case ValueTypes.DATE:
            return ((Date) getObjectValue()).toLocalDate().atStartOfDay();
        case ValueTypes.TIMESTAMP:
            return ((Timestamp) getObjectValue()).toLocalDateTime();
        case ValueTypes.STRING:
            String s = getStringValue().trim();
            try
            {
                // Tried in this order: a timestamp needs both date and time, so a bare date fails
                // it and is read next. A 'T' between date and time is not read.
                return Timestamp.valueOf(s).toLocalDateTime();
            }
            catch (IllegalArgumentException e)
            {
                // not a timestamp: a date?
            }
            try
            {
                return Date.valueOf(s).toLocalDate().atStartOfDay();
            }
            catch (IllegalArgumentException e)
            {
                // not a date: a time of day?
            }
            try
            {
                // LocalTime.parse also takes hh:mm and a fraction of the second.
                return LocalTime.parse(s).atDate(EPOCH);
            }
            catch (DateTimeException e)
            {
                throw handler.createException(6024);
            }
        default:
            throw handler.createException(6024);
        }
    }
}
