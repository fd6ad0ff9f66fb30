package dratalix.mongodbcloud.sql;

/**
 * One ORDER BY item: the nodes it sorts by and its direction.
 */
public class OrderByItem
{
    static String revision = "$Revision: #1 $";

    private final SqlNode[] nodes;
    /**
     * One flag serves the whole item, so every node of it sorts in the same direction.
     */
    private final boolean descending;

    public OrderByItem(SqlNode[] nodes, boolean descending)
    {
        this.nodes = nodes;
        this.descending = descending;
    }

    public SqlNode[] getNodes()
    {
        return nodes;
    }

    public boolean isDescending()
    {
        return descending;
    }
}
