package dratalix.mongodbcloud.sql;

/**
 * An error raised by a back end while it talks to its data source.
 */
public class AdapterException extends DriverException {
    static String revision = "$Revision: #1 $";

    public AdapterException(Throwable cause, String message, String sqlState, int errorCode) {
        // Cause, message, SQL state and error code go to DriverException as given.
        super(cause, message, sqlState, errorCode);
    }
}
