package dratalix.mongodbcloud.sql;

/**
 * The sort keys of a plan, in order of precedence: for each key the index of its column in the
 * row, whether it sorts descending and whether its nulls sort last (they sort first otherwise).
 */
public class SortInfo
{
    static String revision = "$Revision: #1 $";

    public final int[] columns;

    public final boolean[] descending;

    public final boolean[] nullsLast;

    /** The number of keys. */
    public final int size;

    public SortInfo(int[] columns, boolean[] descending, boolean[] nullsLast)
    {
        this.columns = columns;
        this.descending = descending;
        this.nullsLast = nullsLast;
        // The number of keys comes from columns; descending and nullsLast need an entry for each
        // key at the same index.
        this.size = columns.length;
    }

    public int count()
    {
        return size;
    }
}
