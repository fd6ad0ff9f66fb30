package dratalix.mongodbcloud.adapter.mongodb;

import java.util.Arrays;

import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbutil.BsonDecoder;

/**
 * Converts a BSON binary value (its data, without length and subtype) or an ObjectId (its 12
 * bytes) to a BinaryData.
 */
public class MongoDbBlobAccessor extends MongoDbAccessor {
    static String revision = "$Revision: #1 $";

    public static final MongoDbBlobAccessor INSTANCE = new MongoDbBlobAccessor();

    @Override
    public BinaryData getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        switch (buffer[offset[0]]) {
            case 5: // binary: 4-byte length, 1-byte subtype, data
                // The data runs from after the 5-byte header to the end of the value: 3 data bytes
                // give offset[2] = 8 and a copy of 8 - 5 = 3 bytes. copyOfRange copies, so the
                // BinaryData does not share the read buffer.
                return new BinaryData(Arrays.copyOfRange(buffer, offset[1] + 5, offset[1] + offset[2]), false);
            case 7: // object id
                // All offset[2] bytes are copied, 12 for an ObjectId.
                return new BinaryData(Arrays.copyOfRange(buffer, offset[1], offset[1] + offset[2]), false);
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToBinary.getValue",
                        buffer[offset[0]], driverOpName, "Unsupported conversion.");
                return null;
        }
    }
}
