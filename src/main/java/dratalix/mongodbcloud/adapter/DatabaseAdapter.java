/*
 * Defines the factory that an adapter implementation provides. From a connection URL it creates
 * sessions and options, builds nodes and native schema metadata, and makes requests and commands.
 * The schema tool hooks return false or null by default. configureSettings writes fixed engine
 * defaults into persistent properties.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.MetadataBuilder;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaSource;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

public abstract class DatabaseAdapter
{
    static String revision = "$Revision: #5 $";


    public abstract RefreshOptions createSession(String url) throws DriverException;


    public abstract DataAdapter createNode (SessionState state, RefreshOptions options, MetaDatabase parent) throws DriverException;

    public abstract ConnectionOptions parseOptions(String url) throws DriverException;

    public abstract NativeMetadata buildSchema(MetaDatabase parent, ConnectionOptions options) throws DriverException;

    public abstract AbstractTable createRequest(PackageMetadata meta) throws DriverException;

    public abstract Command createCommand() throws DriverException;

    public abstract MetadataBuilder getMetadata();


    /**
     * False by default; loadOptions, createSchemaContext and loadSchemaTool likewise return null
     * until overridden.
     */
    public boolean supportsSchemaTools()
    {
        return false;
    }


    public Schema loadOptions(String url, boolean advanced)
    {
        return null;
    }


    public Table createSchemaContext(String url, Schema parms, SchemaSource source, boolean advanced )
    {
        return null;
    }


    public Column loadSchemaTool(String opts, String url, boolean editable) throws DriverException
    {
        return null;
    }


    /**
     * Sets four fixed properties on the given config: script format 2, strict size enforcement on,
     * average scale 4 and nulls order off.
     */
    public void configureSettings (PersistentProperties config)
    {
        config.setIntProperty("hsqldb.script_format", 2);
        config.setBooleanProperty("sql.enforce_strict_size", true);
        config.setIntProperty("sql.avg_scale", 4);
        config.setBooleanProperty("sql.nulls_order", false);
    }


    /**
     * Returns null by default.
     */
    public String buildScript(PersistentProperties config) throws DriverException
    {
        return null;
    }

}
