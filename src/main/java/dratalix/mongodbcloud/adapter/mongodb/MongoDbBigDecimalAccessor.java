package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;

import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

/**
 * Converts one BSON number, or a string holding one, to a BigDecimal. A double is taken by its
 * shortest decimal form (0.1 gives 0.1); NaN and the infinities cannot be converted.
 */
public class MongoDbBigDecimalAccessor extends MongoDbAccessor {
    static String revision = "$Revision: #1 $";

    public static final MongoDbBigDecimalAccessor INSTANCE = new MongoDbBigDecimalAccessor();

    @Override
    public BigDecimal getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        try {
            switch (buffer[offset[0]]) {
                case 19: // decimal128
                    return Decimal128Codec.readDecimal(buffer, offset);
                case 1: // double
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1, not the
                    // exact binary expansion of that double.
                    return BigDecimal.valueOf(Double.longBitsToDouble(readLong(buffer, offset[1])));
                case 16: // int32
                    return BigDecimal.valueOf(readInt32(buffer, offset[1]));
                case 18: // int64
                    return BigDecimal.valueOf(readInt64(buffer, offset[1]));
                // offset[2] counts the length prefix, the text and the zero: "12.5" has offset[2]
                // = 4 + 4 + 1 = 9, so 4 bytes are decoded. trim lets spaces surround the number.
                case 2: // string
                    // Skips the 4-byte length prefix and the trailing zero.
                    return new BigDecimal(decoder.decodeString(buffer, offset[1] + 4, offset[2] - 5).trim());
                // A BSON null reads as null without being logged.
                case 10: // null
                    return null;
                default:
                    logConversionError(connection, field, "MongoDBAccessorToBigDecimal.getValue",
                            buffer[offset[0]], driverOpName, "Unsupported conversion.");
                    return null;
            }
        } catch (BsonException e) {
            logConversionError(connection, field, "MongoDBAccessorToBigDecimal.getValue",
                    getNativeType(buffer, offset), driverOpName, e.getMessage());
        } catch (NumberFormatException e) {
            // A string that is no number, a NaN or infinite double or decimal128.
            logConversionError(connection, field, "MongoDBAccessorToBigDecimal.getValue",
                    getNativeType(buffer, offset), driverOpName, e.getMessage());
        }
        return null;
    }
}
