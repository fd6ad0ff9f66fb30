package dratalix.jdbc.mongodbbase;

import java.sql.SQLException;

/**
 * The JDBC escapes of a statement and how a driver writes them: translate finds each escape
 * ({d}, {t}, {ts}, {fn}, {call}, {? = call}, {oj}, {escape}, nested ones too) outside quoted text
 * and comments, and replaces it as the driver's getEscapeMode says for its type: 2 by the
 * translate* hook of its kind, 1 by its inner text as it is. {oj} and {escape} are always kept
 * as their inner text.
 */
public abstract class BaseSqlDialect
{
    static String revision = "$Revision: #1 $";

    public static final int ESCAPE_TIME = 8193;

    public static final int ESCAPE_DATE = 8194;

    public static final int ESCAPE_TIMESTAMP = 8196;

    public static final int ESCAPE_FUNCTION = 8200;

    /** {call ...} and {? = call ...}. */
    public static final int ESCAPE_CALL = 8209;

    public static final int ESCAPE_OUTER_JOIN = 8213;

    /** {escape '...'}, the escape character of a LIKE pattern. */
    public static final int ESCAPE_LIKE = 8214;

    private final ErrorHandler errors = new ErrorHandler();

    /** 2 when the escapes of type are written by a translate* hook, 1 when kept as they are. */
    public abstract int getEscapeMode(int type);

    public abstract String translateProcedureCall(ProcedureCall procedure);

    public abstract String translateDateTimeLiteral(DateTimeLiteral literal);

    public abstract String translateFunction(ScalarFunction function) throws SQLException;

    public abstract String translateNativeDdl(NativeDdlStatement statement) throws SQLException;

    public abstract String translateNativeSql(NativeSqlQuery query) throws SQLException;

    /**
     * The statement with its escapes replaced; quoted text and comments are copied as they are.
     * A brace without its partner, or an escape of no known kind, raises 6014.
     */
    public String translate(String sql) throws SQLException
    {
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length())
        {
            // A result past i means quoted text or a comment starts at i. It is copied whole, so
            // braces in it are not escapes.
            int next = StatementDescriptor.skipQuoted(sql, i);
            char c = sql.charAt(i);
            if (next > i)
            {
                out.append(sql, i, next);
                i = next;
            }
            else if (c == '{')
            {
                int end = closingBrace(sql, i);
                if (end < 0)
                    throw invalid(sql.substring(i));
                // The inner text is translated first, so nested escapes are replaced before the
                // one around them. The escape as written is kept for the error.
                out.append(escape(translate(sql.substring(i + 1, end)), sql.substring(i, end + 1)));
                i = end + 1;
            }
            else if (c == '}')
                throw invalid(sql.substring(0, i + 1));
            else
            {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The index of the brace that closes the one at open, or -1. */
    private static int closingBrace(String sql, int open)
    {
        int depth = 0;
        int i = open;
        while (i < sql.length())
        {
            int next = StatementDescriptor.skipQuoted(sql, i);
            if (next > i)
            {
                i = next;
                continue;
            }
            char c = sql.charAt(i);
            // Every brace, including the one at open, adds a level, so the matching close brings
            // the depth back to 0.
            if (c == '{')
                depth++;
            else if (c == '}' && --depth == 0)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * The replacement of one escape, given its inner text with the nested escapes already
     * replaced; text is the escape as written, for the error.
     */
    private String escape(String inner, String text) throws SQLException
    {
        String s = inner.trim();
        if (s.startsWith("?"))
        {
            // {? = call ...}: the call after the '='.
            s = s.substring(1).trim();
            if (!s.startsWith("="))
                throw invalid(text);
            s = s.substring(1).trim();
            // regionMatches ignores case, so "CALL" passes. A longer word such as "callx" then
            // fails as an unknown keyword.
            if (!s.regionMatches(true, 0, "call", 0, 4))
                throw invalid(text);
        }
        int k = 0;
        // The keyword is the run of leading letters, so {ts'...'} needs no space. In "fn
        // ucase(x)", the keyword is fn and the body is ucase(x).
        while (k < s.length() && Character.isLetter(s.charAt(k)))
            k++;
        String body = s.substring(k).trim();
        int type;
        switch (s.substring(0, k).toLowerCase())
        {
        case "t":
            type = ESCAPE_TIME;
            break;
        case "d":
            type = ESCAPE_DATE;
            break;
        case "ts":
            type = ESCAPE_TIMESTAMP;
            break;
        case "fn":
            type = ESCAPE_FUNCTION;
            break;
        case "call":
            type = ESCAPE_CALL;
            break;
        case "oj":
            type = ESCAPE_OUTER_JOIN;
            break;
        case "escape":
            type = ESCAPE_LIKE;
            break;
        default:
            throw invalid(text);
        }
        // The keywords call and escape are SQL too; the others are not.
        if (getEscapeMode(type) != 2 || type == ESCAPE_OUTER_JOIN || type == ESCAPE_LIKE)
            return type == ESCAPE_CALL || type == ESCAPE_LIKE ? inner.trim() : body;
        if (type == ESCAPE_FUNCTION)
            return translateFunction(new ScalarFunction(body));
        if (type == ESCAPE_CALL)
        {
            // A call without parentheses has empty argument text. Otherwise the arguments lie
            // between the first '(' and a ')' that must end the body.
            int open = body.indexOf('(');
            if (open < 0)
                return translateProcedureCall(new ProcedureCall(body, ""));
            if (!body.endsWith(")"))
                throw invalid(text);
            return translateProcedureCall(new ProcedureCall(body.substring(0, open).trim(),
                body.substring(open + 1, body.length() - 1).trim()));
        }
        // {d}, {t} and {ts} need one quoted literal, and the hook gets it without the quotes.
        if (body.length() < 2 || body.charAt(0) != '\'' || body.charAt(body.length() - 1) != '\'')
            throw invalid(text);
        return translateDateTimeLiteral(new DateTimeLiteral(type, body.substring(1, body.length() - 1)));
    }

    private SQLException invalid(String text)
    {
        // 42000 is the SQLSTATE of a syntax error.
        return errors.createException(6014, new String[] { text }, "42000");
    }
}
