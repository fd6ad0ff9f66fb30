package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;

/**
 * An output column of a query block: a column of the mapped table of a table reference.
 */
public class ResultColumn
{
    static String revision = "$Revision: #1 $";

    private final TableReference table;
    /**
     * The column's metadata is paired with its table reference, so one mapped column under two
     * references gives two output columns.
     */
    private final ColumnMeta column;

    public ResultColumn(TableReference table, ColumnMeta column)
    {
        this.table = table;
        this.column = column;
    }

    public TableReference getTable()
    {
        return table;
    }

    public ColumnMeta getColumn()
    {
        return column;
    }
}
