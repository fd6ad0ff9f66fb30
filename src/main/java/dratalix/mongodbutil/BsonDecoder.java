package dratalix.mongodbutil;

/**
 * Turns the string bytes of BSON documents into Java strings for one connection, and gives the
 * CharDecoder for strings that arrive in pieces and the wire version that the connection assumes.
 */
public abstract class BsonDecoder {
static String revision = "$Revision: #1 $";
/**
 * Decodes length bytes from buffer[offset]; bytes that are not valid text raise a BsonException.
 */
public abstract String decode (byte[] buffer, int offset, int length) throws BsonException;
/**
 * Passes straight to decode, so overriding decode also changes this method.
 */
public String decodeString (byte[] buffer, int offset, int length) throws BsonException {
return decode(buffer, offset, length);
}
public abstract CharDecoder getCharDecoder ();
/**
 * DefaultSession always gives 0.
 */
public abstract int getWireVersion ();
}
