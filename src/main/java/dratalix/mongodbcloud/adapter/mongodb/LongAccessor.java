/*
 * Converts a BSON value in a byte buffer into a Long, using the same offset convention as the
 * other accessors: the type byte at offset[0] selects a converter that reads from offset[1].
 * Strings are parsed as decimal longs and int32 values are widened. int64 values pass through
 * unchanged, while double and decimal128 values are accepted only when whole and within the long
 * range. Failed conversions and unsupported types are logged and give null; BSON null gives null
 * silently.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

public class LongAccessor extends MongoDbAccessor {
    /**
     * Shared instance; no instance fields are declared, so one object serves all reads.
     */
    public static LongAccessor instance = new LongAccessor();

    @Override
    public Long getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // Dispatch on the BSON type byte; any code without a case is logged as an unsupported
        // conversion.
        switch (buffer[offset[0]]) {
            case 2: // string
                return fromString(buffer, offset, decoder, connection, field, driverOpName);
            case 1: // double
                return fromDouble(buffer, offset, connection, field, driverOpName);
            case 16: // int32
                return fromInt32(buffer, offset);
            case 18: // int64
                return fromInt64(buffer, offset);
            case 19: // decimal128
                // Like double, a value outside the long range or with a fraction (and a NaN or
                // infinity) is refused rather than wrapped or truncated.
                try {
                    final BigDecimal decimal = Decimal128Codec.readDecimal(buffer, offset);
                    return NumberMapper.longOf(decimal.longValueExact());
                } catch (ArithmeticException | NumberFormatException e) {
                    logConversionError(connection, field, "MongoDBAccessorToLong.nativeDecimal128ToLong",
                            getNativeType(buffer, offset), driverOpName, e.getMessage());
                    return null;
                }
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToLong.getValue", buffer[offset[0]],
                        driverOpName, "Unsupported conversion.");
                return null;
        }
    }
    
    public static final Long fromString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // start skips the 4-byte length prefix and len drops that prefix and the trailing NUL from
        // offset[2]; a 5-char string spans 10 bytes, giving len 5.
        final int    start = offset[1] + 4, len = offset[2] - 5;
        try {
            final String s = decoder.decodeString(buffer, start, len);
            final long ln =  Long.parseLong(s);
            return NumberMapper.longOf(ln);
        } catch (BsonException e) {
            e.getMessage(); // the message is not used
            return null;
        } catch (NumberFormatException e) {
            final String msg = e.getMessage();
            logConversionError(connection, field, "MongoDBAccessorToLong.nativeStringToLong",
                    getNativeType(buffer, offset), driverOpName, msg);
            return null;
        }
    }

    public static final Long fromDouble(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final double value = Double.longBitsToDouble(readLong(buffer, offset[1]));
        if (value > Long.MAX_VALUE || value < Long.MIN_VALUE) {
            // out of range
            logConversionError(connection, field, "MongoDBAccessorToLong.nativeDoubleToLong",
                    getNativeType(buffer, offset), driverOpName, "Value out of range for conversion to Long.");
            return null;
        }
        final long n = (long) value;
        // Detects a dropped fraction: 7.0 passes as 7, while 7.25 casts to 7 and is refused; NaN
        // casts to 0 and is refused here too.
        if (n != value) {
            logConversionError(connection, field, "MongoDBAccessorToLong.nativeDoubleToLong",
                    getNativeType(buffer, offset), driverOpName, "Fractional truncation.");
            return null;
        }
        return NumberMapper.longOf(n);
    }
    
    public static final Long fromInt32(final byte[] buffer, final int[] offset) {
        final int n = readInt32(buffer, offset[1]);
        // Widening int to long never loses a value, so no checks are needed.
        return NumberMapper.longOf((long) n);
    }
    
    public static final Long fromInt64(final byte[] buffer, final int[] offset) {
        // An int64 already matches the target type and is returned as read.
        final long n = readInt64(buffer, offset[1]);
        return NumberMapper.longOf(n);
    }
}
