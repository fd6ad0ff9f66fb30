/*
 * Checks how the driver turns a URL plus connect Properties into connection properties and into
 * the settings it hands to the engine. Probe extends CloudDriver so that a connection's
 * applyConnectionProperties only stores its two arguments in Probe's fields and opens nothing,
 * which lets the tests read back what the engine would have received. One test traces a full URL,
 * another the URLs the driver declines or rejects, and the last the DriverPropertyInfo entries
 * reported for a URL.
 */
package dratalix.jdbc.mongodbbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.jdbc.mongodbcloud.CloudDriver;
import dratalix.jdbc.mongodbcloud.MongoDBConnection;
import dratalix.mongodbcloud.adapter.ConnectionStringParser;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

/** URL and property parsing: what a URL and the connect properties give the engine. */
class BaseDriverTest {

    /**
     * JUnit gives each test a fresh temporary directory, used as the SchemaMap path so the config
     * path handed to the engine can be compared exactly.
     */
    @TempDir
    Path dir;

    /** A driver whose connections stop where the engine would open, keeping what it would get. */
    static class Probe extends CloudDriver {
        /**
         * Null until connect reaches applyConnectionProperties; a later connect overwrites it.
         */
        PersistentProperties engine;
        String configPath;

        /**
         * connect uses this factory, so the connection it builds is an anonymous MongoDBConnection
         * that records its settings instead of applying them.
         */
        @Override
        protected BaseConnectionImpl createConnectionImpl() {
            return new MongoDBConnection() {
                @Override
                public void applyConnectionProperties(PersistentProperties p, String path) {
                    engine = p;
                    configPath = path;
                }
            };
        }
    }

    /**
     * JUnit 5 creates a new test instance for each test method by default, so the recorded fields
     * start out null in every test.
     */
    private final Probe probe = new Probe();

    @Test
    void urlAndInfoReachTheEngine() throws SQLException {
        // The URL also says User=bob, and the test expects this Properties value to win.
        Properties info = new Properties();
        info.setProperty("USER", "ann@corp");
        // The URL covers a mixed-case prefix, host and port, spaces around a key and value that
        // get trimmed, double quotes keeping a semicolon inside ConfigOptions, single quotes where
        // a doubled quote stands for one, and an empty trailing entry that is accepted.
        Connection c = probe.connect("JDBC:Dratalix:MongoDB://db.example:27018;DatabaseName=shop;SchemaMap=" + dir.resolve("m")
            + ";User=bob; ReadPreference = secondary ;ConfigOptions=\"a=b;c\";Realm='it''s \"x\"';;", info);
        ConnectionProperties props = ((BaseConnection) c).implementation.properties;
        assertEquals("ann@corp", props.get("user"));
        // TransactionMode is not given, so NoTransactions is the default; the lowercase and
        // uppercase keys both find their entries.
        assertEquals("NoTransactions", props.get("TRANSACTIONMODE"));
        assertEquals(dir.resolve("m").toString(), probe.configPath);
        assertEquals("MongoDB", probe.engine.getProperty("cloudadapter"));
        // The engine's user keeps only the part before the at sign, "ann" from "ann@corp", while
        // the connection string below keeps the whole value.
        assertEquals("ann", probe.engine.getProperty("clouduser"));
        assertEquals("a=b;c", probe.engine.getProperty("cloudconfigoptions"));
        // The engine gets a single connection string, which ConnectionStringParser splits back
        // into lowercase keys.
        Properties cs = ConnectionStringParser.parse(probe.engine.getProperty("cloudconnectionstring"));
        assertEquals("db.example", cs.get("host"));
        assertEquals("27018", cs.get("port"));
        assertEquals("shop", cs.get("databasename"));
        assertEquals("ann@corp", cs.get("user"));
        assertEquals("secondary", cs.get("readpreference"));
        assertEquals("it's \"x\"", cs.get("realm"));
        c.close();
    }

    @Test
    void otherUrlsAreNotTakenAndBadOnesRefused() throws SQLException {
        // A URL for another subprotocol gives null, as the JDBC Driver contract requires, so
        // DriverManager can try other drivers.
        assertNull(probe.connect("jdbc:dratalix:cassandra://h", null));
        // Error 6200 is expected for an entry with no '=', a quote that never closes, and text
        // after a closing quote.
        assertEquals(6200, assertThrows(SQLException.class, () -> probe.connect("jdbc:dratalix:mongodb://h;name", null)).getErrorCode());
        assertEquals(6200, assertThrows(SQLException.class, () -> probe.connect("jdbc:dratalix:mongodb://h;a='b", null)).getErrorCode());
        assertEquals(6200, assertThrows(SQLException.class, () -> probe.connect("jdbc:dratalix:mongodb://h;a='b'c", null)).getErrorCode());
    }

    @Test
    void propertyInfoShowsTheGivenValuesAndTheDefaults() throws SQLException {
        Map<String, DriverPropertyInfo> infos = new HashMap<String, DriverPropertyInfo>();
        // Names are lowercased as map keys so the lookups do not depend on the case the driver
        // reports; the URL itself uses FETCHSIZE in capitals.
        for (DriverPropertyInfo i : probe.getPropertyInfo("jdbc:dratalix:mongodb://h;FETCHSIZE=7", new Properties()))
            infos.put(i.name.toLowerCase(), i);
        assertEquals("7", infos.get("fetchsize").value);
        assertEquals("NoTransactions", infos.get("transactionmode").value);
        assertEquals(3, infos.get("transactionmode").choices.length);
    }
}
