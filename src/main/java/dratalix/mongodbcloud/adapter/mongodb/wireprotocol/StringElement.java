/*
 * Represents a named BSON string element; computeSize caches UTF-8 bytes of both name and value,
 * and writeValue emits a length that counts the terminator, then the value bytes and a zero byte.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class StringElement extends BsonElement
{
	static 	String 	revision = "$Revision: #1 $";
	String	stringValue;
	byte[]	valueBytes;

	static public final int HEADER_SIZE = 7;		// type + 1 byte for name + name length + 4 byte size + null term

	public StringElement(String name, String stringValue)
	{
		super(name);
		super.type = BsonType.typeString;
		this.stringValue = stringValue;
	}
	
    protected int computeSize()
    {
	    try 
	    { 
	    	nameBytes = super.name.getBytes("UTF-8"); 
	    	valueBytes = stringValue.getBytes("UTF-8"); 
    	}
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		cachedSize = HEADER_SIZE + nameBytes.length + valueBytes.length; 
    	
    	return(cachedSize);
    }

    public void writeValue(OutputBuffer out)
    {
        // valueBytes is filled only by computeSize, so it must run before the value is written.
        if (0 > cachedSize) { computeSize(); }

        // For the value "hi" this writes 3, the two bytes and a zero; with the name "s",
        // computeSize gives 7 + 1 + 2 = 10.
        out.writeInt( valueBytes.length + 1 );
        out.writeBytes( valueBytes, valueBytes.length );
        out.writeByte((byte)0 );
    }
}
