package dratalix.jdbc.mongodbbase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Calendar;

import dratalix.mongodbcloud.sql.DateTimeUtil;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.TimestampParser;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbutil.HexUtil;

/**
 * The value bound to one parameter of a prepared statement: the Java object the application
 * gave, its value type, and the java.sql.Types code it was declared or registered with. The
 * getters convert it to the type the statement's parameter has, as JDBC's setObject conversions
 * go (the text "12" reads as the number 12); a value that does not convert raises 6024.
 */
public class ParameterValue implements ValueAccessor
{
    static String revision = "$Revision: #1 $";

    /** Used where the accessor's getters take no handler. */
    private static final ErrorHandler HANDLER = new ErrorHandler();

    private Object value;

    /** The ValueTypes code of value. */
    private int type;

    /** The java.sql.Types code the value was declared or registered with. */
    public int sqlType;

    /** True once a value is bound. */
    boolean bound;

    /** True when the parameter is registered as an output parameter. */
    boolean output;

    /** Binds value, declared as java.sql.Types code sqlType. */
    void set(Object value, int sqlType)
    {
        this.value = value;
        // type is derived from the object itself, so the declared sqlType never changes how the
        // getters convert.
        this.type = ValueTypes.typeOf(value);
        this.sqlType = sqlType;
        // Binding null still counts as bound, with value null and bound true.
        this.bound = true;
    }

    /** Drops the bound value; an output registration stays. */
    void clear()
    {
        value = null;
        type = ValueTypes.NULL;
        bound = false;
    }

    ParameterValue copy()
    {
        ParameterValue copy = new ParameterValue();
        // The bound object is shared, not copied; a byte array or Timestamp changed afterwards
        // shows in both rows.
        copy.value = value;
        copy.type = type;
        copy.sqlType = sqlType;
        copy.bound = bound;
        copy.output = output;
        return copy;
    }

    /** Sets the text the database returned for an output parameter. */
    public void setString(String text)
    {
        value = text;
        type = ValueTypes.typeOf(text);
    }

    public boolean isNull()
    {
        return value == null;
    }

    public int getType()
    {
        return type;
    }

    /** The accessor of the value: the ListAccessor of a bound list, else this value. */
    public ValueAccessor getAccessor()
    {
        // The cast relies on typeOf giving LIST only for a ListAccessor value.
        return type == ValueTypes.LIST ? (ListAccessor) value : this;
    }

    /** The bound object; the elements of a bound list. */
    public Object getObject()
    {
        return type == ValueTypes.LIST ? ((ListAccessor) value).getElements() : value;
    }

    public boolean getBoolean(ErrorHandler handler) throws SQLException
    {
        switch (type)
        {
            case ValueTypes.BOOLEAN :
                return ((Boolean) value).booleanValue();
            case ValueTypes.INTEGER :
            case ValueTypes.LONG :
                return ((Number) value).longValue() != 0;
            case ValueTypes.DOUBLE :
                return ((Number) value).doubleValue() != 0;
            case ValueTypes.DECIMAL :
                return ((BigDecimal) value).signum() != 0;
            case ValueTypes.STRING :
            {
                // Only true, false, 1 and 0 are accepted after trimming; "yes" or "2" fall through
                // to 6024.
                String text = ((String) value).trim();
                if (text.equalsIgnoreCase("true") || text.equals("1"))
                    return true;
                if (text.equalsIgnoreCase("false") || text.equals("0"))
                    return false;
                break;
            }
        }
        throw handler.createException(6024);
    }

    /** The value as a whole number: a fraction is cut off, a value out of int range raises 6024. */
    public int getInt(ErrorHandler handler) throws SQLException
    {
        try
        {
            // Going through BigDecimal cuts the fraction toward zero, so 2.9 gives 2 and -2.9
            // gives -2; intValueExact then rejects what still overflows.
            return getDecimal(handler).setScale(0, RoundingMode.DOWN).intValueExact();
        }
        catch (ArithmeticException e)
        {
            throw handler.createException(6024);
        }
    }

    public long getLong(ErrorHandler handler) throws SQLException
    {
        try
        {
            // The same cut toward zero as getInt, with long range as the limit: 9.99E18 raises
            // 6024.
            return getDecimal(handler).setScale(0, RoundingMode.DOWN).longValueExact();
        }
        catch (ArithmeticException e)
        {
            throw handler.createException(6024);
        }
    }

    public double getDouble(ErrorHandler handler) throws SQLException
    {
        switch (type)
        {
            case ValueTypes.INTEGER :
            case ValueTypes.LONG :
            case ValueTypes.DOUBLE :
            case ValueTypes.DECIMAL :
                return ((Number) value).doubleValue();
            case ValueTypes.BOOLEAN :
                return ((Boolean) value).booleanValue() ? 1 : 0;
            case ValueTypes.STRING :
                try
                {
                    // parseDouble takes forms getDecimal rejects, such as "NaN", "Infinity" and a
                    // trailing d.
                    return Double.parseDouble(((String) value).trim());
                }
                catch (NumberFormatException e)
                {
                    break;
                }
        }
        throw handler.createException(6024);
    }

    public BigDecimal getDecimal(ErrorHandler handler) throws SQLException
    {
        try
        {
            switch (type)
            {
                case ValueTypes.INTEGER :
                case ValueTypes.LONG :
                    return BigDecimal.valueOf(((Number) value).longValue());
                case ValueTypes.DOUBLE :
                    // valueOf goes through the double's shortest text, so 0.1 gives 0.1, not its
                    // binary expansion; NaN and infinities throw NumberFormatException.
                    return BigDecimal.valueOf(((Number) value).doubleValue());
                case ValueTypes.DECIMAL :
                    return (BigDecimal) value;
                case ValueTypes.BOOLEAN :
                    return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
                case ValueTypes.STRING :
                    return new BigDecimal(((String) value).trim());
            }
        }
        catch (NumberFormatException e)
        {
            // NaN, an infinity or text that is no number
        }
        // Types with no case, such as NULL, dates and bytes, also end here.
        throw handler.createException(6024);
    }

