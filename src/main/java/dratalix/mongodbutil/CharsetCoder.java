package dratalix.mongodbutil;

/**
 * Base of the char to byte encoders. Each encode call leaves its counts in charsConsumed and
 * bytesProduced; an encoder may hold part of a code back for the next call, which isPending
 * reports and reset drops.
 */
public abstract class CharsetCoder {
static String revision = "$Revision: #1 $";
/**
 * The chars that the last encode call took from its source.
 */
public int charsConsumed;
/**
 * The bytes that the last encode call wrote; encode also returns this count.
 */
public int bytesProduced;
/**
 * Encodes up to srclen chars from src[srcoff] into at most destlen bytes at dest[destoff];
 * trailing marks the last call for the text, after which nothing may stay held back.
 */
public abstract int encode (char[] src, int srcoff, int srclen, byte[] dest, int destoff, int destlen, boolean trailing) throws BsonException;
/**
 * True while chars from earlier calls are held back and not yet written.
 */
public abstract boolean isPending ();
/**
 * Drops any held-back chars and starts a new text.
 */
public abstract void reset ();
}
