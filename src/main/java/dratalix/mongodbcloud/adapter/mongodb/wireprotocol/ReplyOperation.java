/*
 * Reads an OP_REPLY header from the input buffer and keeps the cursor id and the returned-document
 * count for the caller, which reads the documents that follow. readReply also turns a
 * query-failure reply into an exception; readHeader only parses the header. The class is never
 * written, so its length is 0 and writeTo does nothing.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.ExceptionFactory;
import dratalix.mongodbcloud.adapter.mongodb.network.InputBuffer;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbutil.BsonException;

public class ReplyOperation extends WireMessage
{
    static String revision = "$Revision: #1 $";

    public static final int CURSOR_NOT_FOUND = 1;

    public static final int QUERY_FAILURE = 2;

    public static final int SHARD_CONFIG_STALE = 4;

    public static final int AWAIT_CAPABLE = 8;

    /**
     * These are the raw flags from the last header read; readReply tests only QUERY_FAILURE among
     * them.
     */
    private int responseFlags;

    private long cursorId;

    private int numberReturned;

    InputBuffer inputStream;

    private ExceptionFactory exceptionFactory;

    private static final byte[] ERROR_KEY = new byte[]
            { (byte) '$', (byte) 'e', (byte) 'r', (byte) 'r' };

    private static final byte[] CODE_KEY = new byte[] { (byte) 'c',
            (byte) 'o', (byte) 'd', (byte) 'e' };

    public ReplyOperation(InputBuffer inputStream,
            ExceptionFactory factory) throws AdapterException
    {
        this.exceptionFactory = factory;
        this.inputStream = inputStream;
    }

    public long getCursorId()
    {
        return this.cursorId;
    }

    /**
     * The 4 bytes skipped are the startingFrom field; numberReturned is returned. On
     * QUERY_FAILURE the error document is read and an exception is always thrown.
     */
    public int readReply() throws AdapterException
    {
        // The fields are read in wire order: flags, cursor id, starting position, document count.
        responseFlags = inputStream.readInt();
        cursorId = inputStream.readLong();
        inputStream.skip(4);

        numberReturned = inputStream.readInt();

        // On failure the body holds one error document, which is read whole so its fields can be
        // searched.
        if (0 != (responseFlags & QUERY_FAILURE))
        {
            BsonReader reader = new BsonReader();
            inputStream.readInto(reader);
            // findInBuffer returns null when the key is absent; otherwise pos[1] marks the value's
            // offset and pos[2] is used for its length.
            int[] pos = reader.findInBuffer(ERROR_KEY);
            if (null != pos)
            {
                String errorMsg = null;
                try
                {
                    byte[] buf = reader.getBuffer();
                    // The string value starts after its 4-byte length prefix, so decoding begins
                    // at pos[1] + 4.
                    int msgLength = BsonReader.readInt32(buf, pos[1]);
                    errorMsg = inputStream.connection.driver.decodeString(buf, pos[1]+4, pos[2]-5);
                    // A reply without a code reports code 0.
                    pos = reader.findInBuffer(CODE_KEY);
                    // msgLength is reused to carry the numeric code passed to the exception
                    // factory.
                    msgLength = null == pos ? 0 : BsonReader.readInt32(reader.getBuffer(), pos[1]);
                    throw exceptionFactory.createException(
                            "Request FAILED with error: " + errorMsg + ".", msgLength);
                }
                catch (BsonException ex)
                {
                    // falls through to the generic error below
                }
            }
            // Reached when no error key is found or when BSON parsing fails, so a failed reply
            // always ends in an exception.
            throw new AdapterException(null,
                                        "BSONReplyOperation.parseReply : Error processing server error",
                                        "HY000", -1);
        }
        return numberReturned;
    }

    /**
     * Parses the same header as readReply but skips the QUERY_FAILURE check, so the caller must
     * inspect the reply body itself.
     */
    public int readHeader() throws AdapterException
    {
        responseFlags = inputStream.readInt();
        cursorId = inputStream.readLong();
        inputStream.skip(4);

        numberReturned = inputStream.readInt();
        return numberReturned;
    }

    @Override
    final int computeLength()
    {
        cachedLength = 0;
        return cachedLength;
    }

    @Override
    public void writeTo(OutputBuffer buffer)
    {
    }

}
