package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

/**
 * OP_KILL_CURSORS (2007): closes server cursors. The server sends no reply.
 */
public class KillCursorsMessage extends WireMessage
{
	static 	String 		revision = "$Revision: #1 $";
    private long[]      cursorIds;

    public KillCursorsMessage( long[] cursorIds )
    {
        super.opCode = BsonType.opKillCursors;
        this.cursorIds = cursorIds;
    }

    final int computeLength()
    {
    	// ZERO and the cursor count, then 8 bytes per cursor id.
    	super.cachedLength = 4 + 4 + 8 * cursorIds.length;
    	return super.cachedLength;
    }

    public void writeTo( OutputBuffer out )
    {
        out.writeInt( super.opCode );
        out.writeInt( BsonType.zeroValue );
        // The count must equal the number of ids that follow. An empty array writes a count of 0
        // and no ids.
        out.writeInt( cursorIds.length );
        for (long id : cursorIds) { out.writeLong( id ); }
    }
}