    /** The bytes, or the bytes that hexadecimal text writes; at most max of them. */
    public byte[] getBytes(int max, ErrorHandler handler) throws SQLException
    {
        byte[] bytes;
        // Byte arrays and BinaryData are tested by class, so they pass whatever type code they
        // carry.
        if (value instanceof byte[])
            bytes = (byte[]) value;
        else if (value instanceof BinaryData)
            bytes = ((BinaryData) value).getBytes();
        else if (type == ValueTypes.STRING)
        {
            // A null result from HexUtil.parse raises 6024 here.
            bytes = HexUtil.parse((String) value);
            if (bytes == null)
                throw handler.createException(6024);
        }
        else
            throw handler.createException(6024);
        // Only the first max bytes are kept: max 2 on four bytes keeps bytes 0 and 1.
        if (bytes.length > max)
        {
            byte[] cut = new byte[max];
            System.arraycopy(bytes, 0, cut, 0, max);
            bytes = cut;
        }
        return bytes;
    }

    /**
     * The value as text, cut to maxLength characters unless that is -1: a decimal without an
     * exponent, bytes as hexadecimal digits, a list as its ListAccessor writes it.
     */
    public String getString(int maxLength, ErrorHandler handler) throws SQLException
    {
        String text;
        switch (type)
        {
            case ValueTypes.NULL :
                return null;
            case ValueTypes.DECIMAL :
                text = ((BigDecimal) value).toPlainString();
                break;
            case ValueTypes.BYTES :
                // A raw byte array goes through BinaryData to get hexadecimal digits; any other
                // BYTES value uses its own toString.
                text = value instanceof byte[] ? new BinaryData((byte[]) value, false).toString() : value.toString();
                break;
            case ValueTypes.LIST :
                return ((ListAccessor) value).getString(maxLength, handler, Boolean.FALSE);
            default :
                text = value.toString();
                break;
        }
        if (maxLength != -1 && text.length() > maxLength)
            text = text.substring(0, maxLength);
        return text;
    }

    /** A date, timestamp or time as its instant; text in the escape or ISO 8601 form. */
    public BaseTimestamp getTimestamp(ErrorHandler handler) throws SQLException
    {
        long millis;
        int nanos;
        if (value instanceof java.util.Date)
        {
            millis = ((java.util.Date) value).getTime();
            // A Timestamp keeps its full nanoseconds; any other date takes the millisecond part of
            // its time, floorMod keeping it positive before the epoch, so -1 ms gives 999000000
            // nanos.
            nanos = value instanceof Timestamp ? ((Timestamp) value).getNanos()
                : (int) Math.floorMod(millis, 1000L) * 1000000;
        }
        else if (type == ValueTypes.STRING)
        {
            try
            {
                DateTimeData d = TimestampParser.parseTimestamp((String) value);
                millis = d.getSeconds() * 1000L;
                nanos = d.getNanos();
            }
            catch (EngineException e)
            {
                throw handler.createException(6024);
            }
        }
        else
            throw handler.createException(6024);
        return new BaseTimestamp(millis, nanos);
    }

    /**
     * A date as it is; the day of a timestamp, or of a date in text, as the start of that day in
     * cal's time zone.
     */
    public Date getDate(Calendar cal, ErrorHandler handler) throws SQLException
    {
        switch (type)
        {
            case ValueTypes.DATE :
                return (Date) value;
            case ValueTypes.TIMESTAMP :
                if (value instanceof Timestamp)
                {
                    // The day is taken in cal's zone and its start in the same zone, so a
                    // late-evening local timestamp gives midnight of the local day, not the UTC
                    // day.
                    LocalDate day = Instant.ofEpochMilli(((Timestamp) value).getTime())
                        .atZone(cal.getTimeZone().toZoneId()).toLocalDate();
                    return new Date(day.atStartOfDay(cal.getTimeZone().toZoneId()).toEpochSecond() * 1000L);
                }
                break;
            case ValueTypes.STRING :
                try
                {
                    return new Date(DateTimeUtil.parseDate((String) value, cal).getSeconds() * 1000L);
                }
                catch (EngineException e)
                {
                    break;
                }
        }
        throw handler.createException(6024);
    }

    /** A time as it is; a timestamp as its instant, whose time of day the caller reads; text as hh:mm:ss. */
    public Time getTime(ErrorHandler handler) throws SQLException
    {
        // Time is tested before Timestamp, both by class, so the type code does not decide these
        // two.
        if (value instanceof Time)
            return (Time) value;
        if (value instanceof Timestamp)
            return new Time(((Timestamp) value).getTime());
        if (type == ValueTypes.STRING)
        {
            try
            {
                // Time.valueOf takes only hh:mm:ss; 10:00:00.5 throws and ends as 6024.
                return Time.valueOf(((String) value).trim());
            }
            catch (IllegalArgumentException e)
            {
                // not hh:mm:ss
            }
        }
        throw handler.createException(6024);
    }

    public Date getDate() throws SQLException
    {
        // Calendar.getInstance uses the default time zone, so a timestamp's day is its day in that
        // zone.
        return getDate(Calendar.getInstance(), HANDLER);
    }

    public Time getTime() throws SQLException
    {
        return getTime(HANDLER);
    }

    public BaseTimestamp getTimestamp() throws SQLException
    {
        return getTimestamp(HANDLER);
    }
}
