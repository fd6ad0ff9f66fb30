package dratalix.mongodbcloud.sql;

/**
 * An error of a connection or buffer pool.
 */
public class PoolException extends SqlException {
    static String revision = "$Revision: #1 $";

    public PoolException(Throwable cause, String message, String sqlState, int errorCode) {
        // The message, SQL state and error code pass through unchanged.
        super(cause, message, sqlState, errorCode);
    }
}
