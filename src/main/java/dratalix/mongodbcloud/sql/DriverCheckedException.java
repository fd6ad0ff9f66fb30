package dratalix.mongodbcloud.sql;

/**
 * An engine error that the engine raises for a request as a whole, such as a commit that could
 * not apply the writes it held.
 */
public class DriverCheckedException extends EngineException {
    static String revision = "$Revision: #1 $";

    public DriverCheckedException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }
}
