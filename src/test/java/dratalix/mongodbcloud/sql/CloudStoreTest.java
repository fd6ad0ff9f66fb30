/*
 * Exercises CloudStore, which keeps the engine's files as rows of a CloudDB_File table in an
 * HSQLDB server, keyed by persistence id and file name. One in-memory HSQLDB server is started for
 * the whole class on a probed port, and the table is created once. The MongoDB tests connect
 * through the JDBC driver with persistenceInfo and persistenceID in the URL, then inspect the
 * table directly. Other tests use a store's FileAccess to write, read, rename and delete files,
 * and one closes the store's database sessions from outside.
 */
package dratalix.mongodbcloud.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import dratalix.mongodbcloud.sql.lib.FileAccess;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

/** The engine's files kept as rows of CloudDB_File in an HSQLDB server database (persistenceInfo). */
class CloudStoreTest {

    static Server files;
    static String filesUrl;

    @TempDir
    Path dir;

    @BeforeAll
    static void startFilesDatabase() throws Exception {
        // Binding port 0 and then closing the socket yields a port that was free a moment ago,
        // which the HSQLDB server then uses.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        files = new Server();
        files.setLogWriter(null);
        files.setErrWriter(null);
        files.setSilent(true);
        files.setDatabaseName(0, "files");
        files.setDatabasePath(0, "mem:files");
        files.setAddress("127.0.0.1");
        files.setPort(port);
        files.start();
        filesUrl = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/files";
        try (Connection c = DriverManager.getConnection(filesUrl); Statement s = c.createStatement()) {
            // Rows are keyed by (UserDSID, Name), so each persistence id has its own copy of every
            // path; Compressed records how Content is stored.
            s.execute("CREATE TABLE CloudDB_File (UserDSID INTEGER NOT NULL, Name VARCHAR(1024) NOT NULL,"
                + " Compressed INTEGER NOT NULL, Content BLOB, TimeLastModified BIGINT NOT NULL, PRIMARY KEY (UserDSID, Name))");
        }
    }

    @AfterAll
    static void stopFilesDatabase() {
        files.stop();
    }

