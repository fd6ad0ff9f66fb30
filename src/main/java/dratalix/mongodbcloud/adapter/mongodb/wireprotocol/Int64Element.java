/*
 * Represents a named BSON 64-bit integer element; computeSize caches the UTF-8 name bytes and a
 * size counting 8 value bytes, and writeValue writes only the long.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class Int64Element extends BsonElement
{
	static 	String revision = "$Revision: #1 $";
	long	value;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public Int64Element(String name, long value )
	{
		super(name);
		super.type = BsonType.typeBigInt;
		this.value = value;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		// For a name "id" the size is 2 + 2 + 8 = 12 bytes.
		cachedSize = HEADER_SIZE + nameBytes.length + 8; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
    	out.writeLong(value);
    }    
}
