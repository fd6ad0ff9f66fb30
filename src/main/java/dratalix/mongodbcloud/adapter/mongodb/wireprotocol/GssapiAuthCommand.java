/*
 * Authenticates a session with the GSSAPI SASL mechanism. A GssapiClient is built from the service
 * name and realm, and it produces tokens. The first token goes to the server in a saslStart
 * message, and later tokens go in saslContinue messages until a reply carries a true done flag.
 * Each server payload is fed back to the client to produce the next token. The server version
 * picks the framing: version 1 sends queries on the auth database's $cmd collection and reads
 * replies through receiveReply, while version 2 sends command messages that end with an empty
 * metadata document and reads the reply header directly. The owning session records access as
 * granted after the loop, or as denied (with the hasReadAccess result) before each error this
 * method raises.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.adapter.mongodb.network.InputBuffer;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.sql.MongoSQLException;
import dratalix.mongodbutil.BsonException;
import dratalix.mongodbutil.GssapiClient;
import dratalix.mongodbutil.GssapiClientFactory;

/**
 * Holds no per-instance state of its own; it relies on the owner, connection, requestId and
 * errorFactory kept by Authenticator.
 */
public class GssapiAuthCommand extends Authenticator
{
    private static final String payloadKey = "payload";
    private static final String conversationIdKey = "conversationId";
    private static final String doneKey = "done";
    private static final String saslStartName = "saslStart";
    private static final String saslContinueName = "saslContinue";
    private static final String mechanismKey = "mechanism";
    private static final String gssapiMechanism = "GSSAPI";
    /**
     * Reply field names kept as raw bytes and wrapped in slices, which locateElement matches
     * against each reply buffer.
     */
    private static final byte[] payloadKeyBytes;
    private static final ByteArraySlice payloadKeySlice;
    private static final byte[] conversationIdKeyBytes;
    private static final ByteArraySlice conversationIdKeySlice;
    private static final byte[] doneKeyBytes;
    private static final ByteArraySlice doneKeySlice;
    private static final byte[] okKeyBytes;
    private static final ByteArraySlice okKeySlice;
    private static final byte[] emptyMetadataBytes;
    /**
     * Static elements shared by all instances and reused on every round; the payload element is
     * built fresh each round because the token changes.
     */
    private static Int32Element saslStartCommand;
    private static Int32Element saslContinueCommand;
    private static StringElement mechanismElement;
    private static BsonBinaryElement payloadElement;
    private static final String authFailedMessage = "Authentication failed.";

    public GssapiAuthCommand(final MongoDbSession owner, final SocketConnection connection) {
        super(owner, connection);
    }

    /**
     * The third argument stays null on success because read access is looked up only on failure.
     */
    private final void onAuthSuccess(final String databaseName) {
        this.owner.recordDbAccess(databaseName, Boolean.TRUE, null);
    }

    /**
     * Records the denial together with the hasReadAccess result. Both GSSAPI call sites throw
     * right afterwards, so they ignore the returned value.
     */
    private final boolean onAuthFailure(final String databaseName) throws MongoSQLException {
        final boolean readAccess = this.hasReadAccess(databaseName);
        this.owner.recordDbAccess(databaseName, Boolean.FALSE, readAccess);
        return readAccess;
    }

    /**
     * Server versions (major*10000+minor*100+rev) from 30200 up to but not including 40201 use
     * the command-style messages (version 2); every other value, including older servers, uses
     * queries on the $cmd collection (version 1).
     */
    protected int selectSaslVersion(final long serverVersion) {
        int saslVersion = 0;
        // Example: 4.0.10 gives 40010, which is inside the range, so version 2 is used; 4.2.1
        // gives 40201, the excluded bound, so version 1 is used.
        if (serverVersion >= 30200L && serverVersion < 40201L) {
            saslVersion = 2;
        }
        else {
            saslVersion = 1;
        }
        return saslVersion;
    }

