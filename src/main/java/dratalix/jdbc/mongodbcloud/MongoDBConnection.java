package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseDriver;
import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbDriver;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbProperties;
import dratalix.mongodbcloud.adapter.mongodb.MongoType;

/**
 * The connection to MongoDB through the cloud engine: the engine's MongoDB adapter gets a
 * connection string with the server, database, user and the adapter options of the URL.
 */
public class MongoDBConnection extends CloudConnection
{
    static String revision = "$Revision: #1 $";

    /** The adapter's options that a URL may carry besides the server, database and user. */
    static final String[] adapterOptions = {
        MongoDbProperties.KEY_AUTH_DATABASE, MongoDbProperties.KEY_AUTH_MECHANISM, MongoDbProperties.KEY_AUTH_REQUIRED,
        MongoDbProperties.KEY_CREDENTIAL_SOURCE, MongoDbProperties.KEY_SERVICE_PRINCIPAL, MongoDbProperties.KEY_REALM,
        MongoDbProperties.KEY_ENCRYPTION, MongoDbProperties.KEY_VALIDATE_CERTIFICATE, MongoDbProperties.KEY_KEYSTORE,
        MongoDbProperties.KEY_KEYSTORE_PASSWORD, MongoDbProperties.KEY_KEY_PASSWORD, MongoDbProperties.KEY_TRUSTSTORE,
        MongoDbProperties.KEY_TRUSTSTORE_PASSWORD, MongoDbProperties.KEY_HOST_IN_CERTIFICATE, MongoDbProperties.KEY_TCP_LINGER,
        MongoDbProperties.KEY_READ_PREFERENCE, MongoDbProperties.KEY_CLUSTER_MEMBERS, MongoDbProperties.KEY_PUSHDOWN,
        MongoDbProperties.KEY_QUERY_MODE, MongoDbProperties.KEY_DEPTH_LIMIT, MongoDbProperties.KEY_SCHEMA_FILTER,
        RefreshOptions.KEY_DIRTY_CACHE, RefreshOptions.KEY_REFRESH_SCHEMA };

    /** The name of the MongoDB type whose code (MongoType's, from 1) a column's type carries. */
    @Override
    public String getMessageByCode(int code)
    {
        // Codes start at 1, so code 1 is MongoType.values()[0]. A code of 0, or one past the last
        // type, throws ArrayIndexOutOfBoundsException.
        return MongoType.values()[code - 1].getTypeName();
    }

    @Override
    public void open() throws SQLException
    {
        StringBuilder connectionString = new StringBuilder();
        // The server, port, database, user and password are always read. Each goes to
        // appendProperty even when it is not set.
        appendProperty(connectionString, MongoDbProperties.KEY_HOST, properties.get(BaseDriver.SERVER_NAME));
        appendProperty(connectionString, MongoDbProperties.KEY_PORT, properties.get(BaseDriver.PORT_NUMBER));
        appendProperty(connectionString, MongoDbProperties.KEY_DATABASE, properties.get("databaseName"));
        appendProperty(connectionString, MongoDbProperties.KEY_USER, properties.get("user"));
        appendProperty(connectionString, MongoDbProperties.KEY_PASSWORD, properties.get("password"));
        // Only the options listed in adapterOptions reach the adapter; any other URL property is
        // not passed on.
        for (String key : adapterOptions)
            appendProperty(connectionString, key, properties.get(key));
        // CloudDatabaseMetaData reads "cloudAdapter" as the product name and builds the driver
        // name from it.
        properties.put("cloudAdapter", MongoDbDriver.PRODUCT_NAME);
        properties.put("cloudconnectionstring", connectionString.toString());
        // Called last, so both properties are set before CloudConnection.open runs.
        super.open();
    }
}
