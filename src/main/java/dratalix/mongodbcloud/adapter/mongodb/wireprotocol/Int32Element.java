/*
 * Represents a named BSON 32-bit integer element; computeSize caches the UTF-8 name bytes and a
 * size counting 4 value bytes, and writeValue writes only the int.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class Int32Element extends BsonElement
{
	static 	String 	revision = "$Revision: #1 $";
	int		value;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public Int32Element(String name,int value)
	{
		super(name);
		super.type = BsonType.typeInteger;
		this.value = value;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		// For a name "n" the size is 2 + 1 + 4 = 7 bytes.
		cachedSize = HEADER_SIZE + nameBytes.length + 4; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
    	out.writeInt(value);
    }    
}
