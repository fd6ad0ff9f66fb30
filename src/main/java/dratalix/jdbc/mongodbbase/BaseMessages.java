package dratalix.jdbc.mongodbbase;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The driver's message table: <code>messages.properties</code> beside this class, one line a
 * message number, as its SQL state, a space and its text. {0}, {1}... in a text take the
 * arguments.
 */
public class BaseMessages
{
    /**
     * Skipped by getMessage and read by getSqlState, an entry must be at least six characters
     * long: five of state, one space, then the text.
     */
    static String revision = "$Revision: #1 $";

    /** What a prefixed message starts with: the driver that raised it. */
    static final String PREFIX = "[Dratalix][MongoDB JDBC Driver]";

    private static final Properties messages = new Properties();

    static
    {
        try (InputStream in = BaseMessages.class.getResourceAsStream("messages.properties"))
        {
            // A missing table leaves in null, and Properties.load then fails with
            // NullPointerException, which also fails the class's initialization.
            messages.load(in);
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String entry(int code)
    {
        String value = messages.getProperty(Integer.toString(code));
        // A code with no line reads as state HY000 and text "Error " plus the code, e.g. 6008
        // gives "Error 6008".
        return value == null ? "HY000 Error " + code : value;
    }

    /**
     * The text of message code with args in its placeholders, behind the driver's prefix when
     * prefixed is set.
     */
    public String getMessage(int code, String[] args, boolean prefixed)
    {
        // Skips the five-character state and the space after it.
        String text = entry(code).substring(6);
        if (args != null && args.length > 0)
            text = new MessageFormat(text.replace("'", "''")).format(args);
        return prefixed ? PREFIX + text : text;
    }

    /** The SQL state of message code. */
    public String getSqlState(int code)
    {
        return entry(code).substring(0, 5);
    }
}
