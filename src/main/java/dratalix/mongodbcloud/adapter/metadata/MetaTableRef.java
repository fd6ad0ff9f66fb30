package dratalix.mongodbcloud.adapter.metadata;

/**
 * The table a DML statement writes, as the engine hands it to DataAdapter.getBindIndexMap. The
 * adapter only passes it through.
 */
public class MetaTableRef
{
    static String revision = "$Revision: #1 $";

    private final TableMetadata table;

    /**
     * Holds the reference as given; getTable returns that same object, null included.
     */
    public MetaTableRef(TableMetadata table)
    {
        this.table = table;
    }

    public TableMetadata getTable()
    {
        return table;
    }
}
