package dratalix.mongodbcloud.sql;

/**
 * A name defined by the select list, such as the alias of an aggregate.
 */
public class IdentifierNode extends SqlNode
{
    static String revision = "$Revision: #1 $";

    private final String name;

    public IdentifierNode(String name)
    {
        // The IDENTIFIER type tells this select-list name apart from a table column (COLUMN).
        super(IDENTIFIER);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
