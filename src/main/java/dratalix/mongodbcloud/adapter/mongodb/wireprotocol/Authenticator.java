package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.ExceptionFactory;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.adapter.mongodb.network.InputBuffer;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Base of the authentication mechanisms: authenticates the session's user on one database over
 * the session's connection, sending OP_QUERY commands on "db.$cmd" and reading their OP_REPLY
 * answers, and records the result on the session with recordDbAccess.
 */
public abstract class Authenticator
{
    static String revision = "$Revision: #1 $";

    protected MongoDbSession owner;

    protected SocketConnection connection;

    protected ExceptionFactory errorFactory;

    /** The id of the next request sent; a reply answers requestId - 1. */
    protected int requestId = 1;

    /** The number of documents in the last reply received. */
    protected int replyCount;

    protected Authenticator(MongoDbSession owner, SocketConnection connection)
    {
        this.owner = owner;
        this.connection = connection;
        this.errorFactory = owner.getErrors();
    }

    /**
     * The mechanism for the session: GSSAPI when the authentication mechanism option is
     * "kerberos", MONGODB-CR or SCRAM-SHA-1 when the option names one of them, and otherwise the
     * server's default, SCRAM-SHA-1 from version 3.0 on and MONGODB-CR before.
     */
    public static Authenticator create(MongoDbSession session, SocketConnection connection)
    {
        String mechanism = session.getOptions().getAuthMechanism();
        // "GSSAPI" also selects the Kerberos mechanism, alongside "kerberos".
        if ("kerberos".equalsIgnoreCase(mechanism) || "GSSAPI".equalsIgnoreCase(mechanism))
        {
            return new GssapiAuthCommand(session, connection);
        }
        if ("MONGODB-CR".equalsIgnoreCase(mechanism))
        {
            return new MongoCrAuthCommand(session, connection);
        }
        // 30000 is version 3.0.0. A version of 0, as when none was loaded, falls through to
        // MONGODB-CR unless SCRAM-SHA-1 is named.
        if ("SCRAM-SHA-1".equalsIgnoreCase(mechanism)
                || session.getServerStatus().getVersionNumber() >= 30000L)
        {
            return new ScramSha1AuthCommand(session, connection);
        }
        return new MongoCrAuthCommand(session, connection);
    }

    /**
     * Authenticates the user on the database and records the access found. A failure throws only
     * when throwOnError is set and the user cannot read the database either.
     */
    public abstract void authenticate(String databaseName, boolean throwOnError) throws SqlException;

    /**
     * Sends the message after its length, the request id and a response-to of 0; the message
     * writes the rest from its opcode on.
     */
    protected void sendMessage(QueryOperation message) throws SqlException
    {
        // The message goes out with the current id, and the counter then moves on.
        message.send(connection.getOutputBuffer(), requestId++);
    }

    /**
     * Reads the OP_REPLY header answering the request id and sets replyCount to the number of
     * documents that follow. A query failure reply throws.
     */
    protected void receiveReply(int id) throws SqlException
    {
        InputBuffer in = connection.getInputBuffer();
        // The buffer is reset before the header is read, so nothing left over from an earlier
        // reply is read.
        in.reset();
        in.readHeader(1, id);
        replyCount = new ReplyOperation(in, errorFactory).readReply();
    }

    /**
     * Reads the next reply document into the reader.
     */
    protected void readReply(BsonReader reader) throws SqlException
    {
        connection.getInputBuffer().readInto(reader);
    }

    /**
     * True when the element at the offsets is a number equal to 1 or a true boolean; false when
     * it is missing.
     */
    protected boolean isOk(byte[] buffer, int[] offsets)
    {
        if (null == offsets)
        {
            return false;
        }
        // offsets[0] points at the type byte and offsets[1] at the value.
        switch (buffer[offsets[0]])
        {
        case BsonType.typeDouble:
            return 1.0 == BsonReader.readDouble(buffer, offsets[1]);
        case BsonType.typeBoolean:
            return BsonReader.isTrueFlag(buffer, offsets[1]);
        case BsonType.typeInteger:
            return 1 == BsonReader.readInt32(buffer, offsets[1]);
        case BsonType.typeBigInt:
            return 1L == BsonReader.readInt64(buffer, offsets[1]);
        default:
            // Any other type, for example a string "1", counts as not ok.
            return false;
        }
    }

    /**
     * The BSON type code of the element at the offsets.
     */
    protected int elementType(byte[] buffer, int[] offsets)
    {
        // The byte is sign-extended, so a type code above 0x7F comes back negative.
        return buffer[offsets[0]];
    }

    /**
     * Whether the user can read the database without being authenticated on it: its collections
     * are listed (listCollections from 3.0 on, else one system.namespaces document) and the answer
     * is not an error. A not-authorized failure answers false.
     */
    protected boolean hasReadAccess(String databaseName) throws SqlException
    {
        QueryOperation query = new QueryOperation(owner);
        query.useNamespaces(databaseName, 1);
        sendMessage(query);
        try
        {
            // This waits for the reply to the listing request just sent.
            receiveReply(requestId - 1);
        }
        catch (SqlException ex)
        {
            // Only a not-authorized failure becomes false; any other error is rethrown.
            if (ExceptionFactory.isNotAuthorized(ex.toString()))
            {
                return false;
            }
            throw ex;
        }
        // A reply without documents counts as no read access.
        if (0 == replyCount)
        {
            return false;
        }
        BsonReader reader = new BsonReader();
        readReply(reader);
        int[] ok = reader.findInBuffer(WireConnection.okKey);
        // A reply document without an ok field counts as readable.
        return null == ok || isOk(reader.getBuffer(), ok);
    }

    /**
     * Forgets the last reply before the next request.
     */
    protected void reset()
    {
        // Only the reply count is cleared; requestId keeps counting, so ids are not reused.
        replyCount = 0;
    }
}
