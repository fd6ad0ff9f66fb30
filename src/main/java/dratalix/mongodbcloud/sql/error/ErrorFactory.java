package dratalix.mongodbcloud.sql.error;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Logger;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.result.Result;

/**
 * Builds the engine's errors by message number. Each message comes from the table
 * <code>messages.properties</code> beside this class, as its SQL state and its text; the text may
 * hold {0}, {1}... for the arguments, and where it holds none, the arguments follow it after a
 * colon. An error built here carries the negated message number as its error code.
 */
public class ErrorFactory {
    static String revision = "$Revision: #1 $";

    /** The error of a check that failed inside the driver. */
    public static final int INTERNAL_ERROR = 201;

    public static final Logger logger = Logger.getLogger("dratalix.mongodbcloud.sql");

    private static final Properties messages = new Properties();

    static {
        // The table is loaded once with the class, and an I/O failure makes the class fail to
        // initialise instead of leaving it without messages.
        try (InputStream in = ErrorFactory.class.getResourceAsStream("messages.properties")) {
            messages.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String entry(int code) {
        // Math.abs lets a negated code, as errors built here carry, find the same entry.
        String value = messages.getProperty(Integer.toString(Math.abs(code)));
        // An unknown code keeps the state-space-text layout: code 9999 gives state HY000 and text
        // "Error 9999".
        return value == null ? "HY000 Error " + Math.abs(code) : value;
    }

    public static String getSqlState(int code) {
        // The state is the first five characters.
        return entry(code).substring(0, 5);
    }

    public static String getMessage(int code) {
        // The text starts after the separator at index 5.
        return entry(code).substring(6);
    }

    /**
     * The message of code with args in its placeholders, or after it where it has none.
     */
    public static String formatMessage(int code, Object[] args) {
        String text = getMessage(code);
        // Without arguments the stored text is returned as it is, placeholders included.
        if (args == null || args.length == 0)
            return text;
        String[] values = new String[args.length];
        // Arguments become strings first, so MessageFormat never applies its locale number or date
        // formatting to them.
        for (int i = 0; i < args.length; i++)
            values[i] = String.valueOf(args[i]);
        // Any '{' counts as a placeholder; text "Bad value" with the argument x gives "Bad value:
        // x".
        if (text.indexOf('{') >= 0)
            return MessageFormat.format(text, (Object[]) values);
        return text + ": " + String.join(", ", values);
    }

    /**
     * Message variants are not kept, so subCode 0 is the only one there is.
     */
    public static DriverException errorWithCause(Throwable cause, int code, int subCode, Object[] args) {
        // The error code is the negated number, so message 458 yields error code -458.
        return new DriverException(cause, formatMessage(code, args), getSqlState(code), -code);
    }

    public static DriverException errorWithArgs(int code, Object[] args) {
        return errorWithCause(null, code, 0, args);
    }

    public static DriverException errorFor(int code) {
        return errorWithCause(null, code, 0, null);
    }

    public static DriverException errorWithText(int code, String text) {
        // A null text adds nothing after the message.
        return errorWithCause(null, code, 0, text == null ? null : new Object[] { text });
    }

    public static DriverException wrap(Throwable cause, int code, String detail) {
        return errorWithCause(cause, code, 0, detail == null ? null : new Object[] { detail });
    }

    public static DriverException create(int code, Throwable cause) {
        // This needs a non-null cause, whose toString becomes the detail.
        return wrap(cause, code, cause.toString());
    }

    public static DriverException create(int code, String detail) {
        return errorWithText(code, detail);
    }

    public static DriverException forCode(int code) {
        return errorFor(code);
    }

    public static DriverException forCode(int code, String detail) {
        return errorWithText(code, detail);
    }

    public static DriverException fail(int code) {
        return errorFor(code);
    }

    public static DriverException failWith(int code, String detail) {
        return errorWithText(code, detail);
    }

    public static DriverException failFormat(int code, Object[] args) {
        return errorWithArgs(code, args);
    }

    public static DriverException fromCode(int code, Object[] args) {
        return errorWithArgs(code, args);
    }

    public static DriverException withDetail(int code, String detail) {
        return errorWithText(code, detail);
    }

    public static DriverException messageError(int code, Object[] args) {
        return errorWithArgs(code, args);
    }

    public static DriverException messageError(int code, String detail) {
        return errorWithText(code, detail);
    }

    public static DriverException rowLimitError(int code) {
        return errorFor(code);
    }

    public static DriverException negativeCount(int code) {
        return errorFor(code);
    }

    /**
     * The error an error reply of the engine carries.
     */
    public static DriverException fromResult(Result error) {
        return new DriverException(error);
    }

    /**
     * Keeps the state, code and text of a JDBC error, with the error as the cause.
     */
    public static DriverException wrapException(SQLException e) {
        // The JDBC state and code are kept as they are, not negated.
        return new DriverException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    public static void requireTrue(boolean condition) {
        // With no detail, the message is the text of 201 alone.
        isTrue(condition, null);
    }

    public static void isTrue(boolean condition, String detail) {
        if (!condition)
            throw errorWithText(INTERNAL_ERROR, detail);
    }
}
