package dratalix.mongodbutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The checked error of the utility and wire classes: a numeric code whose text comes from
 * messages.properties beside this class, with an optional detail after that text.
 */
public class BsonException extends Exception {
static String revision = "$Revision: #1 $";
/**
 * The code of the errors that create builds, the character conversion errors.
 */
static final int CONVERSION_ERROR = 1004;
private static final Properties messages = new Properties();
static {
// Read once when the class loads, and shared by every instance.
try (InputStream in = BsonException.class.getResourceAsStream("messages.properties")) {
messages.load(in);
} catch (IOException e) {
// A failure here makes later uses of the class raise NoClassDefFoundError.
throw new ExceptionInInitializerError(e);
}
}
public BsonException (int code) {
this(code, null, false);
}
public BsonException (int code, boolean fatal) {
this(code, null, fatal);
}
public BsonException (int code, String detail) {
this(code, detail, false);
}
/**
 * @param code - the message number.
 * @param detail - text that follows the message, or null.
 * @param fatal - true when the connection is broken or out of step and must not be used again.
 */
public BsonException (int code, String detail, boolean fatal) {
super(describe(code, detail));
}
/**
 * A character conversion error with the given text as its detail.
 */
public static BsonException create (String detail) {
return new BsonException(CONVERSION_ERROR, detail);
}
/**
 * The text of a code, followed by ": detail" when detail is not null.
 */
public static String describe (int code, String detail) {
// A code with no entry still gets a text, e.g. 1234 gives "Error 1234".
String text = messages.getProperty(Integer.toString(code), "Error " + code);
// e.g. a text "Bad value" with detail "x" gives "Bad value: x".
return detail == null ? text : text + ": " + detail;
}
}
