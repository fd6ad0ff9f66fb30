/*
 * Turns a row of bound values into one entry of an update command's "updates" list; the command
 * itself is assembled by the base class from the command and list names. The leading selector
 * columns form the match document and the rest go into $set.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;

public class UpdateOperation extends WireCommand
{

    /**
     * The columns are parallel to the args passed to buildArguments, with the first selectorCount
     * entries being match keys.
     */
    protected ColumnMeta[] columns;

    protected int selectorCount;

    public UpdateOperation(MongoDbSession connection,
            String collection, String db, ColumnMeta[] columns,
            int selectorCount)
    {
        // The base takes the database before the collection.
        super(connection, db, collection);
        this.columns = columns;
        this.selectorCount = selectorCount;
    }

    @Override
    protected String getCommandName()
    {
        return "update";
    }

    @Override
    protected String getListName()
    {
        return "updates";
    }

    /**
     * With selectorCount 1 and args [id, name, age] the result is {q: {id}, u: {$set: {name,
     * age}}}; args.length must not exceed columns.length.
     */
    @Override
    protected BsonElement buildArguments(Object[] args)
    {
        DocumentElement root = new DocumentElement("r");
        DocumentElement q = new DocumentElement("q");
        DocumentElement u = new DocumentElement("u");
        DocumentElement set = new DocumentElement("$set");
        root.addChild(q);
        root.addChild(u);
        u.addChild(set);
        // The selector values build the q match document.
        for (int i = 0; i < selectorCount; i++)
        {
            MongoField field = (MongoField) (columns[i].getColumnDef());
            q.addChild(createBsonField(connection, field, args[i]));
        }
        // The remaining values become $set assignments, so only the listed fields change and other
        // fields keep their values.
        for (int i = selectorCount; i < args.length; i++)
        {
            MongoField field = (MongoField) (columns[i].getColumnDef());
            set.addChild(createBsonField(connection, field, args[i]));
        }
        return root;
    }

}
