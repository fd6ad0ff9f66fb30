package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.adapter.AbstractTable;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;

/**
 * The request table the driver makes for one SQL schema (a MongoDB database). It has no
 * commands of its own, so executing it raises the base class's error.
 */
public class MongoDbTable extends AbstractTable {
    static String revision = "$Revision: #1 $";

    private final PackageMetadata schema;

    public MongoDbTable(PackageMetadata schema) {
        this.schema = schema;
        // The base class's name is copied once, but getTableName reads the schema on every call.
        super.name = schema.getName();
    }

    @Override
    public String getTableName() {
        return schema.getName();
    }

    @Override
    public NativeMetadata getOptions() {
        // The options are those of the model that owns the schema, not options of the table
        // itself.
        return schema.getOwner().getModel();
    }
}
