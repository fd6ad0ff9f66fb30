package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;

/**
 * Base of the write commands (insert, update, delete), sent as a query on "database.$cmd":
 * <code>{&lt;command&gt;: collection, &lt;list&gt;: [argument, ...], ordered: false}</code>, with
 * one argument built per row and keyed by its position in the list.
 */
public abstract class WireCommand extends QueryOperation
{
    static String revision = "$Revision: #1 $";

    /** Unordered: a row that fails does not stop the rows after it. */
    private static final BsonBooleanElement ORDERED = new BsonBooleanElement("ordered", (byte) 0);

    /** The collection written to. */
    protected String targetCollection;

    protected WireCommand(MongoDbSession connection, String databaseName, String collectionName)
    {
        // Commands go out as queries on "database.$cmd", so the collection written to travels
        // inside the command document, not in the namespace.
        super(connection, databaseName, "$cmd");
        this.targetCollection = collectionName;
        // A command is answered by exactly one reply document.
        setNumberToReturn(1);
    }

    /**
     * The command name, e.g. "delete".
     */
    protected abstract String getCommandName();

    /**
     * The name of the argument list, e.g. "deletes".
     */
    protected abstract String getListName();

    /**
     * Builds the argument for one row.
     */
    protected abstract BsonElement buildArguments(Object[] args);

    /**
     * Makes the command document for the rows, one argument each.
     */
    public void setRows(Object[][] rows)
    {
        // Each call replaces the whole command document, so one command object can be reused for
        // the next slice of rows.
        query = new BsonDocument();
        query.addElement(new StringElement(getCommandName(), targetCollection));
        BsonArrayElement list = new BsonArrayElement(getListName());
        for (int i = 0; i < rows.length; i++)
        {
            BsonElement argument = buildArguments(rows[i]);
            // BSON array elements are keyed "0", "1", …, in order. The server reports the index of
            // a failing write by this position within the slice.
            argument.name = Integer.toString(i);
            list.addChild(argument);
        }
        query.addElement(list);
        query.addElement(ORDERED);
        // The query was replaced, so the cached message length must be computed again before
        // sending.
        super.cachedLength = -1;
    }
}
