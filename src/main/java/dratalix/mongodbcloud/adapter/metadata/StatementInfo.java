package dratalix.mongodbcloud.adapter.metadata;

/**
 * Result metadata of a native Command: the columns its rows carry, in order.
 */
public class StatementInfo
{
    static String revision = "$Revision: #1 $";

    private final ColumnInfo[] columns;

    public StatementInfo(ColumnInfo[] columns)
    {
        // Keeps the array as given, so later changes to it show through getColumn.
        this.columns = columns;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public ColumnInfo getColumn(int index)
    {
        // index is 0-based; an index out of range throws ArrayIndexOutOfBoundsException.
        return columns[index];
    }
}
