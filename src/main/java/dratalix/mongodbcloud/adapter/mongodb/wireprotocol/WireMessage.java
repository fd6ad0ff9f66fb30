package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Base of the legacy wire messages (OP_QUERY, OP_GET_MORE, OP_DELETE, OP_KILL_CURSORS ...). send
 * writes the first 12 header bytes (length, requestId, responseTo); writeTo writes the rest,
 * starting with the opcode. computeLength() counts what writeTo writes except the
 * opcode, so the framed length is HEADER_SIZE + computeLength().
 */
public abstract class WireMessage
{
    /**
     * The header is written in field order: startMessage takes the total length, then requestId
     * and responseTo follow, then writeTo starts at the opcode.
     */
    static String revision = "$Revision: #1 $";

    /**
     * The standard message header: length, requestId, responseTo and opCode, 4 bytes each.
     */
    public static final int HEADER_SIZE = 16;

    protected int opCode;

    protected int flags;

    /**
     * The full namespace "database.collection" the message is addressed to.
     */
    protected String collectionName;

    protected byte[] collectionNameBytes;

    protected int cachedLength = -1;

    /**
     * Returns the length of the message body after the opcode, and encodes what writeTo needs.
     */
    abstract int computeLength();

    /**
     * Writes the message from its opcode on; computeLength must have run first.
     */
    public abstract void writeTo(OutputBuffer out);

    /**
     * Returns the total length of the framed message, header included.
     */
    public int getMessageLength()
    {
        // HEADER_SIZE already counts the 4-byte opcode that writeTo writes, so computeLength
        // leaves it out; a body of 20 bytes after the opcode frames as 36.
        return HEADER_SIZE + computeLength();
    }

    /**
     * Frames the message under the request id, responding to nothing, and sends it.
     */
    public void send(OutputBuffer out, int requestId) throws SqlException
    {
        // computeLength runs here, before writeTo, which relies on what it encodes.
        out.startMessage(getMessageLength());
        out.writeInt(requestId);
        // A request answers no earlier message, so responseTo is 0.
        out.writeInt(0);
        writeTo(out);
        out.flush();
    }

    /**
     * Builds the element named after the field that carries the given SQL value, typed by the
     * field's BSON type.
     */
    protected BsonElement createBsonField(MongoDbSession connection, MongoField field, Object value)
    {
        return ElementFactory.create(connection, field.getName(), field.getValueType().getSqlType(), value, field);
    }
}
