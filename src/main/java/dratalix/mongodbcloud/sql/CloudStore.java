package dratalix.mongodbcloud.sql;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Stream;

import dratalix.mongodbcloud.adapter.ConnectionStringParser;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.NamedDefinition;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;
import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;
import dratalix.mongodbcloud.adapter.metadata.SchemaMetadata;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.lib.FileAccess;
import dratalix.mongodbcloud.sql.lib.JdbcFileAccess;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * One engine store: the files of a catalog (its schema map and local-store files, reached through
 * a FileAccess), the URL prefix the store was opened with ("jdbc:" when the files are kept in a
 * database table rather than on the local file system), and the identifier case of its map.
 * <p>
 * The store's SQL database is an HSQLDB database at the same location (or, for a store kept in a
 * database table, kept there as well). It holds one table per mapped table, declared global
 * temporary, so each session fills its own rows from the back end before the SQL engine runs a
 * statement over them.
 */
public class CloudStore
{
    static String revision = "$Revision: #1 $";

    public final Logger logger;

    /** The store's properties. */
    public PersistentProperties config;

    private final String name;
    private final String urlPrefix;
    private final FileAccess files;
    private int identCase;

    public CloudStore(String name, String urlPrefix, FileAccess files)
    {
        this.name = name;
        this.urlPrefix = urlPrefix;
        this.files = files;
        this.logger = Logger.getLogger("dratalix.mongodbcloud.sql.store");
    }

    /**
     * A store whose files are kept as rows of table CloudDB_File in the database whose JDBC URL is
     * dsName, under the id dsid. Its SQL database is kept there too: it runs in a directory of its
     * own while the store is open, and its files are written back when its last session closes.
     */
    public CloudStore(String name, String dsName, int dsid)
    {
        this.name = name;
        // This prefix marks a table-kept store, which localPath tests.
        this.urlPrefix = "jdbc:";
        this.logger = Logger.getLogger("dratalix.mongodbcloud.sql.store");
        this.files = new JdbcFileAccess(this, dsName, dsid);
    }

    public String getName()
    {
        return name;
    }

    public FileAccess getFiles()
    {
        return files;
    }

    public String getUrlPrefix()
    {
        return urlPrefix;
    }

    /**
     * The identifier case of the map (ConnectionOptions.IDENT_CASE_UPPER or IDENT_CASE_LOWER).
     */
    public void setIdentCase(int identCase)
    {
        this.identCase = identCase;
    }

    public int getIdentCase()
    {
        return identCase;
    }

    private MetaDatabase map;

    /**
     * Opens the schema map for one session: the store's MetaDatabase, created on first use for the
     * adapter that props name, reads or builds the map and connects the session's adapters.
     */
    public synchronized SessionState openMap(PersistentProperties props)
    {
        // The map is created once per store, for the adapter named by the first session to open
        // it; synchronized so two first sessions do not create two maps.
        if (map == null)
            map = new MetaDatabase(props.getProperty("cloudadapter"), name);
        return map.open(props, this);
    }

    public MetaDatabase getMap()
    {
        return map;
    }

    /**
     * A session of the store's SQL database, opened with the HSQLDB settings of props (those
     * named hsqldb.*, sql.* and shutdown), with a table for each mapped table and the catalog
     * tables of declareCatalog. Its default schema is the map user's, or else the map's first
     * schema.
     */
    public synchronized Connection openLocal(PersistentProperties props, SessionState adapters) throws SQLException
    {
        Properties settings = new Properties();
        // Only HSQLDB settings go to the SQL database; the other connection properties stay with
        // the back end.
        for (Map.Entry<Object, Object> e : ConnectionStringParser.parse(props.getConnectionProperties()).entrySet())
        {
            String key = (String) e.getKey();
            if (key.startsWith("hsqldb.") || key.startsWith("sql.") || key.equals("shutdown"))
                settings.put(key, e.getValue());
        }
        // The SQL database user is fixed; clouduser only picks the default schema below.
        settings.setProperty("user", "SA");
        settings.setProperty("password", "");
        // localPath may first fill a directory from the table, so it runs before connecting.
        Connection local = DriverManager.getConnection("jdbc:hsqldb:file:" + localPath(), settings);
        // Schemas are created before SET SCHEMA, which must find the chosen one.
        defineTables(local);
        SchemaMetadata tables = map.getTables();
        String schema = map.getVisibility(props.getProperty("clouduser"));
        // Falls back to the first schema when the user's is not in the map; with no schemas at all
        // the name from getVisibility is kept.
        if (tables.getObjectCount() > 0 && tables.getObjectByName(schema) == null)
            schema = tables.getObject(0).getName();
        Statement st = local.createStatement();
        st.execute("SET SCHEMA " + quote(schema));
        st.close();
        declareCatalog(local, adapters);
        // counted once open: the last session that closeLocal closes shuts the database down
        localCount++;
        return local;
    }

