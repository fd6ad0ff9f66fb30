package dratalix.mongodbutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the bytes of one text that may arrive in pieces. The bytes of a character cut off at the
 * end of a piece are not consumed, so the caller offers them again with the next piece; on the
 * trailing piece they are an error, as is any malformed input.
 */
public class CharDecoder {
static String revision = "$Revision: #1 $";
private final CharsetDecoder decoder;
private int consumed;
public CharDecoder (Charset charset) {
// REPORT makes bad or unmappable bytes an error result instead of a replacement char.
decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
}
/**
 * Starts a new text.
 */
public void reset () {
decoder.reset();
consumed = 0;
}
/**
 * Decodes up to srclen bytes from src[srcoff] into at most destlen chars at dest[destoff] and
 * returns the count of chars; consumed() then gives the count of bytes used.
 */
public int decode (byte[] src, int srcoff, int srclen, char[] dest, int destoff, int destlen, boolean trailing) throws BsonException {
ByteBuffer in = ByteBuffer.wrap(src, srcoff, srclen);
CharBuffer out = CharBuffer.wrap(dest, destoff, destlen);
CoderResult result = decoder.decode(in, out, trailing);
// Only the trailing piece is flushed, and then reset readies the decoder for the next text. If
// dest fills first, the result is overflow and both are skipped.
if (trailing && result.isUnderflow()) {
result = decoder.flush(out);
decoder.reset();
}
if (result.isError()) {
throw BsonException.create("Invalid " + decoder.charset().name() + " byte sequence");
}
// The wrapped buffers start their positions at the offsets, so the offsets are subtracted.
consumed = in.position() - srcoff;
return out.position() - destoff;
}
/**
 * The count of bytes that the last decode call used.
 */
public int consumed () {return consumed;}
}
