package dratalix.jdbc.mongodbbase;

import java.sql.SQLException;

/**
 * The rows of a result as a driver reads them: the public result set moves the cursor and reads
 * the value holders of the row it stands on.
 */
public abstract class ResultCursor
{
    static String revision = "$Revision: #1 $";

    protected boolean closed;

    /**
     * This base close only sets the flag and frees nothing, so calling it twice does no harm.
     */
    public void close() throws SQLException
    {
        // An overriding close should still set closed, as nothing else here does.
        closed = true;
    }

    /** 1 for rows held in memory, 2 for a forward-only cursor over the database's rows. */
    public abstract int getCursorType();

    /** Moves by relativePosition rows; false when that leaves the rows. */
    public abstract boolean advance(int relativePosition) throws SQLException;

    /** The holder of column (from 1) in the current row; lobMode says how a large value is read. */
    public abstract ValueAccessor getAccessor(int column, int lobMode) throws SQLException;
}
