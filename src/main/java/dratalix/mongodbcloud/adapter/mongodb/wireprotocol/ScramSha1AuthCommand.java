/*
 * Authenticates with SCRAM-SHA-1 over three $cmd queries on the target database. saslStart carries
 * the client-first message; saslContinue carries the client-final message built after parsing the
 * server-first reply; a last saslContinue with an empty payload must come back with done set. A
 * ScramAuthenticator builds and checks the messages, and the conversationId from the first reply
 * must be echoed by both later replies. Failures found in the replies record denial through
 * onAuthFailure and throw only when throwOnError is set and read access is absent; a missing or
 * extra reply throws without recording anything.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.sql.MongoSQLException;
import dratalix.mongodbutil.BsonException;

public class ScramSha1AuthCommand extends Authenticator
{
    /**
     * Static elements shared by all instances; payloadElement has null data and serves as the
     * empty payload of the last round.
     */
    private static Int32Element saslStartCommand;
    private static Int32Element saslContinueCommand;
    private static StringElement mechanismElement;
    private static BsonBinaryElement payloadElement;
    private static final String payloadKey = "payload";
    private static final String conversationIdKey = "conversationId";
    private static final String doneKey = "done";
    /**
     * Reply field names kept as raw bytes and wrapped in full-length slices for locateElement.
     */
    private static final byte[] payloadKeyBytes;
    private static final ByteArraySlice payloadKeySlice;
    private static final byte[] conversationIdKeyBytes;
    private static final ByteArraySlice conversationIdKeySlice;
    private static final byte[] doneKeyBytes;
    private static final ByteArraySlice doneKeySlice;
    private static final String authFailedMessage = "Authentication failed.";

    public ScramSha1AuthCommand(final MongoDbSession owner, final SocketConnection connection) {
        super(owner, connection);
    }

    private final void onAuthSuccess(final String databaseName) {
        this.owner.recordDbAccess(databaseName, Boolean.TRUE, null);
    }

    /**
     * Returns whether hasReadAccess held, recording it as the third argument; callers skip
     * throwing when it is true.
     */
    private final boolean onAuthFailure(final String databaseName) throws MongoSQLException {
        boolean readAccess = false;
        if ((readAccess = this.hasReadAccess(databaseName))) {
            this.owner.recordDbAccess(databaseName, Boolean.FALSE, Boolean.TRUE);
        }
        else {
            this.owner.recordDbAccess(databaseName, Boolean.FALSE, Boolean.FALSE);
        }
        return readAccess;
    }

    // Runs the SCRAM conversation: saslStart, then saslContinue with the client proof, then an empty saslContinue
    @Override
    public void authenticate(final String databaseName, final boolean throwOnError) throws MongoSQLException {
        int conversationId = -1;
        // Every round queries databaseName.$cmd and asks for exactly one document back.
        final QueryOperation query = new QueryOperation(this.owner, databaseName, "$cmd");
        query.resetOpCode();
        query.setNumberToReturn(1);
        final BsonDocument saslStart = query.getQuery();
        saslStart.addElement(ScramSha1AuthCommand.saslStartCommand);
        saslStart.addElement(ScramSha1AuthCommand.mechanismElement);
        final ScramAuthenticator scram = new ScramAuthenticator(this.owner.getOptions().getUserName(), this.owner.getOptions().getPassword(), this.owner.getSecureRandom());
        final byte[] clientFirst = scram.buildClientFirstMessage();
        // A null client-first message counts as failure, and the authenticator supplies the error
        // text.
        if (null == clientFirst) {
            if (!this.onAuthFailure(databaseName) && throwOnError) {
                throw this.errorFactory.authError(databaseName, scram.getErrorMessage());
            }
            return;
        }
        saslStart.addElement(new BsonBinaryElement("payload", clientFirst));
        this.sendMessage(query);
        this.receiveReply(this.requestId - 1);
        String serverFirst = null;
        // With no reply the whole block is skipped and the final unconditional throw fires.
        if (0 < this.replyCount) {
            final BsonReader reader = new BsonReader();
            this.readReply(reader);
            if (1 == this.replyCount) {
                final byte[] replyData = reader.getBuffer();
                // An error text starting with the auth-failure prefix becomes an auth error; any
                // other text, possibly null, becomes an unexpected-response error.
                if (!this.isOk(replyData, reader.findInBuffer(WireConnection.okKey))) {
                    if (!this.onAuthFailure(databaseName) && throwOnError) {
                        String errMsg = null;
                        int[] key;
                        if (null != (key = reader.findInBuffer(WireConnection.errMsgKey)) && BsonType.typeNull != replyData[key[0]]) {
                            errMsg = new String(replyData, key[1] + 4, key[2] - 5);
                        }
                        if (null != errMsg && errMsg.startsWith("Authentication failed.")) {
                            throw this.errorFactory.authError(databaseName, errMsg);
                        }
                        throw this.errorFactory.unexpectedResponse("saslStart command failed in executeAuthenticateDb: " + errMsg);
                    }
                    return;
                }
                // Only an integer conversationId is taken; otherwise it stays -1 and the check
                // below rejects it.
                final int[] conversationIdField = reader.locateElement(ScramSha1AuthCommand.conversationIdKeySlice, null);
                if (null != conversationIdField && BsonType.typeInteger == this.elementType(replyData, conversationIdField)) {
                    conversationId = BsonReader.readInt32(replyData, conversationIdField[1]);
                }
                final int[] payloadField = reader.locateElement(ScramSha1AuthCommand.payloadKeySlice, null);
                if (null != payloadField && BsonType.typeBinData == this.elementType(replyData, payloadField)) {
                    try {
                        // +4+1 skips the binary length and subtype byte, and size - 5 is the data
                        // length; for example, a value of size 13 decodes 8 bytes.
                        serverFirst = this.owner.getDatabaseHandle().decodeString(replyData, payloadField[1] + 4 + 1, payloadField[2] - 5);
                    }
                    catch (BsonException ex) {
                        if (!this.onAuthFailure(databaseName) && throwOnError) {
                            throw this.errorFactory.unexpectedResponse("Error processing SCRAM response.");
                        }
                        return;
                    }
                }
            }
            // Checked only after the reply has been parsed, and this throws without recording
            // access.
            if (this.replyCount > 1) {
                throw this.errorFactory.unexpectedResponse();
            }
            if (0 > conversationId) {
                if (!this.onAuthFailure(databaseName) && throwOnError) {
                    throw this.errorFactory.authError(databaseName, "no conversation identifier returned from server.");
                }
                return;
            }
            // A negative result signals a parse failure; serverFirst is still null here if the
            // payload was absent or not binary.
            if (0 > scram.parseServerFirstMessage(serverFirst)) {
                if (!this.onAuthFailure(databaseName) && throwOnError) {
                    throw this.errorFactory.authError(databaseName, scram.getErrorMessage());
                }
                return;
            }
            // The second round reuses the conversationId from the saslStart reply.
            final QueryOperation nextQuery = new QueryOperation(this.owner, databaseName, "$cmd");
            nextQuery.resetOpCode();
            nextQuery.setNumberToReturn(1);
            final BsonDocument saslNext = nextQuery.getQuery();
            saslNext.addElement(ScramSha1AuthCommand.saslContinueCommand);
            saslNext.addElement(new Int32Element("conversationId", conversationId));
            final byte[] clientFinal = scram.buildClientFinalMessage();
            // A null client-final message counts as failure, with the authenticator's error text.
            if (null == clientFinal) {
                if (!this.onAuthFailure(databaseName) && throwOnError) {
                    throw this.errorFactory.authError(databaseName, scram.getErrorMessage());
                }
                return;
            }
            saslNext.addElement(new BsonBinaryElement("payload", clientFinal));
            this.sendMessage(nextQuery);
            this.receiveReply(this.requestId - 1);
            String serverFinal = null;
            int continueConversationId = -1;
            if (0 < this.replyCount) {
                // The reader from the first round is reused to hold the second reply.
                this.readReply(reader);
                if (1 == this.replyCount) {
                    final byte[] replyData = reader.getBuffer();
                    if (!this.isOk(replyData, reader.findInBuffer(WireConnection.okKey))) {
                        if (!this.onAuthFailure(databaseName) && throwOnError) {
                            String errMsg = null;
                            int[] key;
                            if (null != (key = reader.findInBuffer(WireConnection.errMsgKey)) && BsonType.typeNull != replyData[key[0]]) {
                                errMsg = new String(replyData, key[1] + 4, key[2] - 5);
                            }
                            // The server checks the client proof here, so a wrong password is
                            // reported as an auth error like in saslStart.
                            if (null != errMsg && errMsg.startsWith("Authentication failed.")) {
                                throw this.errorFactory.authError(databaseName, errMsg);
                            }
                            throw this.errorFactory.unexpectedResponse("saslContinue command failed in executeAuthenticateDb: " + errMsg);
                        }
                        return;
                    }
                    final int[] conversationIdField = reader.locateElement(ScramSha1AuthCommand.conversationIdKeySlice, null);
                    if (null != conversationIdField && BsonType.typeInteger == this.elementType(replyData, conversationIdField)) {
                        continueConversationId = BsonReader.readInt32(replyData, conversationIdField[1]);
                    }
                    final int[] payloadField = reader.locateElement(ScramSha1AuthCommand.payloadKeySlice, null);
                    if (null != payloadField && BsonType.typeBinData == this.elementType(replyData, payloadField)) {
                        try {
                            serverFinal = this.owner.getDatabaseHandle().decodeString(replyData, payloadField[1] + 4 + 1, payloadField[2] - 5);
                        }
                        catch (BsonException ex) {
                            if (!this.onAuthFailure(databaseName) && throwOnError) {
                                throw this.errorFactory.unexpectedResponse("Error processing SCRAM response.");
                            }
                            return;
                        }
                    }
                }
                if (this.replyCount > 1) {
                    throw this.errorFactory.unexpectedResponse();
                }
                // A missing id leaves -1, which can never equal the non-negative conversationId
                // accepted above.
                if (continueConversationId != conversationId) {
                    if (!this.onAuthFailure(databaseName) && throwOnError) {
                        throw this.errorFactory.authError(databaseName, "mismatched conversation identifier");
                    }
                    return;
                }
                // A negative result from verifyServerFinal is treated as failure, even though the
                // server replied ok.
                if (0 > scram.verifyServerFinal(serverFinal)) {
                    if (!this.onAuthFailure(databaseName) && throwOnError) {
                        throw this.errorFactory.authError(databaseName, scram.getErrorMessage());
                    }
                    return;
                }
                // The third round sends saslContinue with an empty payload and the same
                // conversationId.
                final QueryOperation lastQuery = new QueryOperation(this.owner, databaseName, "$cmd");
                lastQuery.resetOpCode();
                lastQuery.setNumberToReturn(1);
                final BsonDocument saslLast = lastQuery.getQuery();
                saslLast.addElement(ScramSha1AuthCommand.saslContinueCommand);
                saslLast.addElement(ScramSha1AuthCommand.payloadElement);
                saslLast.addElement(new Int32Element("conversationId", conversationId));
                this.sendMessage(lastQuery);
                this.receiveReply(this.requestId - 1);
                boolean done = false;
                int lastConversationId = -1;
                if (0 < this.replyCount) {
                    this.readReply(reader);
                    if (1 == this.replyCount) {
                        final byte[] replyData = reader.getBuffer();
                        if (!this.isOk(replyData, reader.findInBuffer(WireConnection.okKey))) {
                            if (!this.onAuthFailure(databaseName) && throwOnError) {
                                String errMsg = null;
                                int[] key;
                                if (null != (key = reader.findInBuffer(WireConnection.errMsgKey)) && BsonType.typeNull != replyData[key[0]]) {
                                    errMsg = new String(replyData, key[1] + 4, key[2] - 5);
                                }
                                throw this.errorFactory.unexpectedResponse("saslContinue command failed in executeAuthenticateDb: " + errMsg);
                            }
                            return;
                        }
                        final int[] conversationIdField = reader.locateElement(ScramSha1AuthCommand.conversationIdKeySlice, null);
                        if (null != conversationIdField && BsonType.typeInteger == this.elementType(replyData, conversationIdField)) {
                            lastConversationId = BsonReader.readInt32(replyData, conversationIdField[1]);
                        }
                        final int[] doneField = reader.locateElement(ScramSha1AuthCommand.doneKeySlice, null);
                        if (null != doneField && BsonType.typeBoolean == this.elementType(replyData, doneField)) {
                            // done becomes true only when the boolean's byte at the value offset
                            // is exactly 1.
                            done = 1 == replyData[doneField[1]];
                        }
                    }
                    if (this.replyCount > 1) {
                        throw this.errorFactory.unexpectedResponse();
                    }
                    // The conversation must be finished after the third round, otherwise it counts
                    // as failure.
                    if (!done) {
                        if (!this.onAuthFailure(databaseName) && throwOnError) {
                            throw this.errorFactory.unexpectedResponse("Unexpected server response during authentication: done=" + done);
                        }
                        return;
                    }
                    if (lastConversationId != conversationId) {
                        if (!this.onAuthFailure(databaseName) && throwOnError) {
                            throw this.errorFactory.authError(databaseName, "mismatched conversation identifier");
                        }
                        return;
                    }
                    // Success is recorded only when the authenticator agrees; otherwise denial is
                    // recorded without throwing, whatever throwOnError says.
                    if (scram.isAuthenticated()) {
                        this.onAuthSuccess(databaseName);
                    }
                    else {
                        this.onAuthFailure(databaseName);
                    }
                    return;
                }
                // No reply to the third round.
                throw this.errorFactory.unexpectedResponse("Unexpected server response during authentication.");
            }
            // No reply to the second round.
            throw this.errorFactory.unexpectedResponse("Unexpected server response during authentication.");
        }
        // No reply to saslStart.
        throw this.errorFactory.unexpectedResponse("Unexpected server response during authentication.");
    }

    static {
        ScramSha1AuthCommand.saslStartCommand = new Int32Element("saslStart", 1);
        ScramSha1AuthCommand.saslContinueCommand = new Int32Element("saslContinue", 1);
        ScramSha1AuthCommand.mechanismElement = new StringElement("mechanism", "SCRAM-SHA-1");
        ScramSha1AuthCommand.payloadElement = new BsonBinaryElement("payload", null);
        payloadKeyBytes = new byte[] { 112, 97, 121, 108, 111, 97, 100 };
        payloadKeySlice = new ByteArraySlice(ScramSha1AuthCommand.payloadKeyBytes, 0, ScramSha1AuthCommand.payloadKeyBytes.length);
        conversationIdKeyBytes = new byte[] { 99, 111, 110, 118, 101, 114, 115, 97, 116, 105, 111, 110, 73, 100 };
        conversationIdKeySlice = new ByteArraySlice(ScramSha1AuthCommand.conversationIdKeyBytes, 0, ScramSha1AuthCommand.conversationIdKeyBytes.length);
        doneKeyBytes = new byte[] { 100, 111, 110, 101 };
        doneKeySlice = new ByteArraySlice(ScramSha1AuthCommand.doneKeyBytes, 0, ScramSha1AuthCommand.doneKeyBytes.length);
    }
}
