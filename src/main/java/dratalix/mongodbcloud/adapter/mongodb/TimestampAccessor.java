/*
 * Turns a BSON value into a DateTimeData of whole seconds plus nanoseconds. getValue dispatches on
 * the type byte at offset[0]. Strings are decoded and handed to TimestampParser. int32, int64 and
 * date values, whole doubles, and 4- or 8-byte binary of subtype 0 are all read as epoch
 * milliseconds and funnelled through fromEpochMillis, which splits them into the two parts.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.TimestampParser;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

/**
 * Converts a BSON value to a DateTimeData read as milliseconds since the epoch; failures log and
 * yield null.
 */
public class TimestampAccessor extends MongoDbAccessor {
    /**
     * Shared instance with no instance state of its own.
     */
    public static TimestampAccessor instance = new TimestampAccessor();

    @Override
    public DateTimeData getValue(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        switch (buffer[offset[0]]) {
            case 2: // string
                return fromString(buffer, offset, decoder, connection, field, driverOpName);
            case 1: // double
                return fromDouble(buffer, offset, connection, field, driverOpName);
            case 16: // int32
                return fromInt32(buffer, offset);
            case 18: // int64
                return fromInt64(buffer, offset, connection, field, driverOpName);
            case 5: // binary
                return fromBinary(buffer, offset, connection, field, driverOpName);
            case 9: // date
                return fromDate(buffer, offset);
            // BSON null maps to SQL null without a log entry.
            case 10: // null
                return null;
            default:
                logConversionError(connection, field, "MongoDBAccessorToTimestamp.getValue",
                            buffer[offset[0]], driverOpName, "Unsupported conversion.");
                return null;
        }
    }

    public static final DateTimeData fromString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // start skips the 4-byte string length prefix; len drops that prefix and the trailing NUL
        // from offset[2].
        final int    start = offset[1] + 4, len = offset[2] - 5;
        final String logMsg;
        try {
            final String s = decoder.decodeString(buffer, start, len);
            return TimestampParser.parseTimestamp(s);
        } catch (BsonException e) {
            logMsg = e.getMessage();
        } catch (DriverException e) {
            logMsg = e.getMessage();
        } catch (IllegalArgumentException e) {
            logMsg = e.getMessage();
        }
        
        // Each of the three failures ends here with one log entry; the type code is given as 2,
        // the string type, since only strings reach this path.
        logConversionError(connection, field, "MongoDBAccessorToTimestamp.nativeStringToTimestamp",
                (byte) 2, driverOpName, "Error converting string to timestamp: " + logMsg);

        return null;
    }

    public static final DateTimeData fromDouble(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final double value = Double.longBitsToDouble(readLong(buffer, offset[1]));
        // Same guards as for a long: out-of-range and infinite values are refused here, and NaN or
        // fractional ones by the next check.
        if (value > Long.MAX_VALUE || value < Long.MIN_VALUE) {
            // out of range
            logConversionError(connection, field, "MongoDBAccessorToTimestamp.nativeDoubleToTimestamp",
                    getNativeType(buffer, offset), driverOpName, "Value out of range for conversion to Timestamp.");
            return null;
        }
        final long n = (long) value;
        // For example, 1500.0 becomes 1500 ms, which is 1 second and 500,000,000 nanoseconds,
        // while 1500.5 is refused rather than rounded.
        if (n != value) {
            logConversionError(connection, field, "MongoDBAccessorToTimestamp.nativeDoubleToTimestamp",
                    getNativeType(buffer, offset), driverOpName, "Fractional truncation.");
            return null;
        }
        return fromEpochMillis(n);
    }

    /*
     * BSON binary of subtype 0 holding a 4- or 8-byte millisecond value.
     */
    public static final DateTimeData fromBinary(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // The subtype byte sits right after the 4-byte binary length, and the payload starts one
        // byte later at offset[1] + 5.
        final byte binType = buffer[offset[1] + 4];
        switch (binType) {
            case 0: {
                // size is the payload length: offset[2] minus the length prefix and the subtype
                // byte.
                final int size = offset[2] - 5;
                if (4 == size) {
                    // int32
                    return fromEpochMillis(readInt32(buffer, offset[1] + 5));
                }
                if (8 == size) {
                    // int64
                    return fromEpochMillis(readInt64(buffer, offset[1] + 5));
                }
                
                // A subtype-0 payload of any length other than 4 or 8 is refused.
                logConversionError(connection, field, "MongoDBAccessorToTimestamp.nativeBinDataToTimestamp",
                        getNativeType(buffer, offset), driverOpName, "Unexpected length for conversion");
                return null;
            }
            default: {
                logConversionError(connection, field, "MongoDBAccessorToTimestamp.nativeBinDataToTimestamp",
                        getNativeType(buffer, offset), driverOpName, "Unhandled native binary type: " + binType);
                return null;
            }
        }
    }

    public static final DateTimeData fromInt32(final byte[] buffer,  final int[] offset) {
        // An int32 is widened to long milliseconds; 1000 gives 1 second and 0 nanoseconds.
        return fromEpochMillis(readInt32(buffer, offset[1]));
    }

    public static final DateTimeData fromInt64(final byte[] buffer,  final int[] offset,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // An int64 is read exactly like a BSON date; the logging arguments go unused.
        return fromDate(buffer, offset);
    }

    /*
     * BSON UTC date
     */
    public static final DateTimeData fromDate(final byte[] buffer,  final int[] offset) {
        return fromEpochMillis(readInt64(buffer, offset[1]));
    }

    public static final DateTimeData fromEpochMillis(final long ms) {
        // Java division truncates toward zero, so for negative ms the remainder, and with it
        // nanos, is negative.
        long seconds = ms / 1000;
        // The remainder's magnitude is at most 999, so the product is at most 999,000,000 and fits
        // an int.
        int nanos = (int) ((ms % 1000) * NANOS_PER_MILLI);
        // Borrows one second so that nanos falls in 0..999,999,999: ms = -1 gives seconds 0 and
        // nanos -1,000,000, which become seconds -1 and nanos 999,000,000.
        if (nanos < 0) {
            nanos = 1000000000 + nanos;
            seconds -= 1;
        }
        return new DateTimeData(seconds, nanos);
    }
    
    /**
     * Nanoseconds in one millisecond, used to scale the millisecond remainder.
     */
    public static final int NANOS_PER_MILLI = 1000000;
}
