/*
 * Exercises the DDBulkLoad job against an in-memory MongoServer: loading CSV files and result sets
 * into collections, the error tolerance with its log and discard files, a start position and row
 * count, and exporting a table then loading and validating it again. Before each test a fresh
 * backend gets collections items and archive in database shop, each holding the document {_id 1,
 * pen, 5}, plus a JDBC connection to the server and a loader whose table is items. query flattens
 * the first two columns of a result into "a:b" pairs joined by spaces, so the expected contents of
 * a collection fit in one string.
 */
package dratalix.jdbc.mongodbcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import dratalix.jdbc.extensions.DDBulkLoad;
import dratalix.jdbc.extensions.DDBulkLoadFactory;

/** The bulk load job: CSV files and result sets loaded into MongoDB collections, and tables exported. */
class BulkInsertTest {

    @TempDir
    Path dir;
    private MongoServer server;
    private Connection c;
    private DDBulkLoad bulk;

    @BeforeEach
    void start() throws SQLException {
        MemoryBackend backend = new MemoryBackend();
        // Both collections start with the same pen row, so loads into either one add to it.
        for (String name : new String[] { "items", "archive" })
            backend.resolveDatabase("shop").createCollectionOrThrowIfExists(name, CollectionOptions.withDefaults())
                .addDocument(new Document("_id", 1).append("name", "pen").append("qty", 5));
        server = new MongoServer(backend);
        // The port is read from the server once it is bound, and the SchemaMap goes into the temp
        // directory.
        c = DriverManager.getConnection("jdbc:dratalix:mongodb://127.0.0.1:" + server.bind().getPort()
            + ";DatabaseName=shop;SchemaMap=" + dir.resolve("map"));
        // The loader is tied to this connection; its table can be switched between loads with
        // setTableName.
        bulk = DDBulkLoadFactory.getInstance(c);
        bulk.setTableName("items");
    }

    @AfterEach
    void stop() throws SQLException {
        c.close();
        server.shutdownNow();
    }

    /**
     * Only the first two columns are read; a SQL NULL turns into the text "null" in the joined
     * string.
     */
    private String query(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next())
                rows.add(rs.getString(1) + ":" + rs.getString(2));
        }
        return String.join(" ", rows);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), "UTF-8");
    }

    private File csv(String name, String text) throws Exception {
        // Files.write returns the written path, which becomes the File handed to load.
        return Files.write(dir.resolve(name), text.getBytes("UTF-8")).toFile();
    }

    @Test
    void csvFileAndResultSetAreLoaded() throws Exception {
        // Two lines give 2 rows: the quoted field keeps its comma, and the empty second field
        // loads as NULL, as the next query shows.
        assertEquals(2, bulk.load(csv("new.csv", "cap,7\n\"mug, big\",\n")));
        assertEquals("cap:7 mug, big:null pen:5", query("SELECT name, qty FROM items ORDER BY name"));
        bulk.setTableName("archive");
        try (Statement s = c.createStatement()) {
            // qty > 4 picks cap (7) and pen (5), while mug's NULL qty drops out; the archive rows
            // show both values in their own columns even though the select lists qty first.
            assertEquals(2, bulk.load(s.executeQuery("SELECT qty, name FROM items WHERE qty > 4")));
        }
        assertEquals("cap:7 pen:5 pen:5", query("SELECT name, qty FROM archive ORDER BY name"));
    }

    @Test
    void refusedRowsAreLoggedAndDiscardedUpToTheTolerance() throws Exception {
        // Rows 2 and 4 have qty values that are not numbers.
        File f = csv("bad.csv", "a,1\nb,x\nc,2\nd,y\n");
        bulk.setLogFile(dir.resolve("bad.log").toString());
        bulk.setDiscardFile(dir.resolve("bad.discard").toString());
        // With a tolerance of 1 the second refused row makes the load fail with 6175 and items
        // keeps only pen, yet the discard file gets both refused lines as written, and the log
        // names the row, the column and the tolerance.
        bulk.setErrorTolerance(1);
        assertEquals(6175, assertThrows(SQLException.class, () -> bulk.load(f)).getErrorCode());
        assertEquals("pen:5", query("SELECT name, qty FROM items"));
        assertEquals("b,x\nd,y\n", read("bad.discard"));
        String log = read("bad.log");
        assertTrue(log.contains("Row 2, column 2: the value x") && log.contains("tolerance"), log);
        // With -1 the same file loads: the two good rows go in and the two bad ones are left out.
        bulk.setErrorTolerance(-1);
        assertEquals(2, bulk.load(f));
        assertEquals("a:1 c:2 pen:5", query("SELECT name, qty FROM items ORDER BY name"));
    }

    @Test
    void startPositionAndNumberOfRows() throws Exception {
        // Start position 2 with 2 rows takes lines b and c of the four, and leaves a warning with
        // code 6173 on the loader.
        bulk.setStartPosition(2);
        bulk.setNumRows(2);
        assertEquals(2, bulk.load(csv("rows.csv", "a,1\nb,2\nc,3\nd,4\n")));
        assertEquals(6173, bulk.getWarnings().getErrorCode());
        assertEquals("b:2 c:3 pen:5", query("SELECT name, qty FROM items ORDER BY name"));
    }

    @Test
    void exportedTableLoadsBack() throws Exception {
        try (Statement s = c.createStatement()) {
            // A name with a comma checks that export quotes the field so it reads back as one
            // value.
            s.executeUpdate("INSERT INTO items (_id, name, qty) VALUES (2, 'cap, big', 7)");
            // Both rows are exported; a properties file named after the CSV is written next to it.
            assertEquals(2, bulk.export(dir.resolve("out.csv").toString()));
            assertTrue(Files.exists(dir.resolve("out.properties")));
            // a row that cannot be read comes before the two the back end refuses as duplicates
            Files.write(dir.resolve("out.csv"), ("9,bad,x\n" + read("out.csv")).getBytes("UTF-8"));
            // Ids 1 and 2 are still in items, so nothing goes in: the discard file ends up equal
            // to the whole CSV, the unreadable line plus both duplicates.
            bulk.setDiscardFile(dir.resolve("dup.csv").toString());
            assertEquals(0, bulk.load(dir.resolve("out.csv").toFile()));
            assertEquals(read("out.csv"), read("dup.csv"));
            s.executeUpdate("DELETE FROM items");
        }
        // With items empty, the two exported rows load; the unreadable first line is still in the
        // file and is not counted.
        assertEquals(2, bulk.load(dir.resolve("out.csv").toFile()));
        assertEquals("1:pen 2:cap, big", query("SELECT _id, name FROM items ORDER BY _id"));
        // Validation against the table the export came from reports nothing, shown by the empty
        // map.
        bulk.setConfigFile(dir.resolve("out.properties").toString());
        assertTrue(bulk.validateTableFromFile().isEmpty());
        bulk.setTableName("archive");
        // Renaming the NAME column to LABEL in the properties makes validation against archive
        // report LABEL as its only key.
        Files.write(dir.resolve("out.properties"), read("out.properties").replace("=NAME", "=LABEL").getBytes("UTF-8"));
        assertEquals("[LABEL]", bulk.validateTableFromFile().keySet().toString());
    }
}