    @Override
    public void authenticate(final String databaseName, final boolean throwOnError) throws MongoSQLException {
        // -1 means no conversation id has been taken from a reply yet; done ends the loop once a
        // reply sets it.
        int conversationId = -1;
        boolean done = false;
        final InputBuffer inbuf = this.connection.getInputBuffer();
        final OutputBuffer outbuf = this.connection.getOutputBuffer();
        GssapiClient gssClient = null;
        final int saslVersion = this.selectSaslVersion(this.owner.getServerStatus().getVersionNumber());
        // Request ids restart at 1 for each authentication. Each send post-increments the id, so
        // requestId - 1 is the id the reply must answer.
        this.requestId = 1;
        String serviceName = this.owner.getOptions().getServiceName();
        // A null or empty configured service name falls back to "mongodb/" followed by the host
        // name.
        if (null == serviceName || 0 == serviceName.length()) {
            serviceName = "mongodb/" + this.owner.getOptions().getHostName();
        }
        byte[] clientToken;
        try {
            gssClient = GssapiClientFactory.createClient(serviceName, this.owner.getOptions().getRealm());
            gssClient.initialize();
            // Stepping with no challenge yields the initial token that saslStart carries.
            clientToken = gssClient.step(null);
            String principal = this.owner.getOptions().getUserName();
            // An empty user name, or the literal USER, is replaced by the client's own user name
            // and realm joined with @.
            if (null == principal || 0 == principal.length() || principal.equals("USER")) {
                principal = gssClient.getUserName() + "@" + gssClient.getRealm();
            }
            gssClient.setPrincipal(principal);
        }
        catch (BsonException ex) {
            if (null != gssClient) {
                try {
                    gssClient.dispose();
                }
                catch (BsonException ignored) {}
            }
            this.onAuthFailure(databaseName);
            throw this.connection.errors.wrap(ex);
        }
        // firstMessage and commandNameSize describe the message about to be built: 9 + 1 = 10
        // bytes for saslStart, then 12 + 1 = 13 for saslContinue.
        boolean firstMessage = true;
        int commandNameSize = GssapiAuthCommand.saslStartName.length() + 1;
        final String authDatabase = this.owner.getOptions().getAuthDatabase();
        try {
            while (!done) {
                // OP_QUERY adds flags, ".$cmd", skip and return counts; OP_COMMAND adds the command name and an empty metadata document
                final int messageSize = WireMessage.HEADER_SIZE + authDatabase.getBytes(StandardCharsets.UTF_8).length + 1 + (1 == saslVersion ? 17 : GssapiAuthCommand.emptyMetadataBytes.length + commandNameSize);
                final BsonDocument query = new BsonDocument();
                // saslStart names the mechanism and carries the first token; each later round
                // carries the new token plus the conversationId from the previous reply.
                if (firstMessage) {
                    query.addElement(GssapiAuthCommand.saslStartCommand);
                    query.addElement(GssapiAuthCommand.mechanismElement);
                    query.addElement(new BsonBinaryElement("payload", clientToken));
                }
                else {
                    query.addElement(GssapiAuthCommand.saslContinueCommand);
                    query.addElement(new BsonBinaryElement("payload", clientToken));
                    query.addElement(new Int32Element("conversationId", conversationId));
                }
                // The declared length is the fixed prefix plus the document size, so it must match
                // the bytes written below.
                outbuf.startMessage(messageSize + query.getSize());
                outbuf.writeInt(this.requestId++);
                // A request carries 0 as its responseTo field.
                outbuf.writeInt(0);
                if (1 == saslVersion) {
                    outbuf.writeInt(BsonType.opQuery);
                    outbuf.writeInt(0);
                    outbuf.writeString(authDatabase + ".$cmd");
                    outbuf.writeInt(0);
                    outbuf.writeInt(1);
                    // Version 1 frames saslStart and saslContinue identically, so only the
                    // document tells them apart.
                    firstMessage = false;
                }
                else {
                    outbuf.writeInt(BsonType.opCommand);
                    outbuf.writeString(authDatabase);
                    if (firstMessage) {
                        outbuf.writeString(GssapiAuthCommand.saslStartName);
                        firstMessage = false;
                        // Takes effect in the next round's messageSize, because this round's size
                        // was computed at the top of the loop.
                        commandNameSize = GssapiAuthCommand.saslContinueName.length() + 1;
                    }
                    else {
                        outbuf.writeString(GssapiAuthCommand.saslContinueName);
                    }
                }
                query.write(outbuf);
                if (saslVersion > 1) {
                    // Version 2 appends the 5-byte empty metadata document after the command
                    // document, matching its share of messageSize.
                    outbuf.writeBytes(GssapiAuthCommand.emptyMetadataBytes, GssapiAuthCommand.emptyMetadataBytes.length);
                }
                outbuf.flush();
                // Reset each round so that a reply without an integer conversationId makes the
                // next saslContinue send -1 instead of a stale id.
                conversationId = -1;
                if (saslVersion == 1) {
                    this.receiveReply(this.requestId - 1);
                }
                else {
                    // Version 2 reads the header itself and expects an op-command reply to the id
                    // just sent.
                    inbuf.reset();
                    inbuf.readHeader(BsonType.opCommandReply, this.requestId - 1);
                }
                final BsonReader reader = new BsonReader();
                inbuf.readInto(reader);
                final byte[] replyData = reader.getBuffer();
                final int[] conversationIdField = reader.locateElement(GssapiAuthCommand.conversationIdKeySlice, null);
                if (null != conversationIdField && BsonType.typeInteger == this.elementType(replyData, conversationIdField)) {
                    conversationId = BsonReader.readInt32(replyData, conversationIdField[1]);
                }
                final int[] okField = reader.locateElement(GssapiAuthCommand.okKeySlice, null);
                if (null != okField && BsonType.typeDouble == this.elementType(replyData, okField)) {
                    BsonReader.readDouble(replyData, okField[1]);
                }
                final int[] doneField = reader.locateElement(GssapiAuthCommand.doneKeySlice, null);
                // Only a boolean done is honoured. A true value jumps to the loop test, which ends
                // the loop without stepping the client again.
                if (null != doneField && BsonType.typeBoolean == this.elementType(replyData, doneField)) {
                    done = BsonReader.isTrueFlag(replyData, doneField[1]);
                    if (done) {
                        continue;
                    }
                }
                int nextChallengeSize = 0;
                byte[] nextChallenge = null;
                final int[] payloadField = reader.locateElement(GssapiAuthCommand.payloadKeySlice, null);
                // A reply that is not done and has no payload means the server refused the token,
                // so access is recorded as denied and an auth error is thrown.
                if (null == payloadField) {
                    this.onAuthFailure(databaseName);
                    throw this.errorFactory.authError(databaseName, "Mongo server rejected Kerberos Data. Possible invalid Kerberos user name sent to mongo");
                }
                // A payload of any other type leaves the challenge null with size 0 when the
                // client is stepped.
                if (BsonType.typeBinData == this.elementType(replyData, payloadField)) {
                    // A binary value starts with a 4-byte length and a subtype byte, hence the +5;
                    // the end is the value offset plus the value size. Example: a value at offset
                    // 40 with size 13 copies bytes 45 to 53, an 8-byte challenge.
                    nextChallenge = Arrays.copyOfRange(replyData, payloadField[1] + 5, payloadField[2] + payloadField[1]);
                    nextChallengeSize = nextChallenge.length;
                }
                clientToken = gssClient.stepWithFlags(nextChallenge, nextChallengeSize, 7);
            }
            // Normal exit from the loop: the client is released before success is recorded.
            gssClient.dispose();
        }
        catch (BsonException ex) {
            if (null != gssClient) {
                try {
                    gssClient.dispose();
                }
                catch (BsonException ignored) {}
            }
            this.onAuthFailure(databaseName);
            throw this.connection.errors.wrap(ex);
        }
        // Reached only when the loop has ended on a true done flag.
        this.onAuthSuccess(databaseName);
    }

