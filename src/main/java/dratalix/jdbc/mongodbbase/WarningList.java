package dratalix.jdbc.mongodbbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The warnings of a connection, statement or result set as one chain, in the order they came.
 */
public class WarningList
{
    static String revision = "$Revision: #1 $";

    private final BaseMessages messages = new BaseMessages();

    private SQLWarning first;

    /** Adds the warning of message code with its arguments, SQL state and vendor code. */
    public void add(int code, String[] args, String sqlState, int vendorCode)
    {
        add(new SQLWarning(messages.getMessage(code, args, true), sqlState, vendorCode));
    }

    /** Adds an exception as a warning with its message, SQL state and code. */
    public void add(SQLException e)
    {
        // An SQLWarning is chained as it is; any other exception is wrapped and kept as the cause.
        SQLWarning warning = e instanceof SQLWarning ? (SQLWarning) e
            : new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        if (first == null)
            first = warning;
        else
            first.setNextWarning(warning);
    }

    /** The first warning, which chains the others, or null. */
    public SQLWarning getFirst()
    {
        return first;
    }

    public void clear()
    {
        // Drops the whole chain; the next add starts a new one.
        first = null;
    }
}
