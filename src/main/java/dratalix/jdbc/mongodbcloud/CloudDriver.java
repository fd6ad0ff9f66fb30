package dratalix.jdbc.mongodbcloud;

import dratalix.jdbc.mongodbbase.BaseConnectionImpl;
import dratalix.jdbc.mongodbbase.ConnectionProperties;

/**
 * The driver of the cloud engine over MongoDB: it takes the URLs
 * <code>jdbc:dratalix:mongodb://host[:port][;name=value]...</code> and opens a
 * {@link MongoDBConnection} for each.
 */
public class CloudDriver extends ConfigurableDriver
{
    static String revision = "$Revision: #1 $";

    @Override
    protected String getSubprotocol()
    {
        // Used in the URLs the driver takes, in getURL, and as the last fallback for the logger's
        // name.
        return "mongodb";
    }

    @Override
    protected BaseConnectionImpl createConnectionImpl()
    {
        // Every connection gets its own MongoDBConnection.
        return new MongoDBConnection();
    }

    /**
     * The name the connection's logger is named after: the schema map location, else the
     * database name, else the subprotocol.
     */
    @Override
    protected String loggingDatabase(ConnectionProperties props)
    {
        // The schema map location is tried first, then the database name. "mongodb" is the last
        // choice, so the name is never empty.
        return CloudConnection.firstNonEmpty(
            CloudConnection.firstNonEmpty(CloudConnection.schemaMapLocation(props), props.get("databaseName")), getSubprotocol());
    }
}
