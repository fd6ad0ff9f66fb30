/*
 * Renders a BSON value from a byte buffer as text for a string field. getValue dispatches on the
 * type byte at offset[0]. Numbers, booleans and dates become their text forms, while ObjectIds,
 * timestamps and binary data become uppercase hex. Embedded documents and arrays are walked
 * element by element into a brace or bracket form through elementToString, which recurses back
 * into objectToString and arrayToString for nested values. After conversion, getValue may cut the
 * text to the field length and pads fixed-width STRING_CHAR fields with spaces.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.sql.Timestamp;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonReader;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

public class StringAccessor extends MongoDbAccessor {
    /**
     * Shared instance; no instance state is declared, so one object serves all reads.
     */
    public static StringAccessor instance = new StringAccessor();

    @Override
    public String getValue(byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        String result = null;
        switch (buffer[offset[0]]) {
            // BSON's min key type byte 0xFF reads as -1 because Java bytes are signed; max key,
            // 0x7F, stays 127.
            case -1: // min key
                result = getMinKey();
                break;
            // BSON null leaves result null, so neither truncation nor padding runs below.
            case 10: // null
                break;
            case 1: // double
                result = doubleToString(buffer, offset);
                break;
            case 16: // int32
                result = int32ToString(buffer, offset);
                break;
            case 18: // int64
                result = int64ToString(buffer, offset);
                break;
            case 8: // boolean
                result = booleanToString(buffer, offset);
                break;
            case 17: // timestamp
                result = timestampToHex(buffer, offset, connection, field, driverOpName);
                break;
            case 7: // object id
                result = objectIdToHex(buffer, offset);
                break;
            case 2: // string
                result = copyString(buffer, offset, decoder, connection, field, driverOpName);
                break;
            case 9: // date
                result = dateToString(buffer, offset);
                break;
            case 3: // object
                result = objectToString(buffer, offset, decoder, connection, field, driverOpName);
                break;
            case 4: // array
                result = arrayToString(buffer, offset, decoder, connection, field, driverOpName);
                break;
            case 19: // decimal128
                // This case returns at once, so the decimal text skips the length and padding
                // steps below.
                return Decimal128Codec.readDecimal(buffer, offset).toPlainString();
            case 5: // binary
                result = binaryToString(buffer, offset, connection, field, driverOpName);
                break;
            case 127: // max key
                result = getMaxKey();
                break;
            default:
                logConversionError(connection, field, "MongoDBAccessorToString.getValue", buffer[offset[0]], driverOpName,
                        "Unsupported conversion.");
                break;
        }

        // Both steps need the field for its length; connection is dereferenced only here, once a
        // value and a field exist.
        if (null != result && null != field) {
            // Truncation applies only when the session reports isAuthRequired(); with field length
            // 5, "abcdefgh" becomes "abcde" and the cut is logged with both lengths.
            if (connection.isAuthRequired()) {
                // Truncate the string to the length of the field.
                final int len = field.getLength();
                final long slen = result.length();
                if (slen > len) {
                    result = result.substring(0, len);
                    logTruncation(connection, field, "MongoDBAccessorToString.getValue", driverOpName, slen, len);
                }
            }
            // Fixed-width character fields are padded with spaces up to the field length, e.g.
            // "ab" with length 5 becomes "ab   "; a longer value is left unchanged.
            if (field.getBsonType() == MongoType.STRING_CHAR) {
                final int len = field.getLength();
                if (result.length() < len) {
                    result = padRight(result, len - result.length());
                }
            }
        }

        return result;
    }

    public static final String copyString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // The text starts after the 4-byte length prefix; len excludes that prefix and the
        // trailing NUL, both counted in offset[2].
        final int    start = offset[1] + 4, len = offset[2] - 5;
        try {
            return decoder.decodeString(buffer, start, len);
        } catch (BsonException e) {
            logConversionError(connection, field, "MongoDBAccessorToString.nativeStringToString",
                    getNativeType(buffer,  offset), driverOpName, e.getMessage());
            return null;
        }
    }

    public static final String doubleToString(final byte[] buffer, final int[] offset) {
        // Drops trailing zeros and a bare dot, e.g. "2.50" gives "2.5" and "3.0" gives "3";
        // exponent forms such as "1.0E10" stay as they are.
        final String s = NumberMapper.doubleOfBits(readLong(buffer, offset[1])).toString();
        // remove trailing zeros
        int dot = s.indexOf('.');
        // Only plain decimal forms are trimmed; the loop below stops at the dot at the latest,
        // since the dot itself is not '0'.
        if (dot != -1 && s.indexOf('E') == -1) {
            int end = s.length() - 1;
            while (s.charAt(end) == '0') --end;
            if (end == dot) {
                --end; // remove dot too
            }
            return s.substring(0, end + 1);
        }
        return s;
    }

    /**
     * Fixed texts returned for min key and max key values, both at top level and inside documents
     * or arrays.
     */
    private static String minKeyString = "{$minKey: 1}";
    public static final String getMinKey() { return minKeyString; }

    private static String maxKeyString = "{$maxKey: 1}";
    public static final String getMaxKey() { return maxKeyString; }

    public static final String binaryToString(final byte[] buffer, final int[] offset, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // BSON binary data follows a 4-byte length and one subtype byte, so the hex covers the
        // payload only and omits the subtype; payload bytes 0x0A, 0xFF give "0AFF".
        final int off = offset[1] + 5;
        final int len = offset[2] - 5;
        return bytesToHex(buffer, off, len);
    }

    /*
     * BSON Timestamp
     */
    public static final String timestampToHex(final byte[] buffer, final int[] offset,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // Hex digits follow the byte order in the buffer, which for BSON's little-endian timestamp
        // is not the numeric order.
        final int    off = offset[1], len = offset[2];
        return bytesToHex(buffer, off, len);
    }

    public static final String objectIdToHex(final byte[] buffer, final int[] offset) {
        final int off = offset[1];
        // A 12-byte ObjectId gives 24 hex digits.
        return bytesToHex(buffer, off, offset[2]);
    }

    public static final String booleanToString(final byte[] buffer,  final int[] offset) {
        // Any nonzero byte counts as true.
        return (0 == buffer[offset[1]]) ? NumberMapper.stringOf("false") : NumberMapper.stringOf("true");
    }

    public static final String int32ToString(final byte[] buffer, final int[] offset) {
        return NumberMapper.integerOf(readInt32(buffer, offset[1])).toString();
    }

    public static final String int64ToString(final byte[] buffer, final int[] offset) {
        return NumberMapper.longOf(readInt64(buffer, offset[1])).toString();
    }

    /*
     * BSON UTC date
     */
    public static final String dateToString(final byte[] buffer,  final int[] offset) {
        final long ms = readInt64(buffer, offset[1]);

        // Timestamp.toString formats the instant in the JVM's default time zone as yyyy-mm-dd
        // hh:mm:ss.f, so 0 ms under UTC gives "1970-01-01 00:00:00.0".
        final Timestamp ts = new Timestamp(ms);
        return ts.toString();
    }

    /*
     * BSON Object 
     */
    public static final String objectToString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final StringBuilder sb = new StringBuilder(offset[2]).append('{');
        int eltOffset = offset[1];
        // end is the position of the document's closing NUL byte, so an empty document of size 5
        // skips the loop and yields "{}".
        final int end = eltOffset + offset[2] - 1;
        final int[] elementOffset = new int[3];
        // Skip the document's own 4-byte length to reach the first element's type byte.
        eltOffset += 4;
        while (eltOffset < end) {
            // elementOffset is reused for every element: [0] marks its type byte and [1] its value
            // start, as elementToString expects.
            elementOffset[0] = eltOffset;
            final byte eltType = buffer[eltOffset++];
            final int keyStart = eltOffset;
            // Scans past the key's NUL terminator, leaving eltOffset on the value.
            while (0 != buffer[eltOffset++]) {}
            final int keyLen = eltOffset - keyStart - 1;
            try {
                // Keys are written unquoted, so a document with a = 1 and b = "x" gives
                // {a:1,b:"x"}.
                sb.append(decoder.decodeString(buffer, keyStart, keyLen)).append(':');
            } catch (BsonException e) {
                // A key that fails to decode makes the whole document render as null rather than
                // as partial text.
                logConversionError(connection, field, "MongoDBAccessorToString.nativeObjectToString",
                        getNativeType(buffer, offset), driverOpName, e.getMessage());
                return null;
            }
            elementOffset[1] = eltOffset;
            try {
                // Adding the value's size moves eltOffset to the next element's type byte or to
                // end.
                eltOffset += BsonReader.elementValueSize(eltType, buffer, elementOffset, eltOffset);
            } catch (final SqlException ae) {
                logConversionError(connection, field, "MongoDBAccessorToString.nativeObjectToString",
                        getNativeType(buffer, offset), driverOpName, ae.getMessage());
                return null;
            }
            sb.append(elementToString(buffer, elementOffset, decoder, connection, field, driverOpName));
            // A comma goes only between elements, never after the last one.
            if (eltOffset < end) sb.append(',');
        }
        return sb.append('}').toString();
    }

    /*
     * BSON Array 
     */
    public static final String arrayToString(final byte[] buffer, final int[] offset, final BsonDecoder decoder,
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        final StringBuilder sb = new StringBuilder(offset[2]).append('[');
        int eltOffset = offset[1];
        final int end = eltOffset + offset[2] - 1;
        final int[] elementOffset = new int[3];
        eltOffset += 4;
        while (eltOffset < end) {
            elementOffset[0] = eltOffset;
            final byte eltType = buffer[eltOffset++];
            // Array keys are the index strings; they are skipped unread, since only values are
            // shown, e.g. [1,"a"].
            while (0 != buffer[eltOffset++]) {}
            elementOffset[1] = eltOffset;
            try {
                eltOffset += BsonReader.elementValueSize(eltType, buffer, elementOffset, eltOffset);
            } catch (final SqlException ae) {
                logConversionError(connection, field, "MongoDBAccessorToString.nativeArrayToString",
                        getNativeType(buffer, offset), driverOpName, ae.getMessage());
                return null;
            }
            // Nested documents and arrays recurse through elementToString back into these walkers.
            sb.append(elementToString(buffer, elementOffset, decoder, connection, field, driverOpName));
            if (eltOffset < end) sb.append(',');
        }
        return sb.append(']').toString();
    }

    /*
     * scan an array/document element.
     */
    private static final String elementToString(final byte[] buffer, final int[] offset, final BsonDecoder decoder, 
            final MongoDbSession connection, final MongoField field, final String driverOpName) {
        // Unlike getValue, BSON null and failures give the text "null", strings are quoted, and no
        // field-length truncation or padding applies.
        String result = null;
        switch (buffer[offset[0]]) {
            case -1: // min key
                result = getMinKey();
                break;
            case 10: // null
                result = "null";
                break;
            case 1: // double
                result = doubleToString(buffer, offset);
                break;
            case 16: // int32
                result = int32ToString(buffer, offset);
                break;
            case 18: // int64
                result = int64ToString(buffer, offset);
                break;
            case 8: // boolean
                result = booleanToString(buffer, offset);
                break;
            case 17: // timestamp
                result = timestampToHex(buffer, offset, connection, field, driverOpName);
                break;
            case 7: // object id
                result = objectIdToHex(buffer, offset);
                break;
            case 2: // string
                final String s = copyString(buffer, offset, decoder, connection, field, driverOpName);
                // A string that cannot be decoded shows as an unquoted null.
                return (null == s) ? "null" : '"' + s + '"';
            case 9: // date
                result = dateToString(buffer, offset);
                break;
            case 3: // object
                result = objectToString(buffer, offset, decoder, connection, field, driverOpName);
                break;
            case 4: // array
                result = arrayToString(buffer, offset, decoder, connection, field, driverOpName);
                break;
            case 19: // decimal128
                result = Decimal128Codec.readDecimal(buffer, offset).toPlainString();
                break;
            case 5: // binary
                result = binaryToString(buffer, offset, connection, field, driverOpName);
                break;
            case 127: // max key
                result = getMaxKey();
                break;
            default:
                logConversionError(connection, field, "MongoDBAccessorToString.getStringForBSONType",
                        getNativeType(buffer, offset), driverOpName, "Unexpected BSON Type");
                break;
        }

        // Unsupported types and nested values that failed to render show as the literal null, so
        // the enclosing text still has a value in that slot.
        if (null == result) {
            result = "null";
        }

        return result;
    }
    
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private static final String NULL_STRING = "null";
    
    public static final String bytesToHex(final byte buffer[], int off, int len) {
        // Empty input gives an empty string without allocating.
        if (0 == len) return "";
        final char hex[] = new char[len<<1];
        int i = 0;
        while (0 < len--) {
            final byte b = buffer[off++];
            // The byte is sign-extended to int, but masking first keeps each index in 0..15: 0xAB
            // gives 0xA0 >> 4 = 10 ('A') and 0x0B = 11 ('B').
            hex[i++] = HEX_DIGITS.charAt((b & 0xf0) >> 4);
            hex[i++] = HEX_DIGITS.charAt(b & 0xf);
        }
        return new String(hex);
    }
    
    /**
     * len is the number of spaces to add, not the target width; zero or a negative count returns s
     * unchanged.
     */
    static String padRight(final String s, final int len) {
        if (len > 0) {
            final StringBuilder sb = new StringBuilder(len);
            for (int i = len; i>0; --i) sb.append(' ');
            return s.concat(sb.toString());
        }
        return s;
    }

}