    /**
     * The files of the SQL database that a store kept in a database table keeps there.
     */
    static final String[] LOCAL_FILES = { ".properties", ".script", ".data", ".backup", ".lobs" };

    /** For a store kept in a database table, the directory of its SQL database while it is open. */
    private Path localDir;
    private int localCount;

    /**
     * The path of the SQL database: the store's name, or for a store kept in a database table a
     * directory of its own, filled from the table when the store's first session opens it.
     */
    private String localPath() throws SQLException
    {
        // For a store on the file system, the name is the database path itself.
        if (!"jdbc:".equals(urlPrefix))
            return name;
        // Files inside the directory are named after the last path element, while the table holds
        // them under the full name.
        String base = new File(name).getName();
        // Only the first session fills the directory; later sessions use it while localDir is set.
        if (localDir == null)
        {
            try
            {
                localDir = Files.createTempDirectory("clouddb");
                // Files missing in the table are skipped, so a new store starts with an empty
                // database.
                for (String ext : LOCAL_FILES)
                    if (files.exists(name + ext))
                        try (InputStream in = files.open(name + ext))
                        {
                            Files.copy(in, localDir.resolve(base + ext));
                        }
            }
            catch (IOException e)
            {
                // SQL state 08001 reports the failure as one to establish the connection.
                throw new SQLException(e.getMessage(), "08001", e);
            }
        }
        return localDir.resolve(base).toString();
    }

