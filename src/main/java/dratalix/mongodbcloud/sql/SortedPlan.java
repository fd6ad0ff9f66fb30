package dratalix.mongodbcloud.sql;

/**
 * A plan whose rows are ordered by sort keys (ORDER BY); a SortedCursor over it keeps them in
 * that order.
 */
public class SortedPlan extends Plan
{
    static String revision = "$Revision: #1 $";

    public final SortInfo keys;

    public SortedPlan(ColumnSpec[] columns, int columnCount, SortInfo keys)
    {
        super(columns, columnCount);
        // Key indexes point into columns, which may include hidden sort columns past columnCount.
        this.keys = keys;
    }
}
