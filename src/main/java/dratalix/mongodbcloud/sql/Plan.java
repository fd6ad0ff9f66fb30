package dratalix.mongodbcloud.sql;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.types.BinaryData;

/**
 * The row set of a query as the engine's local row sets (SortedCursor) hold it: its columns, the
 * visible ones first (columnCount of them) and then any hidden sort columns; whether duplicate
 * rows are to be dropped (DISTINCT); and whether it is exempt from the session's limits on rows
 * and memory held before spilling to a file.
 */
public class Plan
{
    static String revision = "$Revision: #1 $";

    public final ColumnSpec[] columns;

    /** The visible columns, the first of columns. */
    public final int columnCount;

    /**
     * Both flags start false and are set by the caller after construction.
     */
    public boolean distinctRequested;

    public boolean unlimited;

    public Plan(ColumnSpec[] columns, int columnCount)
    {
        this.columns = columns;
        this.columnCount = columnCount;
    }

    /**
     * The estimated bytes a row of the plan takes in memory: the array and each value that is not
     * null.
     */
    public int rowSize(Object[] row)
    {
        // This counts the array header plus 4 bytes per value; a row of a 5-char String and a null
        // costs 16 + 8 + 40 + 10 = 74.
        int size = 16 + 4 * row.length;
        for (Object value : row)
        {
            if (value instanceof String)
                size += 40 + 2 * ((String) value).length();
            else if (value instanceof BinaryData)
                size += 32 + ((BinaryData) value).getBytes().length;
            else if (value instanceof BigDecimal)
                size += 48 + ((BigDecimal) value).unscaledValue().bitLength() / 8;
            else if (value != null)
                size += 24;
        }
        return size;
    }
}
