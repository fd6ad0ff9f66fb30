package dratalix.mongodbcloud.adapter.mongodb;

import java.util.Locale;
import java.util.logging.Logger;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbutil.BsonException;

/**
 * The MongoDB back end's errors: connection options, server selection, authentication, server
 * replies and the wire layer, on top of the adapter errors.
 */
public class ExceptionFactory extends dratalix.mongodbcloud.adapter.ErrorFactory {
    static String revision = "$Revision: #1 $";

    /** The server's error code for a command the user may not run. */
    public static final int UNAUTHORIZED_CODE = 13;

    public ExceptionFactory(Logger logger) {
        super(logger);
    }

    public DriverException invalidOption(String message) {
        return errorWithArgs(8101, new Object[] { message });
    }

    public DriverException noServerFound(String readPreference) {
        return errorWithArgs(8102, new Object[] { readPreference });
    }

    /**
     * An authentication failure with the server's error code, e.g. 18 (AuthenticationFailed).
     */
    public DriverException authError(String message, int code) {
        return errorWithArgs(8103, new Object[] { message, code });
    }

    public DriverException authError(String database, String message) {
        return errorWithArgs(8104, new Object[] { database, message });
    }

    /**
     * Same error as authError(message, code).
     */
    public DriverException authErrorCoded(String message, int code) {
        return authError(message, code);
    }

    public DriverException keyColumnsNotSupported(String operation) {
        return errorWithArgs(8106, new Object[] { operation });
    }

    public DriverException deleteNotSupported() {
        return errorFor(8107);
    }

    public DriverException notConnected() {
        return noConnection();
    }

    /**
     * Keeps the exception as the cause and its message as the text.
     */
    public DriverException wrap(Exception e) {
        // Uses message 9513 for any exception type; BSON and socket failures go through fromBson
        // with 8100 instead.
        return errorWithCause(e, 9513, 0, new Object[] { e.getMessage() });
    }

    /**
     * A failure of the socket or of BSON decoding.
     */
    public DriverException fromBson(BsonException e) {
        return errorWithCause(e, 8100, 0, new Object[] { e.getMessage() });
    }

    public DriverException unexpectedResponse() {
        return errorFor(8108);
    }

    public DriverException unexpectedResponse(String detail) {
        return errorWithText(8108, detail);
    }

    public DriverException protocolError(String detail) {
        return errorWithArgs(8109, new Object[] { detail });
    }

    /**
     * An error the server reported, with its text and its error code.
     */
    public DriverException createException(String message, int code) {
        return errorWithArgs(8105, new Object[] { message, code });
    }

    public DriverException createError(String message) {
        return errorWithArgs(8110, new Object[] { message });
    }

    public static DriverException newException(String message) {
        return errorWithArgs(8110, new Object[] { message });
    }

    /**
     * True when the text of an error says that the user is not authorized for what was asked,
     * either in the server's words or by its error code 13.
     */
    public static boolean isNotAuthorized(String text) {
        // Null text is never an authorization error.
        if (null == text) {
            return false;
        }
        // Locale.ENGLISH keeps lower-casing independent of the default locale. Under a Turkish
        // locale 'I' would become a dotless 'ı', and "NOT AUTHORIZED" would not match.
        String lower = text.toLowerCase(Locale.ENGLISH);
        // Matches a text that ends in "(code 13)" as well as the server's wording. Case is ignored
        // for all three tests.
        return lower.contains("not authorized") || lower.contains("unauthorized")
                || lower.contains("(code " + UNAUTHORIZED_CODE + ")");
    }

    /**
     * Same test as isNotAuthorized.
     */
    public static boolean isUnauthorized(String text) {
        return isNotAuthorized(text);
    }
}
