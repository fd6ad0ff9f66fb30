package dratalix.jdbc.mongodbbase;

import java.util.ArrayList;

/**
 * The rows of parameter values a prepared statement runs: its current row for an execute, the
 * rows added with addBatch for a batch.
 */
public class BatchRowList
{
    static String revision = "$Revision: #1 $";

    private final ArrayList<ParameterRow> rows = new ArrayList<ParameterRow>();

    /**
     * Rows keep the order they were added in, and getRow numbers them from 0 in that order.
     */
    public void add(ParameterRow row)
    {
        rows.add(row);
    }

    public int size()
    {
        return rows.size();
    }

    /** The row at index, counted from 0. */
    public ParameterRow getRow(int index)
    {
        return rows.get(index);
    }
}
