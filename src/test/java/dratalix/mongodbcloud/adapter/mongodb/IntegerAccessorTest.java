/*
 * Builds single BSON elements as little-endian bytes and passes them to IntegerAccessor, and for
 * decimal128 also to LongAccessor, to see which int64, double, decimal128 and string values
 * convert. Each typed helper encodes one value and hands the bytes to the shared convert. convert
 * prefixes the type byte and the element name v, so every value starts at offset 3.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import dratalix.mongodbutil.DefaultSession;

/**
 * The conversions of BSON int64, double, decimal128 and string values into INTEGER (and of
 * decimal128 into BIGINT): values that do not fit or carry a fraction, and strings that are no
 * number, read as null.
 */
class IntegerAccessorTest {

    /** An element "v" of the given type and value bytes; offsets {type, value, size}. */
    private static Integer convert(int type, byte[] value) {
        return (Integer) convert(IntegerAccessor.instance, type, value);
    }

    private static Object convert(MongoDbAccessor accessor, int type, byte[] value) {
        // Three bytes come before the value: the type code, the name character v and its
        // terminating zero; the offsets therefore point at type 0, value 3 and the value length.
        ByteBuffer b = ByteBuffer.allocate(3 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).put((byte) 'v').put((byte) 0).put(value);
        return accessor.getValue(b.array(), new int[] {0, 3, value.length}, new DefaultSession(),
                null, null, "row");
    }

    private static Integer int64(long v) {
        // Type 18 is int64, written as eight bytes least significant first.
        return convert(18, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
    }

    private static Integer dbl(double v) {
        // Type 1 is a double, in the same eight-byte order.
        return convert(1, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array());
    }

    private static Integer dec(String v) {
        return (Integer) dec(IntegerAccessor.instance, v);
    }

    private static Object dec(MongoDbAccessor accessor, String v) {
        Decimal128Codec d = new Decimal128Codec(new BigDecimal(v));
        // Type 19 is decimal128, written as the low half followed by the high half.
        return convert(accessor, 19, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(d.getLow()).putLong(d.getHigh()).array());
    }

    private static Integer str(String s) {
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        // Type 2 is a string: a length that counts the trailing zero, then the UTF-8 bytes, then
        // the zero.
        return convert(2, ByteBuffer.allocate(5 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(text.length + 1).put(text).put((byte) 0).array());
    }

    @Test
    void int64() {
        assertEquals(Integer.valueOf(-7), int64(-7L));
        assertEquals(Integer.valueOf(Integer.MIN_VALUE), int64(Integer.MIN_VALUE));
        // One past Integer.MAX_VALUE and Long.MIN_VALUE lie outside int range, so they read as
        // null.
        assertNull(int64(Integer.MAX_VALUE + 1L));
        assertNull(int64(Long.MIN_VALUE));
    }

    @Test
    void doubles() {
        assertEquals(Integer.valueOf(3), dbl(3.0));
        assertEquals(Integer.valueOf(-2147483648), dbl(-2147483648.0));
        // A fraction, a value of 2^31 and NaN give null, while -2^31 is the lowest int and
        // converts.
        assertNull(dbl(3.5));
        assertNull(dbl(2147483648.0));
        assertNull(dbl(Double.NaN));
    }

    @Test
    void decimals() {
        // -42.00 has a zero fraction and converts. 4294967297 is 2^32+1, too big for INTEGER but
        // fine for BIGINT, while 18446744073709551617 is beyond long.
        assertEquals(Integer.valueOf(-42), dec("-42.00"));
        assertNull(dec("3.5"));
        assertNull(dec("4294967297"));
        // BIGINT takes decimal128 by the same rule.
        assertEquals(Long.valueOf(4294967297L), dec(LongAccessor.instance, "4294967297.0"));
        assertNull(dec(LongAccessor.instance, "3.5"));
        assertNull(dec(LongAccessor.instance, "18446744073709551617"));
    }

    @Test
    void strings() {
        assertEquals(Integer.valueOf(42), str("42"));
        assertEquals(Integer.valueOf(-5), str("-5"));
        // Trailing non-digits and a number above int range both give null.
        assertNull(str("4x"));
        assertNull(str("3000000000"));
    }
}
