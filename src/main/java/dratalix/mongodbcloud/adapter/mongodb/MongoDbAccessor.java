package dratalix.mongodbcloud.adapter.mongodb;

import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.LogUtil;

/**
 * The base of the converters that turn one BSON value into the engine value of one SQL type. The
 * value is given by its offset triple: offset[0] indexes the type byte, offset[1] the start of the
 * value and offset[2] its length in bytes. A value that cannot be converted is logged and read as
 * null.
 */
public abstract class MongoDbAccessor {
    static String revision = "$Revision: #1 $";

    /**
     * Converts the value; driverOpName names the row being read (it is only logged).
     */
    public abstract Object getValue(byte[] buffer, int[] offset, BsonDecoder decoder,
            MongoDbSession connection, MongoField field, String driverOpName);

    /**
     * Reads a little-endian int32.
     */
    public static final int readInt32(final byte[] buffer, final int off) {
        // The top byte is not masked: shifting it by 24 leaves its sign in bit 31, which gives a
        // signed result. Bytes FF FF FF FF read as -1 and 01 00 00 00 as 1.
        return (buffer[off] & 0xFF)
                | ((buffer[off + 1] & 0xFF) << 8)
                | ((buffer[off + 2] & 0xFF) << 16)
                | (buffer[off + 3] << 24);
    }

    /**
     * Reads a little-endian int64.
     */
    public static final long readInt64(final byte[] buffer, final int off) {
        // The low half is masked to 32 bits so that its sign does not fill the upper word. Bytes
        // FF FF FF FF 00 00 00 00 read as 4294967295.
        return (readInt32(buffer, off) & 0xFFFFFFFFL) | ((long) readInt32(buffer, off + 4) << 32);
    }

    /**
     * Reads the 8 little-endian bytes of a double or date as a long.
     */
    public static final long readLong(final byte[] buffer, final int off) {
        return readInt64(buffer, off);
    }

    /**
     * The BSON type byte of the value.
     */
    public static final byte getNativeType(final byte[] buffer, final int[] offset) {
        return buffer[offset[0]];
    }

    /**
     * Logs a value that could not be converted; source is "Class.method" of the conversion.
     */
    public static final void logConversionError(final MongoDbSession connection, final MongoField field,
            final String source, final byte nativeType, final String driverOpName, final String message) {
        // Returns before the message is built, so a failed conversion costs little when FINE is
        // off. A null connection logs nothing.
        final Logger logger = (null == connection) ? null : connection.getLogger();
        if (null == logger || !logger.isLoggable(Level.FINE))
            return;
        LogUtil.log(Level.FINE, logger, source, "Conversion error for column " + columnName(field)
                + " (native type " + BsonType.typeNameOf(nativeType) + ", row " + driverOpName + "): "
                + message + " The value is read as null.");
    }

    /**
     * Logs a string value cut to the length of its column.
     */
    public static final void logTruncation(final MongoDbSession connection, final MongoField field,
            final String source, final String driverOpName, final long length, final int limit) {
        final Logger logger = (null == connection) ? null : connection.getLogger();
        if (null == logger || !logger.isLoggable(Level.FINE))
            return;
        LogUtil.log(Level.FINE, logger, source, "Value of column " + columnName(field) + " (row " + driverOpName
                + ") truncated from " + length + " to " + limit + " characters.");
    }

    private static String columnName(final MongoField field) {
        if (null == field)
            return "<none>";
        // The display name is preferred; the native name is used when it is null.
        return (null != field.getDisplayName()) ? field.getDisplayName() : field.getName();
    }
}
