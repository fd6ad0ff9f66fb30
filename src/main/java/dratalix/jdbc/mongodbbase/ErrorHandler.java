package dratalix.jdbc.mongodbbase;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Builds the driver's exceptions by message number from the table of {@link BaseMessages}. An
 * exception built without a vendor code carries the message number as its error code.
 */
public class ErrorHandler
{
    static String revision = "$Revision: #1 $";

    private final BaseMessages messages = new BaseMessages();

    public BaseMessages getMessages()
    {
        return messages;
    }

    /** The exception of message code, with the SQL state of its table entry. */
    public SQLException createException(int code)
    {
        // The message number doubles as the vendor code, so getErrorCode of the exception returns
        // code.
        return createException(code, null, messages.getSqlState(code), code, null);
    }

    public SQLException createException(int code, String sqlState)
    {
        return createException(code, null, sqlState, code, null);
    }

    public SQLException createException(int code, String[] args, String sqlState)
    {
        return createException(code, args, sqlState, code, null);
    }

    public SQLException createException(int code, String[] args, String sqlState, int vendorCode, Throwable cause)
    {
        return new SQLException(messages.getMessage(code, args, true), sqlState, vendorCode, cause);
    }

    /** The exception of a file that cannot be read or written (6230), with e as its cause. */
    public SQLException wrap(IOException e)
    {
        // The IOException's message fills the message's one argument; the SQL state HY000 is fixed
        // here rather than taken from the table.
        return createException(6230, new String[] { e.getMessage() }, "HY000", 6230, e);
    }
}
