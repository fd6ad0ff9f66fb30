package dratalix.mongodbcloud.sql;

/**
 * An error that the MongoDB server answered, such as a refused authentication.
 */
public class MongoSQLException extends AdapterException {
    static String revision = "$Revision: #1 $";

    public MongoSQLException(Throwable cause, String message, String sqlState, int errorCode) {
        // The server's message, SQL state and error code are kept as given.
        super(cause, message, sqlState, errorCode);
    }
}