    /**
     * Closes a session that openLocal gave. When a store kept in a database table closes its last
     * one, its SQL database is shut down and its files written back to the table.
     */
    public synchronized void closeLocal(Connection local) throws SQLException
    {
        // The count goes down first, for every store; only the last close of a table-kept store
        // goes on to write the files back.
        if (--localCount > 0 || localDir == null)
        {
            local.close();
            return;
        }
        Statement st = local.createStatement();
        // HSQLDB writes out and closes its files on SHUTDOWN, which must happen before they are
        // copied.
        st.execute("SHUTDOWN");
        st.close();
        local.close();
        String base = new File(name).getName();
        try
        {
            for (String ext : LOCAL_FILES)
            {
                Path file = localDir.resolve(base + ext);
                // Files the database no longer has are deleted from the table, so the stored set
                // matches the directory.
                if (Files.exists(file))
                    try (OutputStream out = files.create(name + ext))
                    {
                        Files.copy(file, out);
                    }
                else if (files.exists(name + ext))
                    files.delete(name + ext);
            }
            try (Stream<Path> paths = Files.walk(localDir))
            {
                // Reverse order deletes files before their directory; File.delete reports failure
                // by returning false, which is not checked.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // Cleared so that the next opening fills a new directory from the table.
            localDir = null;
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /**
     * Creates the tables of the map that the database does not have yet.
     */
    private void defineTables(Connection local) throws SQLException
    {
        SchemaMetadata tables = map.getTables();
        Statement st = local.createStatement();
        try
        {
            for (int i = 0; i < tables.getObjectCount(); i++)
            {
                PackageMetadata p = tables.getObject(i);
                // An existing schema or table is left as it is; only what the map adds is created.
                st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(p.getName()));
                for (int j = 0; j < p.getTableCount(); j++)
                {
                    TableMetadata t = p.getTable(j);
                    // Global temporary: the definition is shared, but each session sees only its
                    // own rows, and PRESERVE ROWS keeps them across commits.
                    StringBuilder ddl = new StringBuilder("CREATE GLOBAL TEMPORARY TABLE IF NOT EXISTS ");
                    ddl.append(qualifiedName(t)).append('(');
                    for (int k = 0; k < t.getColumnCount(); k++)
                    {
                        ColumnMeta c = t.getColumn(k);
                        ddl.append(k == 0 ? "" : ", ").append(quote(c.getName())).append(' ')
                            .append(columnType(c.getColumnDef().getSqlType()));
                    }
                    st.execute(ddl.append(") ON COMMIT PRESERVE ROWS").toString());
                }
            }
        }
        finally
        {
            st.close();
        }
    }

    /**
     * Declares the session's tables PRIMARYKEYS, CROSSREFERENCE and PROCEDURES, each with the
     * columns of INFORMATION_SCHEMA.SYSTEM_&lt;name&gt;, and fills them with what the SQL database
     * does not hold: the key columns of the mapped tables, the relations of child tables to their
     * parents, and the adapters' procedures (in the session's schema), which return rows.
     */
    private void declareCatalog(Connection local, SessionState adapters) throws SQLException
    {
        Statement st = local.createStatement();
        try
        {
            // Local temporary tables are declared per session, in schema SESSION; WITH NO DATA
            // takes only the columns.
            for (String view : new String[] { "PRIMARYKEYS", "CROSSREFERENCE", "PROCEDURES" })
                st.execute("DECLARE LOCAL TEMPORARY TABLE " + view + " AS (SELECT * FROM INFORMATION_SCHEMA.SYSTEM_" + view
                    + ") WITH NO DATA ON COMMIT PRESERVE ROWS");
        }
        finally
        {
            st.close();
        }
        SchemaMetadata tables = map.getTables();
        try (PreparedStatement keys = local.prepareStatement(
                "INSERT INTO SESSION.PRIMARYKEYS VALUES (CURRENT_CATALOG, ?, ?, ?, ?, NULL)"))
        {
            for (int i = 0; i < tables.getObjectCount(); i++)
                for (int j = 0; j < tables.getObject(i).getTableCount(); j++)
                {
                    TableMetadata t = tables.getObject(i).getTable(j);
                    ColumnMeta[] key = t.getKeyColumns();
                    for (int k = 0; k < key.length; k++)
                    {
                        keys.setString(1, t.getPackage().getName());
                        keys.setString(2, t.getName());
                        keys.setString(3, key[k].getName());
                        // Key sequences start at 1: a two-column key gives 1 and 2.
                        keys.setInt(4, k + 1);
                        keys.executeUpdate();
                    }
                }
        }
        try (PreparedStatement refs = local.prepareStatement("INSERT INTO SESSION.CROSSREFERENCE VALUES"
                + " (CURRENT_CATALOG, ?, ?, ?, CURRENT_CATALOG, ?, ?, ?, ?, ?, ?, ?, NULL, ?)"))
        {
            // One row per key part, in key-part order.
            for (int i = 0; i < tables.getRelationCount(); i++)
            {
                RelationshipInfo rel = tables.getRelation(i);
                for (int k = 0; k < rel.getParentAttributeCount(); k++)
                {
                    refs.setString(1, rel.getParentDefinition().getPackage().getName());
                    refs.setString(2, rel.getParentDefinition().getName());
                    refs.setString(3, rel.getParentAttribute(k).getName());
                    refs.setString(4, rel.getChildDefinition().getPackage().getName());
                    refs.setString(5, rel.getChildDefinition().getName());
                    refs.setString(6, rel.getChildAttribute(k).getName());
                    refs.setInt(7, k + 1);
                    // The update rule is no action; the delete rule below cascades.
                    refs.setInt(8, DatabaseMetaData.importedKeyNoAction);
                    // the child rows are elements of the parent document, deleted with it
                    refs.setInt(9, DatabaseMetaData.importedKeyCascade);
                    refs.setString(10, rel.getName());
                    refs.setInt(11, DatabaseMetaData.importedKeyNotDeferrable);
                    refs.executeUpdate();
                }
            }
        }
        try (PreparedStatement procedures = local.prepareStatement("INSERT INTO SESSION.PROCEDURES VALUES"
                + " (CURRENT_CATALOG, CURRENT_SCHEMA, ?, NULL, NULL, NULL, NULL, ?, ?, NULL)"))
        {
            // The same name fills the procedure name and the specific name.
            for (int i = 0; i < adapters.size(); i++)
                for (NamedDefinition d : adapters.getAt(i).getColumns())
                {
                    procedures.setString(1, d.getName());
                    procedures.setInt(2, DatabaseMetaData.procedureReturnsResult);
                    procedures.setString(3, d.getName());
                    procedures.executeUpdate();
                }
        }
    }

    /**
     * The SQL type of a local column: the mapped type, with the largest length for character and
     * binary types, so that no value the back end returns is refused as too long.
     */
    static String columnType(SqlType type)
    {
        switch (type.getSqlType())
        {
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.LONGVARCHAR:
            return "VARCHAR(16777216)";
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
            return "VARBINARY(16777216)";
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            // Precision is fixed at 1000; the scale is the mapped type's.
            return "DECIMAL(1000, " + type.getScale() + ")";
        case java.sql.Types.TIMESTAMP:
        case java.sql.Types.TIME:
            // Nine fractional digits keep nanoseconds, the finest part java.sql.Timestamp holds.
            return type.getTypeName() + "(9)";
        default:
            return type.getTypeName();
        }
    }

    /**
     * The quoted schema and table name of a mapped table.
     */
    public static String qualifiedName(TableMetadata t)
    {
        return quote(t.getPackage().getName()) + "." + quote(t.getName());
    }

    public static String quote(String identifier)
    {
        // Embedded quotes are doubled: a"b becomes "a""b", and the case is kept as given.
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
