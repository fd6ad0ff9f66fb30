/*
 * Represents a named BSON null element, which carries no value bytes: its size is only the header
 * plus the UTF-8 name, and writeValue writes nothing.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class NullElement extends BsonElement
{
	static 	String 	revision = "$Revision: #1 $";
	byte	marker;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public NullElement(String name )
	{
		super(name);
		super.type = BsonType.typeNull;
	}
	
    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		// For a name "x" the size is 2 + 1 = 3 bytes.
		cachedSize = HEADER_SIZE + nameBytes.length; 
    	
    	return(cachedSize);
    }

    public void writeValue(OutputBuffer out) {}    
}
