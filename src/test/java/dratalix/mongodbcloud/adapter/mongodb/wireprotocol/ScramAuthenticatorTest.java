/*
 * Checks the SCRAM-SHA-1 client against fixed vectors, using a nonce source that returns the same
 * bytes every time so that each built message can be compared literally. It also checks the
 * MONGODB-CR key that a query operation puts in its authenticate command. The client's steps are
 * called in protocol order: first message, server first, final message, server final.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbDriver;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbProperties;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;

/** The rules beneath authentication: the SCRAM-SHA-1 client on published test vectors, and the MONGODB-CR key. */
class ScramAuthenticatorTest {

    /** The client nonce of RFC 5802's example, which MongoDB's SCRAM-SHA-1 example shares. */
    static final SecureRandom NONCE = new SecureRandom() {
        @Override
        public void nextBytes(byte[] bytes) {
            // Every call fills the array from the same decoded value, copying bytes.length bytes,
            // so the client nonce never varies.
            System.arraycopy(Base64.getDecoder().decode("fyko+d2lbbFgONRv9qkxdawL"), 0, bytes, 0, bytes.length);
        }
    };

    @Test
    void mongoDbVectorAndServerSignature() {
        ScramAuthenticator scram = new ScramAuthenticator("user", "pencil", NONCE);
        assertEquals("n,,n=user,r=fyko+d2lbbFgONRv9qkxdawL", new String(scram.buildClientFirstMessage(), UTF_8));
        // A server nonce that does not begin with the client nonce is refused with -1; an accepted
        // message returns its iteration count.
        assertEquals(-1, scram.parseServerFirstMessage("r=other,s=rQ9ZY3MntBeuP3E1TDVC4w==,i=10000"));
        assertEquals(10000, scram.parseServerFirstMessage(
            "r=fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE,s=rQ9ZY3MntBeuP3E1TDVC4w==,i=10000"));
        assertEquals("c=biws,r=fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE,p=MC2T8BvbmWRckDw8oWl5IVghwCY=",
            new String(scram.buildClientFinalMessage(), UTF_8));
        // The signature built from the unhashed password does not match, and neither does an e=
        // error. Both return -1 and leave the client unauthenticated; only the signature derived
        // from the hashed password returns 0.
        assertEquals(-1, scram.verifyServerFinal("v=rmF9pqV8S7suAoZWja4dJRkFsKQ="));
        assertFalse(scram.isAuthenticated());
        assertEquals(-1, scram.verifyServerFinal("e=other-error"));
        assertEquals(0, scram.verifyServerFinal("v=UMWeI25JD1yNYZRMpZ4VHvhZ9e0="));
        assertTrue(scram.isAuthenticated());
        // Under SCRAM's name escaping, ',' becomes =2C and '=' becomes =3D, so a,b=c is sent as
        // a=2Cb=3Dc.
        assertEquals("n,,n=a=2Cb=3Dc,r=fyko+d2lbbFgONRv9qkxdawL",
            new String(new ScramAuthenticator("a,b=c", "p", NONCE).buildClientFirstMessage(), UTF_8));
    }

    /** RFC 5802's example uses the password itself; MongoDB's client hashes it first, so the steps are composed here. */
    @Test
    void rfc5802Vector() throws Exception {
        byte[] salted = ScramAuthenticator.hi("pencil".getBytes(UTF_8), Base64.getDecoder().decode("QSXCR+Q6sek8bf92"), 4096);
        // The auth message is the client-first-bare message, the server-first message and the
        // client-final message without its proof, joined by commas.
        byte[] auth = ("n=user,r=fyko+d2lbbFgONRv9qkxdawL,r=fyko+d2lbbFgONRv9qkxdawL3rfcNHYJY1ZVvWVs7j,s=QSXCR+Q6sek8bf92,i=4096,"
            + "c=biws,r=fyko+d2lbbFgONRv9qkxdawL3rfcNHYJY1ZVvWVs7j").getBytes(UTF_8);
        byte[] clientKey = ScramAuthenticator.hmac(salted, "Client Key".getBytes(UTF_8));
        byte[] signature = ScramAuthenticator.hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), auth);
        // The proof is the client key XOR-ed byte by byte with the HMAC, over the auth message, of
        // the client key's SHA-1 hash.
        for (int i = 0; i < clientKey.length; i++)
            clientKey[i] ^= signature[i];
        assertEquals("v0X8v3Bz2T0CJGbJQyF0X+HI4Ts=", Base64.getEncoder().encodeToString(clientKey));
        assertEquals("rmF9pqV8S7suAoZWja4dJRkFsKQ=", Base64.getEncoder().encodeToString(
            ScramAuthenticator.hmac(ScramAuthenticator.hmac(salted, "Server Key".getBytes(UTF_8)), auth)));
    }

    /** key = md5hex(nonce + user + md5hex(user + ":mongo:" + password)), lower-case hex (value from md5sum). */
    @Test
    void mongoCrKey() throws Exception {
        MongoDbDriver driver = new MongoDbDriver("MongoDB");
        MongoDbSession session = new MongoDbSession(driver, new SessionState("MongoDB"),
            new MongoDbProperties("user=user;password=pencil", driver.getHelper()), null);
        QueryOperation op = new QueryOperation(session);
        // The arguments are the database and the server nonce; the command goes to that database's
        // $cmd collection.
        op.useAuthenticate("shop", "2375531c32080ae8");
        assertEquals("shop.$cmd", op.collectionName);
        assertEquals("21742f26431831d5cfca035a08c5bdf6", ((StringElement) op.getQuery().findElement("key")).stringValue);
    }
}
