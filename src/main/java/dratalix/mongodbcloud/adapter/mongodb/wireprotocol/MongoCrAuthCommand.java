/*
 * Authenticates in two exchanges. A getnonce query goes to the database first and the nonce is
 * read from the single reply; then an authenticate query built from the database name and that
 * nonce follows. The owning session records whether access was granted, and on failure
 * hasReadAccess decides whether the denial is recorded with or without read access. throwOnError
 * applies only to failures of the authenticate step, while a failed getnonce or more than one
 * reply always throws.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.sql.MongoSQLException;
import dratalix.mongodbutil.BsonException;

public class MongoCrAuthCommand extends Authenticator {
    /**
     * Key bytes used to locate the nonce field in the getnonce reply.
     */
    private static final byte[] nonceFieldName;

    public MongoCrAuthCommand(final MongoDbSession owner, final SocketConnection connection) {
        super(owner, connection);
    }

    @Override
    public void authenticate(final String dbName, final boolean throwOnError) throws MongoSQLException {
        QueryOperation query = null;
        int[] error = null;
        byte[] buffer = null;
        query = new QueryOperation(this.owner);
        query.resetOpCode();
        query.useGetNonce(dbName);
        this.sendMessage(query);
        this.receiveReply(this.requestId - 1);
        // The nonce stays empty when there is no reply, when the field is missing or not a string,
        // or when decoding fails; the authenticate step still runs with it.
        String nonce = "";
        if (0 < this.replyCount) {
            final BsonReader reader = new BsonReader();
            this.readReply(reader);
            if (1 == this.replyCount) {
                buffer = reader.getBuffer();
                // A failed getnonce always throws, whatever throwOnError says, and includes the
                // server's errmsg when present and not a BSON null.
                if (!isOk(buffer, reader.findInBuffer(WireConnection.okKey))) {
                    error = null;
                    CharSequence errMsg = null;
                    if (null != (error = reader.findInBuffer(WireConnection.errMsgKey)) && BsonType.typeNull != buffer[error[0]]) {
                        // A string value is a 4-byte length, the characters and a trailing zero,
                        // so +4 skips the length and size - 5 drops both; for example, a value of
                        // size 8 yields 3 characters.
                        errMsg = new String(buffer, error[1] + 4, error[2] - 5);
                        throw this.errorFactory.protocolError("GetNonce command failed in executeAuthenticateDb: " + errMsg);
                    }
                    throw this.errorFactory.protocolError("GetNonce command failed in executeAuthenticateDb.");
                }
                if (null != (error = reader.findInBuffer(MongoCrAuthCommand.nonceFieldName)) && BsonType.typeString == buffer[error[0]]) {
                    CharSequence utf8 = null;
                    try {
                        utf8 = super.connection.driver.decodeString(buffer, error[1] + 4, error[2] - 5);
                    } catch (BsonException ex) {
                        utf8 = null;
                    }
                    if (null != utf8) {
                        nonce = utf8.toString();
                    }
                }
            }
            // Checked only after the first reply has been parsed, so extra replies are rejected
            // after the fact.
            if (this.replyCount > 1) {
                throw this.errorFactory.unexpectedResponse();
            }
        }
        this.reset();
        query = new QueryOperation(this.owner);
        query.useAuthenticate(dbName, nonce);
        this.sendMessage(query);
        this.receiveReply(this.requestId - 1);
        // Unlike the first exchange, the reply count is checked here before anything is read.
        if (this.replyCount > 1) {
            throw this.errorFactory.unexpectedResponse();
        }
        if (0 < this.replyCount) {
            int value = 0;
            final BsonReader reader = new BsonReader();
            this.readReply(reader);
            if (1 == this.replyCount) {
                buffer = reader.getBuffer();
                // The code is read as int32 without a type check and stays 0 when absent; it is
                // then handed to authErrorCoded.
                if (null != (error = reader.findInBuffer(WireConnection.codeKey))) {
                    value = BsonReader.readInt32(buffer, error[1]);
                }
                // An ok reply records access as granted, with null for read access because it is
                // not looked up.
                if (this.isOk(buffer, reader.findInBuffer(WireConnection.okKey))) {
                    this.owner.recordDbAccess(dbName, Boolean.TRUE, null);
                    return;
                }
                // On failure, the hasReadAccess result is recorded as the third argument so
                // callers can tell the two failure kinds apart.
                if (this.hasReadAccess(dbName)) {
                    this.owner.recordDbAccess(dbName, Boolean.FALSE, Boolean.TRUE);
                    return;
                }
                this.owner.recordDbAccess(dbName, Boolean.FALSE, Boolean.FALSE);
                error = null;
                CharSequence errMsg = null;
                if (null != (error = reader.findInBuffer(WireConnection.errMsgKey))) {
                    if (throwOnError) {
                        errMsg = new String(buffer, error[1] + 4, error[2] - 5);
                        throw this.errorFactory.authErrorCoded("Authentication FAILED for database name: " + dbName + ", with error: " + errMsg + ".", value);
                    }
                    // With throwOnError false a server-reported failure returns quietly after the
                    // access is recorded.
                    return;
                }
            }
            // Reached with a single non-ok reply that has no errmsg and no read access; with no
            // reply at all, nothing is recorded and the method returns.
            if (throwOnError) {
                throw this.errorFactory.protocolError("Authentication command failed in executeAuthenticateDb.");
            }
        }
    }

    static {
        nonceFieldName = new byte[] { 110, 111, 110, 99, 101 };
    }
}
