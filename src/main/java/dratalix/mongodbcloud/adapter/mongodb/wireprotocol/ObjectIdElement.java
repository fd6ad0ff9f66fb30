/*
 * Represents a named BSON ObjectId element given as a hex string; computeSize counts a fixed 12
 * value bytes, and writeValue decodes the hex through decodeHex, which maps each character with
 * hexDigitValue, then writes those 12 bytes or 12 zero bytes if decoding fails or yields another
 * length.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class ObjectIdElement extends BsonElement
{
	static 	String 		revision = "$Revision: #3 $";
	String	hexValue;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public ObjectIdElement(String name,String hexValue)
	{
		super(name);
		super.type = BsonType.typeObjectId;
		this.hexValue = hexValue;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		cachedSize = HEADER_SIZE + nameBytes.length + 12; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
	    try 
	    { 
	    	// A 24-character hex string decodes to the 12 bytes needed; any other even length
	    	// decodes but is rejected by the length check below.
	    	byte[] b = decodeHex( hexValue, 0, hexValue.length() );
	    	
	    	if(b.length != 12) throw new java.io.IOException("fieldValue decoded to incorrect length. ");
	    	
	    	out.writeBytes(b, 12); 
        } 
	    catch (java.io.IOException pe) 
	    {
	    	System.out.println( "BSONFieldObjectId.writeValueToWire failed. Writing invalid id (all zeros), so delete will not happen. " + pe.toString() );
	    	out.writeBytes( new byte[12], 12 ); 
        }
    }
    
    public final static byte[] decodeHex(final CharSequence chars, int start, int length) throws java.io.IOException
    {
        // Odd lengths are refused up front, since each output byte needs two hex digits.
        if (length % 2 == 1) { throw new java.io.IOException(String.format("Hex-encoded data must be an even number of characters long, but %d is odd", length)); }

        byte[] result = new byte[length >> 1];
        for (int i = 0; length >= 2; i++, length -= 2) 
        {
            byte high = hexDigitValue(chars.charAt(start++));
            
            if(high == -1) { throw new java.io.IOException( "Invalid character 0x" + Integer.toHexString(chars.charAt(start - 1)) + " at position " + (start - 1));}
            
            byte low = hexDigitValue(chars.charAt(start++));
            
            if(low == -1) { throw new java.io.IOException("Invalid character 0x" + Integer.toHexString(chars.charAt(start - 1)) + " at position " + (start - 1)); }

            // Each pair puts the first digit in the top nibble; e.g. "a3" gives 10 << 4 | 3 =
            // 0xA3.
            result[i] = (byte) ((high << 4) | (0xff&low));
        }
        return result;
    }

    public static byte hexDigitValue(final char c)
    {
        if (c >= '0' && c <= '9') 
        {
            return (byte) (c - '0');
        } 
        else if (c >= 'a' && c <= 'f') 
        {
            return (byte) (c - 'a' + 10);
        } 
        else if (c >= 'A' && c <= 'F') 
        {
            return (byte) (c - 'A' + 10);
        }

        // Upper- and lower-case letters both map to 10 through 15; any other character returns -1,
        // which decodeHex turns into an IOException naming the character and its position.
        return -1; // c is not a hexDigit
    }    
}
