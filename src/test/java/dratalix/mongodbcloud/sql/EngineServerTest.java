/*
 * Runs one prepared INSERT, a SELECT of every row and a DELETE through the JDBC driver in each
 * engine mode, and compares what the client sees with direct mode. It also checks the error for a
 * server port with nothing listening and covers the broker: its message framing, one shared engine
 * process, idle stop and shutdown. Each test gets a fresh in-memory MongoDB holding one order
 * whose made field is a date. Teardown closes the broker, waits for child processes to exit and
 * stops MongoDB. Engine servers started by the broker are child processes, counted and watched
 * through ProcessHandle.
 */
package dratalix.mongodbcloud.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import dratalix.jdbc.broker.Broker;
import dratalix.jdbc.broker.utilities.ProtocolBuffer;

/**
 * The transports job: the same SELECT and INSERT through the server, directserial and broker
 * engine modes as through direct; a server that is not there; the broker's shutdown.
 */
class EngineServerTest {

    @TempDir
    Path dir;
    private MongoServer mongo;
    private String url;
    private Broker broker;

    @BeforeEach
    void start() {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("shop")
            .createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults());
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 5)
            .append("made", Instant.parse("2024-03-01T10:00:00Z")));
        mongo = new MongoServer(backend);
        url = "jdbc:dratalix:mongodb://localhost:" + mongo.bind().getPort() + ";DatabaseName=shop";
    }

    @AfterEach
    void stop() throws Exception {
        if (broker != null)
            broker.close();
        // Each child process gets up to 20 seconds to exit on its own and is killed only if it is
        // still running after that.
        for (ProcessHandle child : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
            if (child.onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).get() == null)
                child.destroyForcibly();
        mongo.shutdownNow();
    }

    private Connection connect(String mode) throws SQLException {
        // Only the mode name before any ';' chooses the SchemaMap directory, so each mode builds
        // its own map while extra settings pass through in the URL.
        return DriverManager.getConnection(url + ";SchemaMap=" + dir.resolve(mode.split(";")[0]) + ";sqlenginemode=" + mode);
    }

    /** A prepared INSERT, a SELECT of every row and a DELETE of the new row, as the client saw them. */
    private List<Object> roundTrip(String mode) throws SQLException {
        // The list holds the insert count, one row per order in _id order, and the delete count:
        // four entries with the seeded order and the inserted cap.
        List<Object> seen = new ArrayList<Object>();
        try (Connection c = connect(mode); Statement s = c.createStatement();
                PreparedStatement insert = c.prepareStatement("INSERT INTO orders (_id, item, qty) VALUES (?, ?, ?)")) {
            insert.setInt(1, 2);
            insert.setString(2, "cap");
            insert.setInt(3, 7);
            seen.add(insert.executeUpdate());
            ResultSet rs = s.executeQuery("SELECT _id, item, qty, made FROM orders ORDER BY _id");
            while (rs.next())
                seen.add(Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getTimestamp(4)));
            // Deleting the inserted row leaves the data as it was, so a later round trip in the
            // same test sees the same rows.
            seen.add(s.executeUpdate("DELETE FROM orders WHERE _id = 2"));
        }
        return seen;
    }

    private static int freePort() throws Exception {
        // The probed port is closed on return, so a later connect to it finds nothing listening.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            return probe.getLocalPort();
        }
    }

    @Test
    void serverModeRunsAsDirect() throws Exception {
        List<Object> direct = roundTrip("direct");
        assertEquals(4, direct.size());
        // Port 0 lets the server choose its port, which getPort reads back; the server runs on its
        // own thread until close.
        EngineServer server = new EngineServer("localhost", 0);
        new Thread(server).start();
        try {
            assertEquals(direct, roundTrip("server;serverportnumber=" + server.getPort()));
        } finally {
            server.close();
        }
    }

    @Test
    void directSerialModeRunsAsDirect() throws Exception {
        assertEquals(roundTrip("direct"), roundTrip("directserial"));
    }

    @Test
    void serverThatIsNotThereIs1301() throws Exception {
        SQLException e = assertThrows(SQLException.class, () -> connect("server;serverportnumber=" + freePort()));
        assertEquals(-1301, e.getErrorCode());
    }

    /**
     * An in-process broker whose engine servers are separate processes, with the classes of the
     * engine and of its libraries.
     */
    private void startBroker(int idleSeconds) throws Exception {
        String classPath = "";
        for (Class<?> c : new Class<?>[] { EngineServer.class, org.hsqldb.jdbc.JDBCDriver.class,
                net.sf.jsqlparser.parser.CCJSqlParserUtil.class })
            classPath += File.pathSeparator + new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path config = Files.createDirectory(dir.resolve("brokerdir")).resolve("broker.config");
        // BrokerJarPath gets the code locations joined by the path separator, with substring(1)
        // dropping the leading separator; the heartbeat and idle timeout are in seconds as given.
        Files.write(config, Arrays.asList("ClientListenerPort=" + freePort(), "BrokerJarPath=" + classPath.substring(1),
            "HeartbeatInterval=1", "ServerIdleTimeout=" + idleSeconds));
        // The directory holding broker.config is also set as the DDBROKER_DIR system property.
        System.setProperty("DDBROKER_DIR", config.getParent().toString());
        broker = new Broker(config.toFile());
        new Thread(broker).start();
    }

    private static ProcessHandle onlyServer() {
        ProcessHandle[] children = ProcessHandle.current().children().toArray(ProcessHandle[]::new);
        // Fails unless exactly one child process exists, and returns that process.
        assertEquals(1, children.length);
        return children[0];
    }

    /** Two broker messages that one read takes at once are both received, in order. */
    @Test
    void brokerMessagesSentTogetherAreEachReceived() throws Exception {
        ProtocolBuffer message = new ProtocolBuffer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeHeader(1, 2);
        message.writeString("heartbeat");
        // Both messages go into one stream back to back, the second with flags 3 and no string, so
        // the first receive must stop at the end of the first message.
        message.send(out);
        message.writeHeader(1, 3);
        message.send(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        message.receive(in);
        assertEquals(2, message.getFlags());
        assertEquals("heartbeat", message.readString());
        message.receive(in);
        assertEquals(3, message.getFlags());
    }

    /** The broker starts one server for both connections and stops it once it is idle. */
    @Test
    void brokerModeRunsAsDirect() throws Exception {
        List<Object> direct = roundTrip("direct");
        startBroker(1);
        // The first connection is still open while roundTrip opens a second, and onlyServer
        // confirms that both share one engine process.
        try (Connection first = connect("broker")) {
            assertEquals(direct, roundTrip("broker"));
            onlyServer();
        }
        // With a 1-second idle timeout, closing the last connection lets the server exit within
        // the 20-second wait.
        assertTrue(onlyServer().onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).get() != null);
    }

    @Test
    void brokerShutdownWaitsForOpenConnections() throws Exception {
        // A 600-second idle timeout keeps idleness from stopping the server during the test.
        startBroker(600);
        try (Connection c = connect("broker"); Statement s = c.createStatement()) {
            ProcessHandle server = onlyServer();
            broker.close();
            // After the broker closes and 2.5 seconds pass, the engine process is still alive and
            // answers queries while this connection is open.
            Thread.sleep(2500);
            assertTrue(server.isAlive());
            ResultSet rs = s.executeQuery("SELECT item FROM orders");
            assertTrue(rs.next());
            assertEquals("pen", rs.getString(1));
            c.close();
            // Once the last connection closes, the engine process exits.
            assertTrue(server.onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).get() != null);
        }
    }
}
