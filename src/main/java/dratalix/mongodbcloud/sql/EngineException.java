package dratalix.mongodbcloud.sql;

/**
 * The base of the engine's exceptions: a message with its SQL state and a numeric error code.
 * It is unchecked, so the engine and the adapters throw its subclasses without declaring them,
 * and the JDBC layer catches this type around every engine call.
 */
public class EngineException extends RuntimeException {
    static String revision = "$Revision: #1 $";

    private final String sqlState;

    private final int errorCode;

    public EngineException(Throwable cause, String message, String sqlState, int errorCode) {
        // Message and cause go to RuntimeException, so getMessage and getCause behave as for any
        // exception.
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
