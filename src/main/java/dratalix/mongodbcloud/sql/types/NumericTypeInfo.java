package dratalix.mongodbcloud.sql.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * A number type: TINYINT, SMALLINT and INTEGER hold Integer values, BIGINT Long, FLOAT, REAL and
 * DOUBLE Double, NUMERIC and DECIMAL BigDecimal.
 */
public class NumericTypeInfo extends SqlType {
    static String revision = "$Revision: #1 $";

    /**
     * Bounds for toLong, which must test a decimal before BigDecimal.longValue, since that call
     * silently keeps only the low 64 bits of a larger value.
     */
    private static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
    private static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    /** Whether a NUMERIC or DECIMAL value is brought to the type's scale and precision. */
    private boolean hasScale = true;

    /**
     * @param typeCode the internal code
     * @param precision the digits
     * @param scale the digits after the point
     * @param typeNameCode the back end's code for its name of the type, or 0
     */
    public NumericTypeInfo(int typeCode, long precision, int scale, int typeNameCode) {
        // The display size is stored in length, which getDisplaySize reads back.
        super(typeCode, (int) precision, displaySize(typeCode, (int) precision, scale), scale, typeNameCode);
    }

    /** False leaves NUMERIC and DECIMAL values at their own scale, with no check of precision. */
    public void setHasScale(boolean hasScale) {
        this.hasScale = hasScale;
    }

    /**
     * Characters of the longest value. For NUMERIC, DECIMAL and any unlisted code it is the digits
     * plus one for the sign, plus one more for the point when there is a fraction: precision 10
     * gives 12 at scale 2 and 11 at scale 0.
     */
    private static int displaySize(int typeCode, int precision, int scale) {
        switch (typeCode) {
        case SqlTypes.TINYINT: return 4;
        case SqlTypes.SMALLINT: return 6;
        case SqlTypes.INTEGER: return 11;
        case SqlTypes.BIGINT: return 20;
        case SqlTypes.FLOAT:
        case SqlTypes.REAL:
        case SqlTypes.DOUBLE: return 23;
        // sign and point
        default: return precision + (scale > 0 ? 2 : 1);
        }
    }

    @Override
    public int getDisplaySize() {
        return (int) length;
    }

    @Override
    public Class<?> getJavaClass() {
        switch (typeCode) {
        case SqlTypes.TINYINT:
        case SqlTypes.SMALLINT:
        case SqlTypes.INTEGER: return Integer.class;
        case SqlTypes.BIGINT: return Long.class;
        case SqlTypes.FLOAT:
        case SqlTypes.REAL:
        case SqlTypes.DOUBLE: return Double.class;
        default: return BigDecimal.class;
        }
    }

    /**
     * Numbers, their character form and booleans (1 and 0) convert. Integer types drop the
     * fraction; a value out of the type's range raises 3403.
     */
    @Override
    Object convertValue(Object value, SqlType sourceType) {
        Number n;
        if (value instanceof Number)
            n = (Number) value;
        else if (value instanceof String) {
            try {
                // Trimmed first because BigDecimal rejects surrounding spaces. Exponent forms such
                // as 1E3 are accepted, and blank text raises 3438.
                n = new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                throw badText((String) value);
            }
        } else if (value instanceof Boolean)
            n = ((Boolean) value).booleanValue() ? 1 : 0;
        else
            throw incompatible(value);

        // Integer types go through toLong, which truncates toward zero before the range check, so
        // 2.9 gives 2 and -2.9 gives -2.
        switch (typeCode) {
        case SqlTypes.TINYINT:
            return Integer.valueOf((int) toLong(n, Byte.MIN_VALUE, Byte.MAX_VALUE));
        case SqlTypes.SMALLINT:
            return Integer.valueOf((int) toLong(n, Short.MIN_VALUE, Short.MAX_VALUE));
        case SqlTypes.INTEGER:
            return Integer.valueOf((int) toLong(n, Integer.MIN_VALUE, Integer.MAX_VALUE));
        case SqlTypes.BIGINT:
            return Long.valueOf(toLong(n, Long.MIN_VALUE, Long.MAX_VALUE));
        case SqlTypes.FLOAT:
        case SqlTypes.REAL:
        case SqlTypes.DOUBLE:
            return Double.valueOf(n.doubleValue());
        // NUMERIC, DECIMAL and every code not listed above end here.
        default:
            BigDecimal d = toDecimal(n);
            if (hasScale) {
                // HALF_DOWN sends a tie toward zero: at scale 2, 1.005 becomes 1.00 and 1.006
                // becomes 1.01.
                d = d.setScale(scale, RoundingMode.HALF_DOWN);
                // Digits before the point may not exceed precision minus scale. DECIMAL(5,2) takes
                // 123.456 as 123.46 but refuses 1234.5.
                if (d.precision() - d.scale() > precision - scale)
                    throw outOfRange(n);
            }
            return d;
        }
    }

    private static long toLong(Number n, long min, long max) {
        long v;
        // Integral boxes convert exactly. Every other Number, including BigInteger and Double,
        // goes through toDecimal.
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
            v = n.longValue();
        else {
            // DOWN drops the fraction toward zero before the long bounds are tested.
            BigDecimal d = toDecimal(n).setScale(0, RoundingMode.DOWN);
            if (d.compareTo(MIN_LONG) < 0 || d.compareTo(MAX_LONG) > 0)
                throw outOfRange(n);
            v = d.longValue();
        }
        // The type's own range, e.g. -128 to 127 for TINYINT and -32768 to 32767 for SMALLINT.
        if (v < min || v > max)
            throw outOfRange(n);
        return v;
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger) n);
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            // BigDecimal holds no NaN or infinity, so these count as out of range.
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw outOfRange(n);
            // valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1 rather
            // than its full binary expansion.
            return BigDecimal.valueOf(d);
        }
        // Integer, Long, Short, Byte and any other Number are read through longValue.
        return BigDecimal.valueOf(n.longValue());
    }

    /**
     * The message carries the number as given, before any rounding.
     */
    private static DriverException outOfRange(Number n) {
        return ErrorFactory.fromCode(3403, new Object[] { n });
    }
}
