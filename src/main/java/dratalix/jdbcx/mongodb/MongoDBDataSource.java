package dratalix.jdbcx.mongodb;

import java.sql.Driver;

import dratalix.jdbc.mongodb.MongoDBDriver;
import dratalix.jdbc.mongodbcloud.CloudConnection;
import dratalix.jdbcx.mongodbcloud.CloudDataSource;

/**
 * The DataSource of the MongoDB driver: its connections are MongoDBDriver's, with the data
 * source's properties. MongoDBDataSourceFactory makes it again from its JNDI reference.
 */
public class MongoDBDataSource extends CloudDataSource
{
    private static final long serialVersionUID = 1L;

    static String revision = "$Revision: #1 $";

    /**
     * Every instance shares one driver; being static, it is not part of the serialized form.
     */
    private static final Driver driver = new MongoDBDriver();

    @Override
    protected Driver getDriver()
    {
        return driver;
    }

    @Override
    protected String getUrlPrefix()
    {
        // BaseDataSource follows this with ";" and the subclass's name=value pairs.
        return "jdbc:dratalix:mongodb://";
    }

    /**
     * The name the connections' logger is named after, as the driver names it: the schema map
     * location, else the database name, else the subprotocol.
     */
    @Override
    protected String getActualDatabaseName()
    {
        // The schema map wins over the database name, and "mongodb" is used only when both are
        // empty.
        return CloudConnection.firstNonEmpty(CloudConnection.firstNonEmpty(getSchemaMap(), getDatabaseName()), "mongodb");
    }
}
