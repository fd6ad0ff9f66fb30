/*
 * Builds the insert write command: WireCommand.setRows calls buildArguments once per row, and each
 * call turns that row's values into one document whose fields follow the order of the columns
 * given at construction.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;

/**
 * The insert write command: one document per row, a field for each column.
 */
public class InsertCommand extends WireCommand
{
    static String revision = "$Revision: #1 $";

    protected ColumnMeta[] columns;

    public InsertCommand(MongoDbSession connection, String databaseName, String collectionName, ColumnMeta[] columns)
    {
        super(connection, databaseName, collectionName);
        this.columns = columns;
    }

    @Override
    protected String getCommandName()
    {
        return "insert";
    }

    @Override
    protected String getListName()
    {
        return "documents";
    }

    @Override
    protected BsonElement buildArguments(Object[] args)
    {
        // The name "r" does not last, because setRows renames each argument to its index in the
        // list, e.g. "0", "1".
        DocumentElement document = new DocumentElement("r");
        for (int i = 0; i < columns.length; i++)
        {
            // Values pair with columns by position, so each row needs at least columns.length
            // values.
            document.addChild(createBsonField(connection, (MongoField) columns[i].getColumnDef(), args[i]));
        }
        return document;
    }
}
