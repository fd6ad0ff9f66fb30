/*
 * Wraps two JCE ciphers built from the same algorithm, key and IV, one per direction, and offers
 * whole-array, offset/length, shared-buffer and stream forms of each. Every form ends with
 * doFinal, which returns its cipher to its initialized state, so each call is an independent
 * message under the same key and IV. Failures are rethrown as BsonException: code 1040 for
 * construction, 1041 for encryption, 1042 for decryption, with only the JCE exception's class name
 * as the message.
 */
package dratalix.mongodbutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class BidirectionalCipher implements UtilCipher {
/**
 * Define the source file revision.
 */
static String footprint = "$Revision: #2 $";
/**
 * The encryption Cipher.
 */
private Cipher encryptCipher;
/**
 * The decryption Cipher.
 */
private Cipher decryptCipher;
/**
 * A buffer to prevent requests for buffer allocations.
 */
private byte[] buffer;
/**
 * The input stream buffer.
 */
private byte[] bin;
/**
 * The output stream buffer.
 */
private byte[] bout;
/**
 * The size of the internal buffer.
 */
private final static int bufferSize = 1024;
/**
 * Size of the lazily created bin and bout arrays; it also caps how many bytes each stream read
 * requests.
 */
private final static int streamBufferSize = 4096;
/**
 * A constructor to create the instance.
 * @param algorithm - the cipher algorithm.
 * @param key - the encryption key.
 * @param iv - the initialization vector.
 * @exception BsonException - for errors.
 */
public BidirectionalCipher (String algorithm, SecretKey key, IvParameterSpec iv) throws BsonException {
// Separate Cipher objects keep encryption and decryption state apart, and the shared key and IV
// let decryptCipher reverse encryptCipher's output.
try {
encryptCipher = Cipher.getInstance(algorithm);
encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
decryptCipher = Cipher.getInstance(algorithm);
decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
} catch (NoSuchPaddingException e) {
throw new BsonException(1040, "NoSuchPaddingException");
} catch (InvalidKeyException e) {
throw new BsonException(1040, "InvalidKeyException");
} catch (NoSuchAlgorithmException e) {
throw new BsonException(1040, "NoSuchAlgorithmException");
} catch (InvalidAlgorithmParameterException e) {
throw new BsonException(1040, "InvalidAlgorithmParameterException");
}
// Created only after both ciphers initialize, so a failed constructor throws before allocating;
// setBuffer can replace it later.
buffer = new byte[bufferSize];
}
@Override
public byte[] encrypt (byte[] in) throws BsonException {
try {
return encryptCipher.doFinal(in);
} catch (IllegalBlockSizeException e) {
throw new BsonException(1041, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1041, "BadPaddingException");
}
}
@Override
public byte[] encryptWithLength (byte[] in, int offset, int length, int[] resultLength) throws BsonException {
// Encrypts the length bytes of in from offset; the output is sized from length.
byte[] bout = new byte[encryptCipher.getOutputSize(length)];
int r;
try {
r = encryptCipher.doFinal(in, offset, length, bout);
} catch (ShortBufferException e) {
throw new BsonException(1041, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1041, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1041, "BadPaddingException");
}
// Callers must read the byte count from resultLength[0], which can be smaller than the array that
// getOutputSize sized.
resultLength[0] = r;
return bout;
}
@Override
public byte[] encryptToBuffer (byte[] in, int offset, int length, int[] resultLength) throws BsonException {
byte[] bout;
// If the predicted output fits, the shared buffer is reused without allocating: with the default
// 1024-byte buffer an output size of 1024 is written in place, while 1025 gets a new array. The
// returned array is overwritten by the next ToBuffer call in either direction.
int outlen = encryptCipher.getOutputSize(length);
if (outlen <= buffer.length) {
bout = buffer;
} else {
bout = new byte[outlen];
}
int r;
try {
r = encryptCipher.doFinal(in, offset, length, bout);
} catch (ShortBufferException e) {
throw new BsonException(1041, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1041, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1041, "BadPaddingException");
}
resultLength[0] = r;
return bout;
}
@Override
public byte[] decrypt (byte[] in) throws BsonException {
try {
return decryptCipher.doFinal(in);
} catch (IllegalBlockSizeException e) {
throw new BsonException(1042, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1042, "BadPaddingException");
}
}
@Override
public byte[] decryptWithLength (byte[] in, int offset, int length, int[] resultLength) throws BsonException {
byte[] bout = new byte[decryptCipher.getOutputSize(length)];
int r;
try {
r = decryptCipher.doFinal(in, offset, length, bout);
} catch (ShortBufferException e) {
throw new BsonException(1042, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1042, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1042, "BadPaddingException");
}
resultLength[0] = r;
return bout;
}
@Override
public byte[] decryptToBuffer (byte[] in, int offset, int length, int[] resultLength) throws BsonException {
byte[] bout;
// Uses the same shared buffer as encryptToBuffer, so a following encryptToBuffer call also
// overwrites a result returned here.
int outlen = decryptCipher.getOutputSize(length);
if (outlen <= buffer.length) {
bout = buffer;
} else {
bout = new byte[outlen];
}
int r;
try {
r = decryptCipher.doFinal(in, offset, length, bout);
} catch (ShortBufferException e) {
throw new BsonException(1042, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1042, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1042, "BadPaddingException");
}
resultLength[0] = r;
return bout;
}
@Override
public int encryptStream (InputStream in, int length, OutputStream out) throws BsonException {
// Created on first use and kept; both stream methods read into the same bin and write into the
// same bout.
if (bin == null) {bin = new byte[streamBufferSize];}
if (bout == null) {bout = new byte[streamBufferSize];}
try {
int total = 0;
int r, u;
// Reads until length bytes are consumed or the stream ends.
while (length > 0) {
// Each read requests at most 4096 bytes and never more than remain; for a length of 10000 the
// requests are 4096, 4096 and 1808.
r = in.read(bin, 0, Math.min(length, bin.length));
// If the stream ends early, reading stops but doFinal still runs, so the shorter input is finished
// as a whole message.
if (r < 0) {break;}
// update may hold back a partial block and return 0; those bytes come out in a later update or in
// doFinal.
u = encryptCipher.update(bin, 0, r, bout);
if (u > 0) {
out.write(bout, 0, u);
total += u;
}
length -= r;
}
// doFinal writes the held-back bytes and any padding into bout from index 0, which is free because
// earlier output was already written. The returned total counts output bytes, so it can differ
// from the input length.
u = encryptCipher.doFinal(bout, 0);
if (u > 0) {
out.write(bout, 0, u);
total += u;
}
return total;
} catch (ShortBufferException e) {
throw new BsonException(1041, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1041, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1041, "BadPaddingException");
} catch (IOException e) {
throw new BsonException(1041, "IOException");
}
}
@Override
public int decryptStream (InputStream in, int length, OutputStream out) throws BsonException {
if (bin == null) {bin = new byte[streamBufferSize];}
if (bout == null) {bout = new byte[streamBufferSize];}
try {
int total = 0;
int r, u;
// Same loop as encryptStream; a corrupt or truncated ciphertext usually fails at the closing
// doFinal.
while (length > 0) {
r = in.read(bin, 0, Math.min(length, bin.length));
if (r < 0) {break;}
u = decryptCipher.update(bin, 0, r, bout);
if (u > 0) {
out.write(bout, 0, u);
total += u;
}
length -= r;
}
u = decryptCipher.doFinal(bout, 0);
if (u > 0) {
out.write(bout, 0, u);
total += u;
}
return total;
} catch (ShortBufferException e) {
throw new BsonException(1042, "ShortBufferException");
} catch (IllegalBlockSizeException e) {
throw new BsonException(1042, "IllegalBlockSizeException");
} catch (BadPaddingException e) {
throw new BsonException(1042, "BadPaddingException");
} catch (IOException e) {
throw new BsonException(1042, "IOException");
}
}
@Override
public void setBuffer (byte[] buf) {
this.buffer = buf;
}
public static MessageDigest getMessageDigest (String algorithm) throws NoSuchAlgorithmException {
return MessageDigest.getInstance(algorithm);
}
public static Cipher getCipher (String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
return Cipher.getInstance(algorithm);
}
}
