/*
 * Represents a named BSON decimal128 element built from a BigDecimal; its size counts a fixed 16
 * value bytes plus header and name, and the value is converted only when it is written.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.math.BigDecimal;
import dratalix.mongodbcloud.adapter.mongodb.Decimal128Codec;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class Decimal128Element extends BsonElement
{
	static 	String 		revision = "$Revision: #1 $";
	BigDecimal	value;

	static public final int HEADER_SIZE = 2;		// 1 byte type + 1 byte for name's zero terminator

	public Decimal128Element(String name,BigDecimal value)
	{
		super(name);
		super.type = BsonType.typeDecimal128;
		this.value = value;
	}

    protected int computeSize()
    {
	    try { nameBytes = name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		cachedSize = HEADER_SIZE + nameBytes.length + 16; 
    	
    	return(cachedSize);
    }

    public void writeValue( OutputBuffer out )
    {
    	// A new codec is built on every write, and the low long goes out before the high long,
    	// giving the 16 bytes counted in computeSize.
    	Decimal128Codec codec = new Decimal128Codec(value);
    	  
    	out.writeLong( codec.getLow() );
    	out.writeLong( codec.getHigh() );
    }    
}
