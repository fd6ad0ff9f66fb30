package dratalix.mongodbcloud.sql.map;

import java.math.BigDecimal;

/**
 * Turns primitive column values into the objects that rows hold. The callers name each job in
 * several ways; every name does the one job of its value type.
 */
public class NumberMapper {
    static String revision = "$Revision: #1 $";

    /**
     * One shared empty array; with no elements, nothing can be changed through it.
     */
    public static final Object[] DEFAULT_ARRAY = new Object[0];

    /**
     * One shared Integer zero.
     */
    public static final Integer DEFAULT_NUMBER = Integer.valueOf(0);

    /**
     * Integer.valueOf may return cached instances for -128 to 127, so compare results with equals,
     * not ==.
     */
    public static Integer toInteger(int value) { return Integer.valueOf(value); }

    public static Integer integerOf(int value) { return Integer.valueOf(value); }

    public static Integer fromInt(int value) { return Integer.valueOf(value); }

    public static Integer wrap(int value) { return Integer.valueOf(value); }

    /**
     * Long.valueOf caches -128 to 127 the same way.
     */
    public static Long fromLong(long value) { return Long.valueOf(value); }

    public static Long longOf(long value) { return Long.valueOf(value); }

    public static Long wrap(long value) { return Long.valueOf(value); }

    /**
     * Strings pass through as given, null included.
     */
    public static String fromString(String value) { return value; }

    public static String stringOf(String value) { return value; }

    public static String wrap(String value) { return value; }

    /**
     * Always Boolean.TRUE or Boolean.FALSE.
     */
    public static Boolean fromBoolean(boolean value) { return Boolean.valueOf(value); }

    public static Boolean wrap(boolean value) { return Boolean.valueOf(value); }

    /**
     * BigDecimals pass through as given, null included.
     */
    public static BigDecimal fromDecimal(BigDecimal value) { return value; }

    public static BigDecimal wrap(BigDecimal value) { return value; }

    /**
     * The Double of the IEEE bit pattern bits, so NaN payloads and negative zero stay exact.
     */
    public static Double wrapDouble(long bits) { return Double.valueOf(Double.longBitsToDouble(bits)); }

    /**
     * The same conversion as wrapDouble, exact to the bit.
     */
    public static Double fromDoubleBits(long bits) { return Double.valueOf(Double.longBitsToDouble(bits)); }

    public static Double doubleOfBits(long bits) { return Double.valueOf(Double.longBitsToDouble(bits)); }
}
