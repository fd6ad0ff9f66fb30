/*
 * Stand-in for a MongoDB server that requires authentication, for tests: not part of the driver.
 *
 * mongo-java-server 1.39.0 (in-memory backend) answers no authentication command. This backend
 * answers them the way MongoDB 3.x does, for one user defined on one database: saslStart and
 * saslContinue for SCRAM-SHA-1 (RFC 5802 with MongoDB's password digest) and for GSSAPI
 * (RFC 4752, over the JDK's GSS-API with the Kerberos service credentials it is given), and
 * getnonce and authenticate for MONGODB-CR. It checks the client's proof for real against the
 * user and password it is given and refuses a wrong one with MongoDB's error (code 18,
 * AuthenticationFailed). Until a connection has authenticated, every other command is refused with
 * code 13 (Unauthorized) and every query with a query failure of the same code; isMaster and
 * buildInfo stay open, as on MongoDB.
 *
 *     MongoServer server = new MongoServer(new AuthenticatingBackend("shop", "ann", "secret"));
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import io.netty.channel.Channel;

public class AuthenticatingBackend extends MemoryBackend {

    /** Commands MongoDB answers before authentication (lower case). */
    private static final Set<String> OPEN_COMMANDS =
        Set.of("ismaster", "hello", "buildinfo", "getnonce", "saslstart", "saslcontinue", "authenticate");

    private static final int ITERATIONS = 10000;

    private final String database;
    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final byte[] salt = new byte[16];
    private final byte[] storedKey;
    private final byte[] serverKey;
    private Subject kerberosService;

    private final Set<Channel> authenticated = ConcurrentHashMap.newKeySet();
    private final Map<Channel, String> nonces = new ConcurrentHashMap<>();
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    /** One SASL conversation of a connection. */
    private static final class Conversation {
        final String mechanism;
        final int id;
        String clientFirstBare;
        String serverFirst;
        String nonce;
        String authMessage;
        GSSContext gss;
        boolean offered;

        Conversation(String mechanism, int id) {
            this.mechanism = mechanism;
            this.id = id;
        }
    }

    /**
     * The user of SCRAM-SHA-1 and MONGODB-CR is defined on the database with the password; for
     * GSSAPI the user is the client's Kerberos principal ("name@REALM") on "$external".
     */
    public AuthenticatingBackend(String database, String user, String password) {
        this.database = database;
        this.user = user;
        this.password = password;
        random.nextBytes(salt);
        try {
            // What MongoDB stores for the user: the keys of PBKDF2(md5hex("user:mongo:password")).
            PBEKeySpec spec = new PBEKeySpec(md5Hex(user + ":mongo:" + password).toCharArray(), salt, ITERATIONS, 160);
            byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(salted, "Client Key"));
            serverKey = hmac(salted, "Server Key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The logged-in Kerberos service (its keytab) that accepts GSSAPI conversations. */
    public void setKerberosService(Subject service) {
        kerberosService = service;
    }

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String db, String command, Document query) {
        String name = command.toLowerCase();
        // A connection that has authenticated on any database may run every command on every
        // database. MongoDB instead checks the user's roles on each database.
        if (!OPEN_COMMANDS.contains(name) && !authenticated.contains(channel)) {
            return CompletableFuture.completedFuture(error(13, "Unauthorized",
                "not authorized on " + db + " to execute command { " + command + ": 1 }"));
        }
        switch (name) {
        case "getnonce":
            String nonce = HexFormat.of().formatHex(randomBytes(8));
            nonces.put(channel, nonce);
            return CompletableFuture.completedFuture(new Document("nonce", nonce).append("ok", 1.0));
        case "authenticate":
            return CompletableFuture.completedFuture(authenticate(channel, db, query));
        case "saslstart":
        case "saslcontinue":
            return CompletableFuture.completedFuture(sasl(channel, db, "saslstart".equals(name), query));
        default:
            return super.handleCommandAsync(channel, db, command, query);
        }
    }

    @Override
    public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query) {
        if (!authenticated.contains(query.getChannel())) {
            return CompletableFuture.failedFuture(new MongoServerError(13, "Unauthorized",
                "not authorized for query on " + query.getFullCollectionName()));
        }
        return super.handleQueryAsync(query);
    }

    @Override
    public void handleClose(Channel channel) {
        authenticated.remove(channel);
        nonces.remove(channel);
        conversations.remove(channel);
        super.handleClose(channel);
    }

    /** MONGODB-CR: key = md5hex(nonce + user + md5hex(user + ":mongo:" + password)). */
    private Document authenticate(Channel channel, String db, Document query) {
        String nonce = nonces.remove(channel);
        String name = (String) query.get("user");
        // Only the one user given to the constructor can ever authenticate. Users created through
        // commands are never checked here, whereas MongoDB checks its stored users.
        if (null == nonce || !nonce.equals(query.get("nonce")) || !database.equals(db) || !user.equals(name)
                || !md5Hex(nonce + name + md5Hex(name + ":mongo:" + password)).equals(query.get("key"))) {
            return error(18, "AuthenticationFailed", "auth failed");
        }
        authenticated.add(channel);
        return new Document("dbname", db).append("user", name).append("ok", 1.0);
    }

    private Document sasl(Channel channel, String db, boolean start, Document query) {
        byte[] payload = null == query.get("payload") ? new byte[0] : (byte[]) query.get("payload");
        Conversation c;
        if (start) {
            c = new Conversation((String) query.get("mechanism"), 1);
            conversations.put(channel, c);
        } else {
            c = conversations.get(channel);
            if (null == c || !Integer.valueOf(c.id).equals(query.get("conversationId"))) {
                return error(17, "ProtocolError", "No SASL session state found");
            }
        }
        try {
            Document reply;
            if ("SCRAM-SHA-1".equals(c.mechanism) && database.equals(db)) {
                reply = scram(c, new String(payload, StandardCharsets.UTF_8));
            } else if ("GSSAPI".equals(c.mechanism) && "$external".equals(db) && null != kerberosService) {
                reply = Subject.doAs(kerberosService, (PrivilegedExceptionAction<Document>) () -> gssapi(c, payload));
            } else {
                reply = null;
            }
            if (null == reply) {
                conversations.remove(channel);
                return error(18, "AuthenticationFailed", "Authentication failed.");
            }
            if (Boolean.TRUE.equals(reply.get("done"))) {
                conversations.remove(channel);
                authenticated.add(channel);
            }
            return reply;
        } catch (Exception e) {
            conversations.remove(channel);
            return error(18, "AuthenticationFailed", "Authentication failed.");
        }
    }

    /** The next SCRAM-SHA-1 step, or null when the client's message or proof is wrong. */
    private Document scram(Conversation c, String message) throws GeneralSecurityException {
        if (null == c.serverFirst) {
            if (!message.startsWith("n,,")) {
                return null;
            }
            c.clientFirstBare = message.substring(3);
            Map<Character, String> a = attributes(c.clientFirstBare);
            String name = a.getOrDefault('n', "").replace("=2C", ",").replace("=3D", "=");
            if (!user.equals(name) || !a.containsKey('r')) {
                return null;
            }
            c.nonce = a.get('r') + Base64.getEncoder().encodeToString(randomBytes(18));
            c.serverFirst = "r=" + c.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
            return step(c, false, c.serverFirst.getBytes(StandardCharsets.UTF_8));
        }
        if (null == c.authMessage) {
            int p = message.lastIndexOf(",p=");
            if (p < 0) {
                return null;
            }
            String withoutProof = message.substring(0, p);
            Map<Character, String> a = attributes(withoutProof);
            if (!"biws".equals(a.get('c')) || !c.nonce.equals(a.get('r'))) {
                return null;
            }
            c.authMessage = c.clientFirstBare + "," + c.serverFirst + "," + withoutProof;
            byte[] proof = Base64.getDecoder().decode(message.substring(p + 3));
            byte[] signature = hmac(storedKey, c.authMessage);
            if (proof.length != signature.length) {
                return null;
            }
            for (int i = 0; i < proof.length; i++) {
                proof[i] ^= signature[i];
            }
            if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(proof))) {
                return null;
            }
            String serverFinal = "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, c.authMessage));
            return step(c, false, serverFinal.getBytes(StandardCharsets.UTF_8));
        }
        return 0 == message.length() ? step(c, true, new byte[0]) : null;
    }

    /**
     * The next GSSAPI step: context tokens until the context is established, then the wrapped
     * offer of no security layer, then the check of the client's wrapped answer, whose
     * authorization identity must be the authenticated principal and the user.
     */
    private Document gssapi(Conversation c, byte[] token) throws Exception {
        if (null == c.gss) {
            GSSManager manager = GSSManager.getInstance();
            c.gss = manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
        }
        if (!c.gss.isEstablished()) {
            byte[] out = c.gss.acceptSecContext(token, 0, token.length);
            if (null != out || !c.gss.isEstablished()) {
                return step(c, false, null == out ? new byte[0] : out);
            }
        } else if (c.offered) {
            byte[] answer = c.gss.unwrap(token, 0, token.length, new MessageProp(0, false));
            String client = c.gss.getSrcName().toString();
            String authzid = new String(answer, 4, answer.length - 4, StandardCharsets.UTF_8);
            c.gss.dispose();
            return 1 == answer[0] && client.equals(authzid) && user.equals(client) ? step(c, true, new byte[0]) : null;
        }
        c.offered = true;
        return step(c, false, c.gss.wrap(new byte[] { 1, 0, 0, 0 }, 0, 4, new MessageProp(0, false)));
    }

    private static Document step(Conversation c, boolean done, byte[] payload) {
        return new Document("conversationId", c.id).append("done", done).append("payload", payload).append("ok", 1.0);
    }

    private static Document error(int code, String codeName, String message) {
        return new Document("ok", 0.0).append("errmsg", message).append("code", code).append("codeName", codeName);
    }

    private static Map<Character, String> attributes(String message) {
        Map<Character, String> a = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && '=' == part.charAt(1)) {
                a.put(part.charAt(0), part.substring(2));
            }
        }
        return a;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
