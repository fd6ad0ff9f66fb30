package dratalix.jdbc.mongodbbase;

import java.sql.SQLException;

/**
 * Rows held in memory, each an array of value holders.
 */
public class ArrayResultCursor extends ResultCursor
{
    static String revision = "$Revision: #1 $";

    private final ValueAccessor[][] rows;

    /** The row the cursor stands on: -1 before the first, rows.length after the last. */
    private int position = -1;

    public ArrayResultCursor(ValueAccessor[][] rows)
    {
        this.rows = rows;
    }

    @Override
    public int getCursorType()
    {
        return 1;
    }

    @Override
    public boolean advance(int relativePosition) throws SQLException
    {
        // The sum is computed in long so that a large step cannot overflow int. It is clamped to
        // -1..rows.length: with 3 rows, position 1 and advance(5) give 3 and return false.
        long next = (long) position + relativePosition;
        position = (int) Math.max(-1, Math.min(next, rows.length));
        return position >= 0 && position < rows.length;
    }

    @Override
    public ValueAccessor getAccessor(int column, int lobMode) throws SQLException
    {
        // Columns count from 1; the cursor must stand on a row.
        return rows[position][column - 1];
    }
}
