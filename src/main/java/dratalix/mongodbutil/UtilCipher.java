package dratalix.mongodbutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A symmetric cipher that encrypts and decrypts whole arrays, array ranges and streams; the
 * WithLength and ToBuffer forms report the result's length in resultLength[0].
 */
public interface UtilCipher {
/**
 * The whole-array forms take no offset, length or resultLength. The range forms below act on
 * in[offset] to in[offset + length - 1].
 */
byte[] encrypt (byte[] in) throws BsonException;
byte[] encryptWithLength (byte[] in, int offset, int length, int[] resultLength) throws BsonException;
/**
 * The returned array may be the one given to setBuffer and longer than the result, so read the
 * length from resultLength[0] only.
 */
byte[] encryptToBuffer (byte[] in, int offset, int length, int[] resultLength) throws BsonException;
byte[] decrypt (byte[] in) throws BsonException;
byte[] decryptWithLength (byte[] in, int offset, int length, int[] resultLength) throws BsonException;
byte[] decryptToBuffer (byte[] in, int offset, int length, int[] resultLength) throws BsonException;
/**
 * Encrypts length bytes of in to out and returns the count of bytes written.
 */
int encryptStream (InputStream in, int length, OutputStream out) throws BsonException;
/**
 * Decrypts length bytes of in to out and returns the count of bytes written.
 */
int decryptStream (InputStream in, int length, OutputStream out) throws BsonException;
/**
 * Sets the array that the ToBuffer forms return when their result fits in it.
 */
void setBuffer (byte[] buf);
}
