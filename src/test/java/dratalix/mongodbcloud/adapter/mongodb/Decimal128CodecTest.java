/*
 * Checks Decimal128Codec in both directions: its constructor encodes a BigDecimal into high and
 * low 64-bit halves, and readDecimal decodes 16 bytes back. Known pairs are checked both ways.
 * Further cases cover rounding to 34 digits and the rejection of NaN, infinity and an exponent too
 * large to encode. Finally, 500 seeded random values are compared with the Decimal128 class of the
 * test server.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Decimal128Codec against known BSON Decimal128 encodings (high, low) and against the
 * Decimal128 class of the test server.
 */
class Decimal128CodecTest {

    /**
     * Lays the value out as BSON stores it: the low half in bytes 0 to 7 and the high half in
     * bytes 8 to 15, each least significant byte first.
     */
    private static byte[] bytes(long high, long low) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (low >>> (8 * i));
            b[8 + i] = (byte) (high >>> (8 * i));
        }
        return b;
    }

    private static BigDecimal read(long high, long low) {
        // The offsets follow the {type, value, size} layout, with the value starting at 0 and
        // spanning 16 bytes.
        return Decimal128Codec.readDecimal(bytes(high, low), new int[] {0, 0, 16});
    }

    private static void assertEncoding(String value, long high, long low) {
        Decimal128Codec codec = new Decimal128Codec(new BigDecimal(value));
        assertEquals(Long.toHexString(high), Long.toHexString(codec.getHigh()), value + " high");
        assertEquals(Long.toHexString(low), Long.toHexString(codec.getLow()), value + " low");
        // compareTo ignores scale, so any scale that reads back passes here; the check on 1.0
        // below uses equals, where scale counts.
        assertEquals(0, new BigDecimal(value).compareTo(read(high, low)), value + " read");
    }

    @Test
    void knownEncodings() {
        assertEncoding("0", 0x3040000000000000L, 0L);
        assertEncoding("1", 0x3040000000000000L, 1L);
        // The encoding of -1 differs from that of 1 only in the top bit of the high half.
        assertEncoding("-1", 0xB040000000000000L, 1L);
        assertEncoding("0.1", 0x303E000000000000L, 1L);
        assertEncoding("-1.5", 0xB03E000000000000L, 15L);
        assertEncoding("12345678901234567890", 0x3040000000000000L, 0xAB54A98CEB1F0AD2L);
        assertEncoding("9.999999999999999999999999999999999E+6144", 0x5FFFED09BEAD87C0L, 0x378D8E63FFFFFFFFL);
        // The exponent 6144 is above the maximum 6111: the coefficient takes 33 zeros.
        assertEncoding("1E+6144", 0x5FFE314DC6448D93L, 0x38C15B0A00000000L);
        // The coefficient 10 at the exponent used for 0.1 reads back as 1.0 with scale 1, not as
        // 1.
        assertEquals(new BigDecimal("1.0"), read(0x303E000000000000L, 10L));
    }

    @Test
    void roundsToThirtyFourDigitsAndRejectsSpecials() {
        // Forty significant digits are cut to 34, so ...901234 followed by 56789 becomes
        // ...901235.
        BigDecimal rounded = read(new Decimal128Codec(new BigDecimal("1.23456789012345678901234567890123456789")).getHigh(),
                new Decimal128Codec(new BigDecimal("1.23456789012345678901234567890123456789")).getLow());
        assertEquals(new BigDecimal("1.234567890123456789012345678901235"), rounded);
        assertThrows(NumberFormatException.class, () -> read(0x7C00000000000000L, 0L)); // NaN
        assertThrows(NumberFormatException.class, () -> read(0xF800000000000000L, 0L)); // -Infinity
        // A full 34-digit coefficient at exponent 6112 cannot be encoded and throws.
        assertThrows(NumberFormatException.class, () -> new Decimal128Codec(new BigDecimal("1234567890123456789012345678901234E+6112")));
    }

    @Test
    void agreesWithServerImplementation() {
        // The fixed seed repeats the same 500 cases on every run. Unscaled values of 1 to 110 bits
        // and scales from -40 to 39 are rounded to DECIMAL128 first, so both encoders see at most
        // 34 digits.
        Random random = new Random(128);
        for (int i = 0; i < 500; i++) {
            BigDecimal value = new BigDecimal(new java.math.BigInteger(1 + random.nextInt(110), random),
                    random.nextInt(80) - 40);
            if (random.nextBoolean())
                value = value.negate();
            value = value.round(java.math.MathContext.DECIMAL128);
            de.bwaldvogel.mongo.bson.Decimal128 reference = new de.bwaldvogel.mongo.bson.Decimal128(value);
            Decimal128Codec codec = new Decimal128Codec(value);
            assertEquals(reference.getHigh(), codec.getHigh(), value.toString());
            assertEquals(reference.getLow(), codec.getLow(), value.toString());
            // equals rather than compareTo also requires that decoding keeps the scale.
            assertEquals(value, read(reference.getHigh(), reference.getLow()));
        }
    }
}
