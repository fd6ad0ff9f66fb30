package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class GetMoreMessage extends WireMessage
{
	static 	String 		revision = "$Revision: #1 $";
    private int         numberToReturn;
    private long        cursorId;

	/**
	 * The fixed part after the opCode is a zero int, numberToReturn and cursorId, which add up to
	 * 4 + 4 + 8 = 16 bytes; computeLength leaves the opCode out, as WireMessage says.
	 */
	private static int FIXED_FIELDS_SIZE = 16;

    public GetMoreMessage( byte[] collectionNameBytes, long cursorId, int numberToReturn ) 
    {
        super.opCode = BsonType.opGetMore;
        this.numberToReturn = numberToReturn;
        this.collectionNameBytes = collectionNameBytes;
        this.cursorId = cursorId;
    }

    final int computeLength() 
    { 
    	// The plus one counts the zero byte that ends the collection name.
    	super.cachedLength = FIXED_FIELDS_SIZE + collectionNameBytes.length + 1; 
    	return super.cachedLength;
    }
    
    public void writeTo( OutputBuffer out )
    {
        out.writeInt( super.opCode );
        // A reserved zero field placed between the opCode and the collection name.
        out.writeInt( 0 );
        // The name is written raw, so it must not contain a zero byte.
        out.writeBytes( collectionNameBytes, collectionNameBytes.length );
        out.writeByte((byte)0 );
        // numberToReturn and then cursorId; this order and their 4 + 8 bytes match
        // FIXED_FIELDS_SIZE.
        out.writeInt( numberToReturn );
        out.writeLong( cursorId);
    }
}
