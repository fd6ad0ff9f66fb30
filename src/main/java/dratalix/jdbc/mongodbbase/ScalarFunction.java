package dratalix.jdbc.mongodbbase;

/**
 * A JDBC scalar function escape, {fn name(args)}: the function's code, known for the functions
 * a dialect writes its own way, and the function text as written.
 */
public class ScalarFunction
{
    static String revision = "$Revision: #1 $";

    /** A function the driver does not know: it keeps its original text. */
    public static final int UNKNOWN = 0;

    public static final int CURDATE = 16;

    public static final int CURTIME = 17;

    public static final int NOW = 18;

    private final String text;

    /** The function text after the fn keyword, e.g. "now()". */
    public ScalarFunction(String text)
    {
        this.text = text;
    }

    /** The code of the function's name (case is ignored), or UNKNOWN. */
    public int getFunctionCode()
    {
        // Only the text before the first '(' is the name, and the whole text when there is none,
        // so "now" and "now()" both give NOW.
        int open = text.indexOf('(');
        // Surrounding blanks and case are dropped: " NOW ()" gives NOW too.
        String name = (open < 0 ? text : text.substring(0, open)).trim().toLowerCase();
        switch (name)
        {
        case "curdate":
            return CURDATE;
        case "curtime":
            return CURTIME;
        case "now":
            return NOW;
        default:
            // Any other name is UNKNOWN, and the function keeps its original text.
            return UNKNOWN;
        }
    }

    /** The function as written, name and arguments, without the escape's braces and fn. */
    public String getOriginalText()
    {
        return text;
    }
}
