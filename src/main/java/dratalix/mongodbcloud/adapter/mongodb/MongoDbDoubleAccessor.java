/*
 * Maps each BSON numeric type, a numeric string or BSON null to a Double, choosing by the type
 * byte at offset[0]. Other types are logged and read as null. fromString handles string values on
 * its own and turns decoding or parsing failures into a logged null.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

/**
 * Converts one BSON number, or a string holding one, to a Double.
 */
public class MongoDbDoubleAccessor extends MongoDbAccessor {
    static String revision = "$Revision: #1 $";

    public static final MongoDbDoubleAccessor INSTANCE = new MongoDbDoubleAccessor();

    @Override
    public Double getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        switch (buffer[offset[0]]) {
            case 1: // double
                return NumberMapper.doubleOfBits(readLong(buffer, offset[1]));
            case 16: // int32
                return Double.valueOf(readInt32(buffer, offset[1]));
            case 18: // int64
                // A long beyond 2^53 can lose digits: 9007199254740993 becomes 9007199254740992.
                return Double.valueOf(readInt64(buffer, offset[1]));
            case 19: // decimal128
                // doubleValue rounds to the nearest double, so a decimal128 with more digits than
                // a double can hold is rounded.
                return Double.valueOf(Decimal128Codec.readDecimal(buffer, offset).doubleValue());
            case 2: // string
                return fromString(buffer, offset, decoder, connection, field, driverOpName);
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToDouble.getValue",
                        buffer[offset[0]], driverOpName, "Unsupported conversion.");
                return null;
        }
    }

    public static final Double fromString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // The 4-byte length prefix is skipped and the trailing NUL left out, the same layout the
        // boolean reader uses.
        final int start = offset[1] + 4, len = offset[2] - 5;
        try {
            // Double.valueOf tolerates surrounding whitespace and accepts "NaN" and "Infinity", so
            // those strings convert rather than fail.
            return Double.valueOf(decoder.decodeString(buffer, start, len));
        } catch (BsonException e) {
            logConversionError(connection, field, "MongoDBAccessorToDouble.nativeStringToDouble",
                    getNativeType(buffer, offset), driverOpName, e.getMessage());
        } catch (NumberFormatException e) {
            logConversionError(connection, field, "MongoDBAccessorToDouble.nativeStringToDouble",
                    getNativeType(buffer, offset), driverOpName, e.getMessage());
        }
        // Reached only after one of the two catches has logged the failure.
        return null;
    }
}
