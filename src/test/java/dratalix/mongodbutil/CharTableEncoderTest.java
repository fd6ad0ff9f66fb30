package dratalix.mongodbutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CharTableEncoderTest {
    private static CharTableEncoder encoder() {
        int[] table = new int[256];
        table['a'] = 0x61;
        table['b'] = 0x62;
        // A table entry above 0xFF is written as two bytes, the high byte first (0x8E, then 0x9F).
        table[0xE9] = 0x8E9F; // two-byte code
        return new CharTableEncoder(table);
    }

    @Test
    void splitsATwoByteCodeAcrossCalls() throws BsonException {
        CharTableEncoder enc = encoder();
        byte[] dest = new byte[4];
        // Room for 'a' and the high byte only: the low byte is held back.
        assertEquals(2, enc.encode("a\u00e9b".toCharArray(), 0, 3, dest, 0, 2, false));
        // The two-byte character counts as consumed although its low byte has not been written
        // yet.
        assertEquals(2, enc.charsConsumed);
        assertTrue(enc.isPending());
        // The held byte goes out first, then 'b'.
        assertEquals(2, enc.encode("a\u00e9b".toCharArray(), 2, 1, dest, 2, 2, true));
        assertEquals(1, enc.charsConsumed);
        assertFalse(enc.isPending());
        assertArrayEquals(new byte[] {0x61, (byte) 0x8E, (byte) 0x9F, 0x62}, dest);
    }
}
