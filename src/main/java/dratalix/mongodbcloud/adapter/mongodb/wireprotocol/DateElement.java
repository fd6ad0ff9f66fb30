/*
 * Represents a named BSON date element carrying a long; computeSize caches the UTF-8 name bytes
 * and a total size, and writeValue emits only the 8-byte value.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class DateElement extends BsonElement
{
	static 	String revision = "$Revision: #1 $";
	long	value;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public DateElement(String name, long value )
	{
		super(name);
		super.type = BsonType.typeDate;
		this.value = value;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		// For a name "ts" the size is 2 + 2 + 8 = 12 bytes.
		cachedSize = HEADER_SIZE + nameBytes.length + 8; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
    	out.writeLong(value);
    }    
}
