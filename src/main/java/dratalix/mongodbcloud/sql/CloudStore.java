package dratalix.mongodbcloud.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.ConnectionStringParser;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;
import dratalix.mongodbcloud.adapter.metadata.SchemaMetadata;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.lib.FileAccess;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * One engine store: the files of a catalog (its schema map and local-store files, reached through
 * a FileAccess), the URL prefix the store was opened with ("jdbc:" when the files are kept in a
 * database table rather than on the local file system), and the identifier case of its map.
 * <p>
 * The store's SQL database is an HSQLDB database at the same location. It holds one table per
 * mapped table, declared global temporary, so each session fills its own rows from the back end
 * before the SQL engine runs a statement over them.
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
     * named hsqldb.*, sql.* and shutdown), with a table for each mapped table. Its default
     * schema is the map user's, or else the map's first schema.
     */
    public Connection openLocal(PersistentProperties props) throws SQLException
    {
        Properties settings = new Properties();
        for (Map.Entry<Object, Object> e : ConnectionStringParser.parse(props.getConnectionProperties()).entrySet())
        {
            String key = (String) e.getKey();
            if (key.startsWith("hsqldb.") || key.startsWith("sql.") || key.equals("shutdown"))
                settings.put(key, e.getValue());
        }
        settings.setProperty("user", "SA");
        settings.setProperty("password", "");
        Connection local = DriverManager.getConnection("jdbc:hsqldb:file:" + name, settings);
        defineTables(local);
        SchemaMetadata tables = map.getTables();
        String schema = map.getVisibility(props.getProperty("clouduser"));
        if (tables.getObjectCount() > 0 && tables.getObjectByName(schema) == null)
            schema = tables.getObject(0).getName();
        Statement st = local.createStatement();
        st.execute("SET SCHEMA " + quote(schema));
        st.close();
        return local;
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
                st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(p.getName()));
                for (int j = 0; j < p.getTableCount(); j++)
                {
                    TableMetadata t = p.getTable(j);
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
            return "DECIMAL(1000, " + type.getScale() + ")";
        case java.sql.Types.TIMESTAMP:
        case java.sql.Types.TIME:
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
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
