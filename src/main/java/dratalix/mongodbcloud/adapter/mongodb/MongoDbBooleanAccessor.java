/*
 * Reads the type byte at offset[0] and picks a conversion: numbers are compared with zero, strings
 * are decoded and matched by fromString, and BSON null gives null. Every other type is logged
 * through logConversionError and also gives null. The public fromString is the shared path for
 * string values.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

/**
 * Converts one BSON value to a Boolean: a boolean as it is, a number as true when it is not zero,
 * and the strings "true" and "false" in any case.
 */
public class MongoDbBooleanAccessor extends MongoDbAccessor {
    static String revision = "$Revision: #1 $";

    public static final MongoDbBooleanAccessor INSTANCE = new MongoDbBooleanAccessor();

    @Override
    public Boolean getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        switch (buffer[offset[0]]) {
            case 8: // boolean
                // Any non-zero boolean byte counts as true, not just 1.
                return NumberMapper.fromBoolean(0 != buffer[offset[1]]);
            case 16: // int32
                return NumberMapper.fromBoolean(0 != readInt32(buffer, offset[1]));
            case 18: // int64
                return NumberMapper.fromBoolean(0L != readInt64(buffer, offset[1]));
            case 1: // double
                // The test is 0.0 != value, so NaN gives true, while -0.0 equals 0.0 and gives
                // false.
                return NumberMapper.fromBoolean(0.0 != Double.longBitsToDouble(readLong(buffer, offset[1])));
            case 19: // decimal128
                return NumberMapper.fromBoolean(
                        0 != Decimal128Codec.readDecimal(buffer, offset).compareTo(BigDecimal.ZERO));
            case 2: // string
                return fromString(buffer, offset, decoder, connection, field, driverOpName);
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToBoolean.getValue",
                        buffer[offset[0]], driverOpName, "Unsupported conversion.");
                return null;
        }
    }

    public static final Boolean fromString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // Skips the string's 4-byte length prefix and leaves out its trailing NUL: for "true",
        // offset[2] is 9, so len is 4.
        final int start = offset[1] + 4, len = offset[2] - 5;
        final String s;
        try {
            s = decoder.decodeString(buffer, start, len).trim();
        } catch (BsonException e) {
            logConversionError(connection, field, "MongoDBAccessorToBoolean.nativeStringToBoolean",
                    getNativeType(buffer, offset), driverOpName, e.getMessage());
            return null;
        }
        // After trimming, " TRUE " matches here, while "yes" or "1" falls through to the log and
        // null.
        if ("true".equalsIgnoreCase(s))
            return Boolean.TRUE;
        if ("false".equalsIgnoreCase(s))
            return Boolean.FALSE;
        logConversionError(connection, field, "MongoDBAccessorToBoolean.nativeStringToBoolean",
                getNativeType(buffer, offset), driverOpName, "Not a boolean: " + s);
        return null;
    }
}
