package dratalix.mongodbcloud.sql;

/**
 * A column of the mapped table, by its index in the table.
 */
public class ColumnNode extends SqlNode
{
    static String revision = "$Revision: #1 $";

    /**
     * This is an index into the mapped table's columns, and the constructor does not check its
     * range.
     */
    private final int columnIndex;

    public ColumnNode(int columnIndex)
    {
        super(COLUMN);
        this.columnIndex = columnIndex;
    }

    public int getColumnIndex()
    {
        return columnIndex;
    }
}
