/*
 * Maps any Java or engine value object to one of the small integer codes that
 * ValueAccessor.getType returns, by testing its class in a fixed order. Null is tested first, so
 * it never reaches an instanceof test, and every class not matched falls through to OBJECT.
 */
package dratalix.jdbc.mongodbbase;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.TimeData;

/**
 * The value-type codes of {@link ValueAccessor#getType()}, and the code of a Java or engine value.
 */
public final class ValueTypes
{
    static String revision = "$Revision: #1 $";

    public static final int NULL = 0;
    public static final int BOOLEAN = 1;
    public static final int INTEGER = 2;
    public static final int LONG = 3;
    public static final int DOUBLE = 4;
    public static final int DECIMAL = 5;
    public static final int BYTES = 6;
    public static final int STRING = 10;
    public static final int DATE = 11;
    public static final int TIME = 12;
    public static final int TIMESTAMP = 13;
    public static final int LIST = 18;
    public static final int OBJECT = 19;

    /**
     * Holds only constants and a static method, so it is never instantiated.
     */
    private ValueTypes()
    {
    }

    /**
     * The code of a value: Integer, Short and Byte are INTEGER, Float and Double DOUBLE, byte[]
     * and BinaryData BYTES, DateTimeData TIMESTAMP and TimeData TIME.
     */
    public static int typeOf(Object value)
    {
        if (value == null)
            return NULL;
        if (value instanceof Boolean)
            return BOOLEAN;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return INTEGER;
        if (value instanceof Long)
            return LONG;
        // Float is given the DOUBLE code, so a Float and a Double holding 1.5 both give 4.
        if (value instanceof Double || value instanceof Float)
            return DOUBLE;
        if (value instanceof BigDecimal)
            return DECIMAL;
        if (value instanceof byte[] || value instanceof BinaryData)
            return BYTES;
        if (value instanceof String)
            return STRING;
        // java.sql.Date, Time and Timestamp are separate subclasses of java.util.Date, so a plain
        // java.util.Date matches none of these tests and is OBJECT.
        if (value instanceof java.sql.Date)
            return DATE;
        if (value instanceof Time || value instanceof TimeData)
            return TIME;
        if (value instanceof Timestamp || value instanceof DateTimeData)
            return TIMESTAMP;
        if (value instanceof ListAccessor)
            return LIST;
        // Anything unmatched, such as a Character, is OBJECT.
        return OBJECT;
    }
}
