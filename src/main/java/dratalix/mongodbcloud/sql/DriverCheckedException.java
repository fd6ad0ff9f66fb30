package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.result.Result;

/**
 * An engine error that the engine raises for a request as a whole, such as a commit that could
 * not apply the writes it held; it carries the error results of the parts that failed.
 */
public class DriverCheckedException extends EngineException {
    static String revision = "$Revision: #1 $";

    private final Result[] results;

    public DriverCheckedException(Throwable cause, String message, String sqlState, int errorCode) {
        // With no results the count is 0, so callers can loop without a null check.
        this(cause, message, sqlState, errorCode, new Result[0]);
    }

    public DriverCheckedException(Throwable cause, String message, String sqlState, int errorCode, Result[] results) {
        super(cause, message, sqlState, errorCode);
        // The array is kept as passed, so later changes to it show through getResult.
        this.results = results;
    }

    /** The number of the parts' error results. */
    public int getResultCount() {
        return results.length;
    }

    public Result getResult(int index) {
        return results[index];
    }
}
