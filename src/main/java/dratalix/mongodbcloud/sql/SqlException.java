package dratalix.mongodbcloud.sql;

/**
 * An error raised while a statement or the schema map is processed.
 */
public class SqlException extends EngineException {
    static String revision = "$Revision: #1 $";

    public SqlException(Throwable cause, String message, String sqlState, int errorCode) {
        // The message, SQL state and error code pass through unchanged.
        super(cause, message, sqlState, errorCode);
    }
}
