package dratalix.mongodbcloud.adapter.mongodb;

import java.util.Hashtable;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.AdapterCommand;
import dratalix.mongodbcloud.adapter.AdapterConnection;
import dratalix.mongodbcloud.adapter.AdapterContext;
import dratalix.mongodbcloud.adapter.AdapterDriver;
import dratalix.mongodbcloud.adapter.AdapterOptions;
import dratalix.mongodbcloud.adapter.AdapterProperties;
import dratalix.mongodbcloud.adapter.AdapterTable;
import dratalix.mongodbcloud.adapter.metadata.AdapterMetadata;
import dratalix.mongodbcloud.adapter.metadata.MetadataCatalog;
import dratalix.mongodbcloud.adapter.metadata.MetadataNameResolver;
import dratalix.mongodbcloud.adapter.metadata.TableDefinition;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoSchemaContext;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoSchemaTool;
import dratalix.mongodbcloud.adapter.schematool.SchemaContext;
import dratalix.mongodbcloud.adapter.schematool.SchemaInfo;
import dratalix.mongodbcloud.adapter.schematool.SchemaReference;
import dratalix.mongodbcloud.adapter.schematool.SchemaTool;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbutil.PropertyFileLoader;
import dratalix.mongodbutil.PropertyLoadException;

public class MongoDbDriver extends AdapterDriver {

    private static String revision = "$Revision: #4 $";

    public final static String PRODUCT_NAME = "MongoDB";

    public static final String BUILD_ID;

    static {
        // "????" is kept as the build id when the properties file cannot be loaded. Load errors
        // are deliberately ignored so that class initialisation never fails.
        String tempBuildId = "????";
        try {
            PropertyFileLoader props = new PropertyFileLoader(new dratalix.jdbc.mongodb.JdbcDriver().getClass(), "mongodb.properties");
            tempBuildId = props.load().getProperty("buildid", tempBuildId);
        } catch (PropertyLoadException napfpe) {
        }
        BUILD_ID = tempBuildId;
    }

    /**
     * These static caches are shared by every driver instance and live for the life of the JVM.
     * Entries are never evicted.
     */
    private static Hashtable<String, MetaDataOptions> databaseCache = new Hashtable<String, MetaDataOptions>();
    private static Hashtable<String, MongoDbProperties> connectionCache = new Hashtable<String, MongoDbProperties>();

    private final Logger logger;

    private final ExceptionFactory helper;

    public MongoDbDriver(final String driverName) {
        logger = Logger.getLogger("datadirect.cloud.adapter." + driverName);
        helper = new ExceptionFactory(logger);
    }

    @Override
    public AdapterProperties createSession(String qualifier) throws SqlException {
        // A null qualifier maps to the same cache key as "", so both share one properties object.
        if (qualifier == null)
            qualifier = "";
        // The get and the put are not atomic together. Under concurrency two objects may be built
        // for one key and the later put wins.
        MongoDbProperties result = connectionCache.get(qualifier);
        if (result == null) {
            result = new MongoDbProperties(qualifier, helper);
            connectionCache.put(qualifier, result);
        }
        return result;
    }

    @Override
    public AdapterConnection createNode(AdapterContext owner, AdapterProperties props,
            MetadataCatalog schema) throws SqlException {
        MongoDbProperties mdbProps = (MongoDbProperties) props;
        return new MongoDbConnection(this, owner, mdbProps, schema);
    }

    @Override
    public AdapterOptions parseOptions(String metaDataOptions)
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
    public AdapterMetadata buildSchema(MetadataCatalog adapter, AdapterOptions opts) throws SqlException {
        return new MongoDbMetaData(adapter, this, (MetaDataOptions) opts);
    }

    @Override
    public AdapterTable createRequest(TableDefinition xrdTable) throws SqlException {
        return new MongoDbTable(xrdTable);
    }

    @Override
    public AdapterCommand createCommand() throws SqlException {
        return new NoOpAdapter();
    }

    public ExceptionFactory getHelper() {
        return helper;
    }

    @Override
    public SchemaReference loadOptions(String reference, boolean dereference) {
        return new SchemaReference(reference, null, dereference);
    }

    @Override
    public SchemaContext createSchemaContext(String refName, SchemaReference options,
            SchemaInfo info, boolean imported) {
        return new MongoSchemaContext(refName, options, info, imported);
    }

    @Override
    public SchemaTool loadSchemaTool(String name, String query, final boolean isSquery)
            throws SqlException {
        return new MongoSchemaTool(name, query, isSquery);
    }

    @Override
    public boolean supportsSchemaTools() {
        return true;
    }


    @Override
    public MetadataNameResolver getMetadata() {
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
