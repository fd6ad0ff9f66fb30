/*
 * Exercises MetaDatabase configuration. A config file written by DatabaseXmlWriter next to a
 * catalog path is read back into map and user settings. open fails without writing a config when
 * cloudcreatedb is No, and it also fails when the adapter name has no registered factory.
 * mergeSchemaFilter moves a schemafilter from the connection string into the config options. The
 * @TempDir field gives each test its own directory, so the cat.config from the first test is
 * absent in the second.
 */
package dratalix.mongodbcloud.adapter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.mongodbcloud.adapter.AbstractTable;
import dratalix.mongodbcloud.adapter.Command;
import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.sql.CloudStore;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.lib.FileSink;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

class MetaDatabaseConfigTest {

    @TempDir
    Path dir;

    /** A back end that is never reached: open fails before it would be used. */
    public static class IdleAdapter extends DatabaseAdapter {
        /**
         * Every method returns null; the class only has to exist under the name passed to
         * registerFactory in the open test.
         */
        public IdleAdapter(String productName) {
        }

        public RefreshOptions createSession(String url) { return null; }
        public DataAdapter createNode(SessionState s, RefreshOptions o, MetaDatabase p) { return null; }
        public ConnectionOptions parseOptions(String url) { return null; }
        public NativeMetadata buildSchema(MetaDatabase p, ConnectionOptions o) { return null; }
        public AbstractTable createRequest(PackageMetadata m) { return null; }
        public Command createCommand() { return null; }
        public MetadataBuilder getMetadata() { return null; }
    }

    @Test
    void configWrittenIsReadBack() throws Exception {
        String catalog = dir.resolve("cat").toString();
        // The config file sits at the catalog path plus .config; judging by the assertions below,
        // writeDatabase takes the type, user, map name, session options, config options and a null
        // schema list before the stream.
        try (OutputStream out = new FileOutputStream(catalog + ".config")) {
            new DatabaseXmlWriter(new ErrorFactory(Logger.getLogger("test")))
                .writeDatabase("MongoDB", "ann", "MAPS", "host=h;port=1", "(uppercaseidentifiers=true;)", null, out);
        }

        MetaDatabase db = new MetaDatabase("test", catalog);
        // bob does not appear in the written file; the later assertions show how such a user is
        // treated.
        db.readConfigFile(FileSink.getInstance(), null, "bob");

        MapDefinition map = db.getMapConfig();
        assertEquals("MAPS", map.getName());
        assertEquals("MongoDB", map.getType());
        assertEquals("host=h;port=1", map.getSessionOptions());
        assertEquals("(uppercaseidentifiers=true;)", map.getConfigOptions());
        assertNull(map.getSchemas());

        SchemaSettings ann = db.getUser("ann");
        assertEquals("MAPS", ann.getDefaultSchema());
        // ann uses two schemas, with MAPS as the default and PUBLIC at index 1.
        assertEquals(2, ann.getUseSchemaCount());
        assertEquals("PUBLIC", ann.getUseSchema(1).getName());
        // An unknown user is added with the settings of the first one.
        assertEquals("MAPS", db.getVisibility("bob"));
        // Asking getVisibility about an unknown name yields PUBLIC and does not add that user, so
        // the count stays at two, ann and bob.
        assertEquals("PUBLIC", db.getVisibility("nobody"));
        assertEquals(2, db.getUserCount());
    }

    @Test
    void openWithoutConfigFailsInModeNoAndForUnknownAdapters() {
        // The adapter is made known by class name, and the store uses the file: scheme on the
        // temporary catalog.
        MetaDatabase.registerFactory("Idle", IdleAdapter.class.getName());
        String catalog = dir.resolve("cat").toString();
        CloudStore store = new CloudStore(catalog, "file:", FileSink.getInstance());
        PersistentProperties props = new PersistentProperties();
        props.setProperty("cloudadapter", "Idle");
        props.setProperty("cloudschema", "MAPS");
        props.setProperty("cloudconnectionstring", "host=h");
        // With cloudcreatedb set to No and no config present, open throws SqlException -465 and
        // leaves no cat.config behind.
        props.setProperty("cloudcreatedb", "No");

        SqlException e = assertThrows(SqlException.class, () -> new MetaDatabase("test", catalog).open(props, store));
        assertEquals(-465, e.getErrorCode());
        assertFalse(Files.exists(dir.resolve("cat.config")));

        // An adapter name that was never registered fails earlier, with DriverException -9270.
        props.setProperty("cloudadapter", "Missing");
        assertEquals(-9270, assertThrows(DriverException.class,
            () -> new MetaDatabase("test", catalog).open(props, store)).getErrorCode());
    }

    @Test
    void schemaFilterOfTheConnectionStringJoinsTheConfigOptions() {
        // The schemafilter entry is taken out of the connection string and added inside the
        // parentheses, with a semicolon inserted only when one is missing. Null options yield just
        // the filter, a schemafilter already in the options is kept, and no filter leaves the
        // options unchanged.
        assertEquals("(a=1;schemafilter=d1,d2)", MetaDatabase.mergeSchemaFilter("host=h;schemafilter=d1,d2;port=1", "(a=1)"));
        assertEquals("(a=1;schemafilter=d1)", MetaDatabase.mergeSchemaFilter("host=h;schemafilter=d1", "(a=1;)"));
        assertEquals("(schemafilter=d1)", MetaDatabase.mergeSchemaFilter("host=h;schemafilter=d1", null));
        assertEquals("(schemafilter=x)", MetaDatabase.mergeSchemaFilter("host=h;schemafilter=d1", "(schemafilter=x)"));
        assertEquals("(a=1)", MetaDatabase.mergeSchemaFilter("host=h", "(a=1)"));
    }
}
