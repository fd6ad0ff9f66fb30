package dratalix.mongodbutil;

import java.nio.charset.StandardCharsets;

/**
 * The decoder session of a connection to MongoDB, whose strings are UTF-8. Until the server
 * reports its own, the wire version is 0, the protocol of OP_QUERY and OP_REPLY.
 */
public class DefaultSession extends BsonDecoder {
static String revision = "$Revision: #1 $";
/**
 * Handed to callers that decode strings in pieces.
 */
private final CharDecoder charDecoder = new CharDecoder(StandardCharsets.UTF_8);
/**
 * Decodes whole strings, so that decode never disturbs a text that charDecoder holds.
 */
private final CharDecoder wholeDecoder = new CharDecoder(StandardCharsets.UTF_8);
@Override
public String decode (byte[] buffer, int offset, int length) throws BsonException {
// UTF-8 never yields more chars than bytes, so length chars are always enough.
char[] chars = new char[length];
// Clears any state left by an earlier call that failed part way.
wholeDecoder.reset();
int count = wholeDecoder.decode(buffer, offset, length, chars, 0, length, true);
return new String(chars, 0, count);
}
@Override
public CharDecoder getCharDecoder () {return charDecoder;}
@Override
public int getWireVersion () {return 0;}
}