    private static TreeSet<String> tables(String url) throws Exception {
        TreeSet<String> names = new TreeSet<String>();
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
            while (rs.next())
                names.add(rs.getString("TABLE_NAME"));
        }
        return names;
    }

    /**
     * Returns the selected columns of the row for one id and name, or an empty list when there is
     * none. A Blob is cut to its first two bytes, which is enough to check a header.
     */
    private static List<Object> row(int dsid, String name, String columns) throws Exception {
        List<Object> values = new ArrayList<Object>();
        try (Connection c = DriverManager.getConnection(filesUrl); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT " + columns + " FROM CloudDB_File WHERE UserDSID = " + dsid + " AND Name = '" + name + "'")) {
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    values.add(rs.getObject(i) instanceof java.sql.Blob ? ((java.sql.Blob) rs.getObject(i)).getBytes(1, 2) : rs.getObject(i));
        }
        return values;
    }

    /** A MongoDB server with collection orders in database shop, the URL of a map at dir/shop kept under dsid. */
    private String mongo(MemoryBackend backend, int dsid, MongoServer[] server) {
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders", CollectionOptions.withDefaults())
            .addDocument(new Document("_id", 1).append("item", "pen"));
        server[0] = new MongoServer(backend);
        // The dsid passed in keys the rows that the test reads, and each test uses different ids
        // in the shared table.
        return "jdbc:dratalix:mongodb://127.0.0.1:" + server[0].bind().getPort() + ";DatabaseName=shop;SchemaMap="
            + dir.resolve("shop") + ";persistenceInfo=" + filesUrl + ";persistenceID=" + dsid;
    }

    private static void addItems(MemoryBackend backend) {
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("items", CollectionOptions.withDefaults())
            .addDocument(new Document("_id", 1).append("sku", "P-1"));
    }

    @Test
    void mapIsWrittenToTheDatabaseAndReadBackByTheNextConnection() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer[] server = new MongoServer[1];
        String url = mongo(backend, 7, server);
        try {
            // The first connection samples MongoDB and builds the map, which lists ORDERS.
            assertTrue(tables(url).contains("ORDERS"));
            String location = dir.resolve("shop").toString();
            // The map's four files are rows named by the SchemaMap location plus each suffix, all
            // under id 7.
            for (String file : new String[] { ".config", ".MongoDB.native", ".script", ".properties" })
                assertEquals(1, row(7, location + file, "Name").size(), file);
            try (java.util.stream.Stream<Path> onDisk = Files.list(dir)) {
                // Nothing is written to the directory on disk.
                assertEquals(0, onDisk.count());
            }
            addItems(backend);
            TreeSet<String> again = tables(url);
            assertTrue(again.contains("ORDERS"), again.toString());
            // A collection added after the map was built stays invisible, because the next
            // connection reads the stored map.
            assertFalse(again.contains("ITEMS"), again.toString());
            // the map comes from its row: without it the next connection samples MongoDB again
            try (Connection c = DriverManager.getConnection(filesUrl); Statement s = c.createStatement()) {
                s.execute("DELETE FROM CloudDB_File WHERE Name = '" + location + ".MongoDB.native'");
            }
            assertTrue(tables(url).contains("ITEMS"));
        } finally {
            server[0].shutdownNow();
        }
    }

    @Test
    void forceNewRebuildsTheMapWithACollectionAddedSince() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer[] server = new MongoServer[1];
        String url = mongo(backend, 8, server);
        try {
            assertFalse(tables(url).contains("ITEMS"));
            addItems(backend);
            // ForceNew samples MongoDB again even though stored rows exist. The rebuilt map
            // replaces those rows, so a plain connection afterwards also lists ITEMS.
            assertTrue(tables(url + ";CreateMap=ForceNew").contains("ITEMS"));
            assertTrue(tables(url).contains("ITEMS"));
        } finally {
            server[0].shutdownNow();
        }
    }

    @Test
    void eachPersistenceIdHasItsOwnStoreAndAFailedConnectDropsItsStore() throws Exception {
        MongoServer[] server = new MongoServer[1];
        String url = mongo(new MemoryBackend(), 21, server);
        String location = dir.resolve("shop").toString();
        // The first connection stays open for the whole test, so the store for id 21 is in use
        // while the others are made.
        try (Connection first = DriverManager.getConnection(url)) {
            tables(url.replace("persistenceID=21", "persistenceID=22"));
            // A connection under id 22 writes its own .config row rather than sharing id 21's.
            assertEquals(1, row(22, location + ".config", "Name").size());
            PersistentProperties props = new PersistentProperties();
            props.setProperty(CloudSession.PERSISTENCE_INFO_KEY, filesUrl);
            props.setProperty(CloudSession.PERSISTENCE_ID_KEY, "23");
            // The test holds the store that getStore returns for id 23 before the failing connect.
            CloudStore made = ConnectionFactory.getStore(location, props);
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("persistenceID=21", "persistenceID=23") + ";CreateMap=Bogus"));
            // A connect with an unknown CreateMap value fails, and afterwards getStore hands out a
            // different instance: the failed connect dropped the cached store for id 23.
            assertNotSame(made, ConnectionFactory.getStore(location, props));
        } finally {
            server[0].shutdownNow();
        }
    }

    private static void write(FileAccess files, String name, String text) throws Exception {
        try (OutputStream out = files.create(name)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(FileAccess files, String name) throws Exception {
        try (InputStream in = files.open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void nativeFilesAreStoredCompressed() throws Exception {
        FileAccess files = new CloudStore("/s/a", filesUrl, 9).getFiles();
        String map = "abc".repeat(1000);
        write(files, "/s/a.m.native", map);
        write(files, "/s/a.config", "<Database/>");
        List<Object> stored = row(9, "/s/a.m.native", "Compressed, Content");
        assertEquals(1, stored.get(0));
        // A .native file is stored with Compressed = 1 and content that begins with the gzip
        // header bytes. The .config file is stored as written, with Compressed = 0, and both read
        // back unchanged.
        assertArrayEquals(new byte[] { 0x1f, (byte) 0x8b }, (byte[]) stored.get(1));
        assertEquals(0, row(9, "/s/a.config", "Compressed").get(0));
        assertEquals(map, read(files, "/s/a.m.native"));
        assertEquals("<Database/>", read(files, "/s/a.config"));
    }

    @Test
    void renameReplacesTheTargetAndDeleteRemoves() throws Exception {
        FileAccess files = new CloudStore("/s/b", filesUrl, 10).getFiles();
        write(files, "/s/b.new", "new");
        write(files, "/s/b.script", "old");
        // rename overwrites an existing target: the old script text is gone and the source name no
        // longer exists.
        files.rename("/s/b.new", "/s/b.script");
        assertFalse(files.exists("/s/b.new"));
        assertEquals("new", read(files, "/s/b.script"));
        assertTrue(files.lastModified("/s/b.script") > 0);
        files.delete("/s/b.script");
        assertFalse(files.exists("/s/b.script"));
        // lastModified is positive for a stored file and -1 once the file is deleted.
        assertEquals(-1, files.lastModified("/s/b.script"));
    }

    @Test
    void aDroppedPooledConnectionIsReplacedAndTheCallRetried() throws Exception {
        FileAccess files = new CloudStore("/s/c", filesUrl, 11).getFiles();
        write(files, "/s/c.config", "kept");
        try (Connection c = DriverManager.getConnection(filesUrl); Statement s = c.createStatement()) {
            // SESSION_ID() identifies this test's own session, so every other session, including
            // any the store keeps, can be listed and closed.
            ResultSet rs = s.executeQuery("VALUES SESSION_ID()");
            rs.next();
            long me = rs.getLong(1);
            List<Long> others = new ArrayList<Long>();
            rs = s.executeQuery("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS");
            while (rs.next())
                if (rs.getLong(1) != me)
                    others.add(rs.getLong(1));
            // The list must not be empty, so at least one other session was open when they were
            // closed.
            assertFalse(others.isEmpty());
            for (long id : others)
                s.execute("ALTER SESSION " + id + " CLOSE");
        }
        // The store's next calls meet closed sessions and still succeed, reading back what was
        // written before.
        assertTrue(files.exists("/s/c.config"));
        assertEquals("kept", read(files, "/s/c.config"));
    }
}
