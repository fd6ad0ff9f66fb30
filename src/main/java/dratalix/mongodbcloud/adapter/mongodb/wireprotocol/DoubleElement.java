/*
 * Represents a named BSON double element; computeSize caches the UTF-8 name bytes and a size of
 * header, name and 8 value bytes, and writeValue emits only the double.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class DoubleElement extends BsonElement
{
	static 	String 	revision = "$Revision: #1 $";
	double	value;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public DoubleElement(String name, double value )
	{
		super(name);
		super.type = BsonType.typeDouble;
		this.value = value;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		// For a name "x" the size is 2 + 1 + 8 = 11 bytes.
		cachedSize = HEADER_SIZE + nameBytes.length + 8; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
    	out.writeDouble(value);
    }    
}
