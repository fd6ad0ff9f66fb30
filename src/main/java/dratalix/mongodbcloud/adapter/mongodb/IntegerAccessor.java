/*
 * Converts one BSON value, found in a byte buffer by an offset triple, into an Integer for a field
 * read. getValue switches on the type byte at offset[0] and hands off to a per-type converter that
 * reads the value from offset[1]. Values that would lose information on conversion (out-of-range
 * or fractional numbers, unparsable strings) are logged through logConversionError and yield null.
 * Unsupported types are logged the same way, and BSON null yields null without logging.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

public class IntegerAccessor extends MongoDbAccessor {
    /**
     * Shared instance; the class declares no fields, so one object can serve every read.
     */
    public static IntegerAccessor instance = new IntegerAccessor();

    @Override
    public Integer getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // The byte at offset[0] is the BSON element type code; each case handles one code and any
        // other is logged as unsupported.
        switch (buffer[offset[0]]) {
            case 2: // string
                return fromString(buffer, offset, decoder, connection, field, driverOpName);
            case 1: // double
                return fromDouble(buffer, offset, connection, field, driverOpName);
            case 16: // int32
                return fromInt32(buffer, offset);
            case 18: // int64
                return fromLong(buffer, offset, connection, field, driverOpName);
            case 19: // decimal128
                // Like double and int64, a value outside the int range or with a fraction (and a
                // NaN or infinity) is refused rather than wrapped or truncated.
                try {
                    final BigDecimal decimal = Decimal128Codec.readDecimal(buffer, offset);
                    return NumberMapper.integerOf(decimal.intValueExact());
                } catch (ArithmeticException | NumberFormatException e) {
                    logConversionError(connection, field, "MongoDBAccessorToInteger.nativeDecimal128ToInteger",
                            getNativeType(buffer, offset), driverOpName, e.getMessage());
                    return null;
                }
            // BSON null maps to SQL null without a log entry.
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToInteger.getValue",
                        buffer[offset[0]], driverOpName, "Unsupported conversion.");
                return null;
        }
    }

    public static final Integer fromString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // For a BSON string, offset[1] points at its 4-byte length prefix and offset[2] counts the
        // prefix, the text and the trailing NUL, so "42" takes 7 bytes and len is 7 - 5 = 2.
        final int    start = offset[1] + 4, len = offset[2] - 5;
        try {
            final String s = decoder.decodeString(buffer, start, len);
            final int value = Integer.parseInt(s);
            return NumberMapper.integerOf(value);
        } catch (BsonException e) {
            e.getMessage(); // the message is not used
            return null;
        } catch (NumberFormatException e) {
            final String msg = e.getMessage();
            logConversionError(connection, field, "MongoDBAccessorToInteger.nativeStringToInteger",
                    buffer[offset[0]], driverOpName, msg);
            return null;
        }
    }
    
    public static final Integer fromDouble(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final double value = Double.longBitsToDouble(readLong(buffer, offset[1]));
        // Infinities are refused here; NaN fails both comparisons but is refused by the next
        // check, since (int) NaN is 0 and differs from NaN.
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            // out of range
            logConversionError(connection, field, "MongoDBAccessorToInteger.nativeDoubleToInteger",
                    getNativeType(buffer, offset), driverOpName, "Value out of range for conversion to Integer.");
            return null;
        }
        final int n = (int) value;
        // The cast drops any fraction, so comparing it back to the double detects one: 3.0 passes
        // as 3, while 3.5 casts to 3 and is refused.
        if (n != value) {
            logConversionError(connection, field, "MongoDBAccessorToInteger.nativeDoubleToInteger",
                    getNativeType(buffer, offset), driverOpName, "Fractional truncation.");
            return null;
        }
        return NumberMapper.integerOf(n);
    }
    
    public static final Integer fromInt32(final byte[] buffer, final int[] offset) {
        // Every int32 fits an Integer, so no range check or logging is needed.
        final int n = readInt32(buffer, offset[1]);
        return NumberMapper.integerOf(n);
    }
    
    public static final Integer fromLong(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final long l = readInt64(buffer, offset[1]);
        // For example 4294967296 is above Integer.MAX_VALUE and is refused instead of wrapping to
        // 0.
        if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE) {
            // out of range
            logConversionError(connection, field, "MongoDBAccessorToInteger.nativeLongToInteger",
                    getNativeType(buffer, offset), driverOpName, "Value out of range for conversion to Integer.");
            return null;
        }
        int n = (int) l;
        return NumberMapper.integerOf(n);
    }
}
