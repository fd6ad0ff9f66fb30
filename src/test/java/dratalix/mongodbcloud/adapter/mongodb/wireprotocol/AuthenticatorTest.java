/*
 * Connects through DriverManager with jdbc:dratalix:mongodb URLs to an in-memory mongo-java-server
 * and runs one SELECT. It checks that password logins with SCRAM-SHA-1 and MONGODB-CR, Kerberos
 * through GSSAPI, and SSL with a trust store each get through, and that a wrong password or an
 * untrusted certificate fails. start() seeds shop.orders with one document and binds the server,
 * which is shut down after every test. Each connection gets its own SchemaMap path under the temp
 * dir.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import standin.AuthenticatingBackend;
import standin.KerberosStandIn;

/** The jobs of authentication and SSL: connections through DriverManager to MongoDB stand-ins that require them. */
class AuthenticatorTest {

    @TempDir
    Path dir;
    MongoServer server;

    @AfterEach
    void stop() {
        server.shutdownNow();
    }

    /** Starts the server on the backend, with one document, and returns the URL of its database. */
    String start(MemoryBackend backend) {
        // Seeds one order with item pen, the value every successful query returns.
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults())
            .addDocument(new Document("_id", 1).append("item", "pen"));
        // The SSL test builds its own server first to enable SSL, so a server made before start is
        // reused.
        if (null == server)
            server = new MongoServer(backend);
        // bind() starts listening; the chosen port and the database name go into the driver URL.
        return "jdbc:dratalix:mongodb://127.0.0.1:" + server.bind().getPort() + ";DatabaseName=shop";
    }

    /**
     * Opens a connection, runs one SELECT and returns the first row's item; try-with-resources
     * closes all three objects.
     */
    String query(String url) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT item FROM orders")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void userAndPasswordWithScramAndMongoCr() throws SQLException {
        // The URL ends in SchemaMap=, so each call appends its own map path under the temp dir.
        String url = start(new AuthenticatingBackend("shop", "ann", "secret")) + ";User=ann;Password=secret;SchemaMap=";
        assertEquals("pen", query(url + dir.resolve("a") + ";AuthenticationMethod=SCRAM-SHA-1"));
        assertEquals("pen", query(url + dir.resolve("b") + ";AuthenticationMethod=MONGODB-CR"));
    }

    @Test
    void wrongPasswordFails() {
        String url = start(new AuthenticatingBackend("shop", "ann", "secret")) + ";User=ann;Password=wrong;SchemaMap=" + dir;
        for (String method : new String[] { "SCRAM-SHA-1", "MONGODB-CR" }) {
            SQLException e = assertThrows(SQLException.class, () -> query(url + ";AuthenticationMethod=" + method));
            // SQLState 28000 is the standard class for invalid authorization; the message is shown
            // if the assertion fails.
            assertEquals("28000", e.getSQLState(), e.getMessage());
        }
    }

    @Test
    void gssapiConversation() throws Exception {
        KerberosStandIn kdc = new KerberosStandIn(dir.toFile());
        try {
            // The user is registered on the $external database with an empty password, and the
            // next line gives the backend a service login for the mongodb principal on 127.0.0.1.
            AuthenticatingBackend backend = new AuthenticatingBackend("$external", "alice@EXAMPLE.COM", "");
            backend.setKerberosService(kdc.login("mongodb/127.0.0.1@EXAMPLE.COM", false));
            String url = start(backend) + ";SchemaMap=" + dir.resolve("k") + ";AuthenticationMethod=kerberos";
            Subject alice = kdc.login("alice@EXAMPLE.COM", true);
            // The query runs inside Subject.doAs so that GSSAPI finds the client's Kerberos
            // credentials in the current subject.
            assertEquals("pen", Subject.doAs(alice, (PrivilegedExceptionAction<String>) () -> query(url)));
        } finally {
            // The key distribution service is stopped even when the test fails.
            kdc.stop();
        }
    }

    /** A key store made for the test by the JDK's keytool: a self-signed certificate for 127.0.0.1. */
    @Test
    void sslConnectionQueries() throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", store.toString(), "-storepass", "secret", "-alias", "server", "-keyalg", "EC",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        MemoryBackend backend = new MemoryBackend();
        server = new MongoServer(backend);
        // The server presents this key and certificate, and the driver uses the same store as its
        // trust store.
        server.enableSsl((PrivateKey) keys.getKey("server", "secret".toCharArray()), null,
            (X509Certificate) keys.getCertificate("server"));
        String url = start(backend) + ";SchemaMap=" + dir.resolve("s") + ";EncryptionMethod=SSL;TrustStore=" + store
            + ";TrustStorePassword=secret";
        assertEquals("pen", query(url));
        // With the store path removed, the TrustStore value is empty, so the certificate cannot be
        // trusted and the error message mentions a certificate.
        SQLException e = assertThrows(SQLException.class, () -> query(url.replace(store.toString(), "")));
        assertTrue(e.getMessage().contains("certif"), e.getMessage());
    }
}