    static {
        // Each key table is wrapped in a slice that spans its full length, so locateElement
        // compares whole names.
        payloadKeyBytes = new byte[] { 112, 97, 121, 108, 111, 97, 100 };
        payloadKeySlice = new ByteArraySlice(GssapiAuthCommand.payloadKeyBytes, 0, GssapiAuthCommand.payloadKeyBytes.length);
        conversationIdKeyBytes = new byte[] { 99, 111, 110, 118, 101, 114, 115, 97, 116, 105, 111, 110, 73, 100 };
        conversationIdKeySlice = new ByteArraySlice(GssapiAuthCommand.conversationIdKeyBytes, 0, GssapiAuthCommand.conversationIdKeyBytes.length);
        doneKeyBytes = new byte[] { 100, 111, 110, 101 };
        doneKeySlice = new ByteArraySlice(GssapiAuthCommand.doneKeyBytes, 0, GssapiAuthCommand.doneKeyBytes.length);
        okKeyBytes = new byte[] { 111, 107 };
        okKeySlice = new ByteArraySlice(GssapiAuthCommand.okKeyBytes, 0, GssapiAuthCommand.okKeyBytes.length);
        // Five bytes written after every version 2 command document and counted in messageSize.
        emptyMetadataBytes = new byte[] { 5, 0, 0, 0, 0 };
        GssapiAuthCommand.saslStartCommand = new Int32Element("saslStart", 1);
        GssapiAuthCommand.saslContinueCommand = new Int32Element("saslContinue", 1);
        GssapiAuthCommand.mechanismElement = new StringElement("mechanism", "GSSAPI");
        GssapiAuthCommand.payloadElement = new BsonBinaryElement("payload", null);
    }
}
