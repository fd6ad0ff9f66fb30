package dratalix.mongodbcloud.adapter.mongodb;

import java.util.Hashtable;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.AbstractTable;
import dratalix.mongodbcloud.adapter.Command;
import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.MetadataBuilder;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoTable;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaSource;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbutil.PropertyFileLoader;
import dratalix.mongodbutil.PropertyLoadException;

public class MongoDbDriver extends DatabaseAdapter {

    private static String revision = "$Revision: #4 $";

    public final static String PRODUCT_NAME = "MongoDB";

    public static final String BUILD_ID;

    static {
        // "????" is kept as the build id when the properties file cannot be loaded. Load errors
        // are deliberately ignored so that class initialisation never fails. The file lies beside
        // the JDBC driver class, dratalix.jdbc.mongodb.MongoDBDriver; it is named by its absolute
        // resource path, so this class does not need the driver class to find it.
        String tempBuildId = "????";
        try {
            PropertyFileLoader props = new PropertyFileLoader(MongoDbDriver.class, "/dratalix/jdbc/mongodb/mongodb.properties");
            tempBuildId = props.load().getProperty("buildid", tempBuildId);
        } catch (PropertyLoadException napfpe) {
        }
        BUILD_ID = tempBuildId;
    }

    /**
     * This static cache is shared by every driver instance and lives for the life of the JVM.
     * Entries are never evicted. MetaDatabase relies on getting the same object back for the same
     * option string, because the pending flags it reads are set on the object the node got.
     */
    private static Hashtable<String, MetaDataOptions> databaseCache = new Hashtable<String, MetaDataOptions>();

    private final Logger logger;

    private final ExceptionFactory helper;

    public MongoDbDriver(final String driverName) {
        logger = Logger.getLogger("datadirect.cloud.adapter." + driverName);
        helper = new ExceptionFactory(logger);
    }

    /**
     * Each call parses a new object: a session changes its options (login database, transport
     * mode, service principal, depth limit), so sessions must not share them.
     */
    @Override
    public RefreshOptions createSession(String qualifier) throws SqlException {
        // A null qualifier is parsed as "".
        if (qualifier == null)
            qualifier = "";
        return new MongoDbProperties(qualifier, helper);
    }

    @Override
    public DataAdapter createNode(SessionState owner, RefreshOptions props,
            MetaDatabase schema) throws SqlException {
        MongoDbProperties mdbProps = (MongoDbProperties) props;
        return new MongoDbSession(this, owner, mdbProps, schema);
    }

    @Override
    public ConnectionOptions parseOptions(String metaDataOptions)
            throws SqlException {
        // A null options string shares the cache entry of the empty string.
        if (metaDataOptions == null)
            metaDataOptions = "";
        MetaDataOptions result = databaseCache.get(metaDataOptions);
        if (result == null) {
            result = new MetaDataOptions(metaDataOptions, helper);
            databaseCache.put(metaDataOptions, result);
        }
        return result;
    }

    @Override
    public NativeMetadata buildSchema(MetaDatabase adapter, ConnectionOptions opts) throws SqlException {
        return createMetaData(adapter, opts);
    }

    /**
     * A new, empty native metadata for the catalog.
     */
    public MongoDbMetaData createMetaData(MetaDatabase adapter, ConnectionOptions opts) throws SqlException {
        return new MongoDbMetaData(adapter, this, (MetaDataOptions) opts);
    }

    @Override
    public AbstractTable createRequest(PackageMetadata xrdTable) throws SqlException {
        return new MongoDbTable(xrdTable);
    }

    @Override
    public Command createCommand() throws SqlException {
        return new NoOpAdapter();
    }

    public ExceptionFactory getHelper() {
        return helper;
    }

    @Override
    public Schema loadOptions(String reference, boolean dereference) {
        return new Schema(reference, null, dereference);
    }

    @Override
    public Table createSchemaContext(String refName, Schema options,
            SchemaSource info, boolean imported) {
        return new MongoTable(refName, options, info, imported);
    }

    @Override
    public Column loadSchemaTool(String name, String query, final boolean isSquery)
            throws SqlException {
        return new MongoColumn(name, query, isSquery);
    }

    @Override
    public boolean supportsSchemaTools() {
        return true;
    }


    @Override
    public MetadataBuilder getMetadata() {
        return new NameResolver();
    }

    @Override
    public void configureSettings(final PersistentProperties req) {
        super.configureSettings(req);
        req.setProperty("sql.pad_space", false);
        // The default mask is applied only when the caller has not set one. An explicit value,
        // including 0, is preserved.
        if (req.getProperty("clouddisablefeatures") == null) {
            // default feature-disable mask
            req.setProperty("clouddisablefeatures", 119);
        }
    }

}
