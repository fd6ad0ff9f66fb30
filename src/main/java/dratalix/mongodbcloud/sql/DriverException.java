package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.result.Result;

/**
 * An error of the engine or of a back end, as the error factories build it by message number.
 */
public class DriverException extends SqlException {
    static String revision = "$Revision: #1 $";

    /**
     * drainErrors passes this to toArray. Being empty, it is never written to.
     */
    public static final DriverException[] EMPTY_ARRAY = new DriverException[0];

    public DriverException(Throwable cause, String message, String sqlState, int errorCode) {
        super(cause, message, sqlState, errorCode);
    }

    /**
     * The SQL state is the one the message table gives for the code.
     */
    public DriverException(Throwable cause, String message, int errorCode) {
        // The SQL state comes from the message table by code, so code and state always agree.
        this(cause, message, ErrorFactory.getSqlState(errorCode), errorCode);
    }

    /**
     * The error an error reply carries.
     */
    public DriverException(Result error) {
        this(null, error.getMessage(), error.getSqlState(), error.getErrorCode());
    }
}
