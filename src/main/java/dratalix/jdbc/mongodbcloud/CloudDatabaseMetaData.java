package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseDatabaseMetaData;
import dratalix.jdbc.mongodbbase.BaseDriver;

/**
 * The DatabaseMetaData of a cloud connection: the product is the connection's adapter (e.g.
 * MongoDB) with the engine's version, the driver is CloudDriver, transactions are those of the
 * connection's transaction mode, and a read only connection makes the database read only.
 */
public class CloudDatabaseMetaData extends BaseDatabaseMetaData
{
    static String revision = "$Revision: #1 $";

    private final CloudConnection connection;

    /**
     * This instance is used only for the subprotocol and the version numbers.
     */
    private final CloudDriver driver = new CloudDriver();

    public CloudDatabaseMetaData(CloudConnection connection)
    {
        super(connection);
        this.connection = connection;
    }

    /** The engine's version, e.g. "2.7.4". */
    private String engineVersion()
    {
        return connection.getEngine().getServerVersion();
    }

    /** The part index (0 major, 1 minor) of the engine's version, 0 when it has none. */
    private int engineVersionPart(int index)
    {
        // "2.7.4" splits into "2", "7" and "4", giving major 2 and minor 7. A missing or empty
        // part gives 0.
        String[] parts = engineVersion().split("[^0-9]+");
        return index < parts.length && parts[index].length() > 0 ? Integer.parseInt(parts[index]) : 0;
    }

    /** The URL of the connection's server and database. */
    @Override
    public String getURL() throws SQLException
    {
        String port = connection.properties.get(BaseDriver.PORT_NUMBER);
        String database = connection.properties.get("databaseName");
        return "jdbc:dratalix:" + driver.getSubprotocol() + "://" + connection.properties.get(BaseDriver.SERVER_NAME)
            + (port == null ? "" : ":" + port) + (database == null ? "" : ";DatabaseName=" + database);
    }

    /**
     * MongoDBConnection.open sets "cloudAdapter" before it opens the connection.
     */
    @Override public String getDatabaseProductName() throws SQLException { return connection.properties.get("cloudAdapter"); }
    /** The engine's version, then the driver's build and the engine's as formatVersion writes them from "(version)". */
    @Override public String getDatabaseProductVersion() throws SQLException { return engineVersion() + connection.formatVersion("(" + engineVersion() + ")"); }
    @Override public int getDatabaseMajorVersion() throws SQLException { return engineVersionPart(0); }
    @Override public int getDatabaseMinorVersion() throws SQLException { return engineVersionPart(1); }
    /**
     * With the adapter product named MongoDB this gives "Dratalix MongoDB JDBC Driver".
     */
    @Override public String getDriverName() throws SQLException { return "Dratalix " + getDatabaseProductName() + " JDBC Driver"; }
    /** major.minor and the build id of the driver's properties. */
    @Override public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion() + " (" + BaseDriver.resolveAdapterKey(driver.getSubprotocol()) + ")"; }
    @Override public int getDriverMajorVersion() { return driver.getMajorVersion(); }
    /**
     * Both driver numbers come from CloudDriver, not from the engine.
     */
    @Override public int getDriverMinorVersion() { return driver.getMinorVersion(); }
    /** Only BatchEmulated holds the writes until commit; Ignore commits each one and NoTransactions refuses. */
    @Override public boolean supportsTransactions() throws SQLException { return connection.getTransactionMode() == CloudConnection.transactionBatchEmulatedCode; }
}
