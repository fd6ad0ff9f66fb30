/*
 * Exercises BidirectionalCipher with AES in CBC mode and PKCS5 padding over 5000 patterned bytes.
 * It covers whole arrays, a range of an array through the length-reporting and buffer-returning
 * variants in both pairings, streams read for a set byte count, and a stream that ends before that
 * count.
 */
package dratalix.mongodbutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BidirectionalCipherTest {
    private final byte[] data = new byte[5000];
    {
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
    }

    private BidirectionalCipher cipher() throws BsonException {
        return new BidirectionalCipher("AES/CBC/PKCS5Padding", new SecretKeySpec(new byte[16], "AES"),
                new IvParameterSpec(new byte[16]));
    }

    @Test
    void encryptsAndDecryptsBytesBuffersAndStreams() throws Exception {
        BidirectionalCipher c = cipher();
        byte[] sealed = c.encrypt(data);
        // PKCS5 padding rounds up to whole 16-byte blocks: 5000 bytes are 312 blocks plus 8, so
        // the output is 313 blocks, 5008 bytes.
        assertEquals(5008, sealed.length);
        assertArrayEquals(data, c.decrypt(sealed));

        // A range of an array: bytes 100..399 only.
        int[] len = new int[1];
        byte[] part = c.encryptWithLength(data, 100, 300, len);
        // len is an out-parameter, set first to the ciphertext length and then to the plaintext
        // length; only the first len[0] bytes of a returned array are compared.
        byte[] plain = c.decryptToBuffer(part, 0, len[0], len);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 400), Arrays.copyOf(plain, len[0]));
        part = c.encryptToBuffer(data, 100, 300, len);
        plain = c.decryptWithLength(Arrays.copyOf(part, len[0]), 0, len[0], len);
        assertArrayEquals(Arrays.copyOfRange(data, 100, 400), Arrays.copyOf(plain, len[0]));

        // Streams: exactly length bytes are taken from the input.
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 4500 bytes are 281 blocks plus 4, so the output is 282 blocks, 4512 bytes; the 500 bytes
        // still in the input show nothing past the length was read.
        assertEquals(4512, c.encryptStream(in, 4500, out));
        assertEquals(500, in.available());
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        assertEquals(4500, c.decryptStream(new ByteArrayInputStream(out.toByteArray()), 4512, back));
        assertArrayEquals(Arrays.copyOf(data, 4500), back.toByteArray());
    }

    @Test
    void streamEndingEarlyEncryptsWhatItHolds() throws Exception {
        BidirectionalCipher c = cipher();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only 10 of the 20 requested bytes are available; they pad to one 16-byte block and
        // decrypt back to those 10.
        assertEquals(16, c.encryptStream(new ByteArrayInputStream(data, 0, 10), 20, out));
        assertArrayEquals(Arrays.copyOf(data, 10), c.decrypt(out.toByteArray()));
    }
}
