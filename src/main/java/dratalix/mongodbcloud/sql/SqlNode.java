package dratalix.mongodbcloud.sql;

/**
 * A node of a parsed expression as the back end sees it in an ORDER BY item: its node type tells
 * a table column (COLUMN) from a name that only the select list defines (IDENTIFIER).
 */
public abstract class SqlNode
{
    static String revision = "$Revision: #1 $";

    /**
     * These values tell node kinds apart, and each subclass passes one to the constructor, for
     * example IdentifierNode passes IDENTIFIER.
     */
    public static final int COLUMN = 2;
    public static final int IDENTIFIER = 3;

    private final int nodeType;

    protected SqlNode(int nodeType)
    {
        this.nodeType = nodeType;
    }

    public int getNodeType()
    {
        return nodeType;
    }
}
