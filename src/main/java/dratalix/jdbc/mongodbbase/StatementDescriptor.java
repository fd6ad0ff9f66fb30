package dratalix.jdbc.mongodbbase;

/**
 * The SQL of a statement after its JDBC escapes are translated, with what the driver reads from
 * the text itself: whether it returns rows, how many parameter markers it has and the first table
 * it reads. Quoted strings, quoted names and comments are skipped when the text is read.
 */
public class StatementDescriptor
{
    static String revision = "$Revision: #1 $";

    private final String sql;

    public StatementDescriptor(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }

    /**
     * 1 for a query that returns rows (SELECT, WITH or VALUES, also within opening parentheses),
     * 0 for any other statement.
     */
    public int getOutputMode()
    {
        int i = skipSpace(sql, 0);
        // Leading parentheses are skipped, so "((SELECT 1) UNION ..." is a query.
        while (i < sql.length() && sql.charAt(i) == '(')
            i = skipSpace(sql, i + 1);
        // Only the first word counts: "INSERT INTO t SELECT ..." gives 0.
        String word = sql.substring(i, endOfWord(sql, i));
        return word.equalsIgnoreCase("SELECT") || word.equalsIgnoreCase("WITH")
            || word.equalsIgnoreCase("VALUES") ? 1 : 0;
    }

    /** The number of ? markers outside quotes and comments. */
    public int getParameterCount()
    {
        int count = 0;
        int i = 0;
        while (i < sql.length())
        {
            // Quotes and comments are skipped whole: "SELECT ? FROM t WHERE c = '?' -- why?" has 1
            // marker.
            int next = skipQuoted(sql, i);
            if (next > i)
                i = next;
            else
            {
                if (sql.charAt(i) == '?')
                    count++;
                i++;
            }
        }
        return count;
    }

    /**
     * The name of the first table after FROM, its parts joined by '.': an unquoted part in upper
     * case, as the engine folds it, a quoted one as written; null when no name follows a FROM.
     */
    public String getTableName(BaseConnection connection)
    {
        int i = 0;
        while (i < sql.length())
        {
            int next = skipQuoted(sql, i);
            if (next > i)
                i = next;
            else if (isNamePart(sql.charAt(i)))
            {
                int end = endOfWord(sql, i);
                // Whole words are compared, so a name such as fromdate is no FROM. The first FROM
                // decides, including one in a subquery or in DELETE FROM.
                if (sql.substring(i, end).equalsIgnoreCase("FROM"))
                    return readName(skipSpace(sql, end));
                i = end;
            }
            else
                i++;
        }
        return null;
    }

    /** The qualified name at i, or null when none starts there. */
    private String readName(int i)
    {
        StringBuilder name = new StringBuilder();
        while (i < sql.length())
        {
            if (sql.charAt(i) == '"')
            {
                int end = skipQuoted(sql, i);
                // A doubled quote inside a quoted part is one quote: "a""b" gives a"b. Math.max
                // keeps the range from going backwards when the quote opens at the last character.
                name.append(sql.substring(i + 1, Math.max(i + 1, end - 1)).replace("\"\"", "\""));
                i = end;
            }
            else
            {
                int end = endOfWord(sql, i);
                // No name here, e.g. "FROM (SELECT ...": the result is null.
                if (end == i)
                    break;
                // Unquoted parts are folded, so s.t, S.T and "S"."T" all give S.T.
                name.append(sql.substring(i, end).toUpperCase());
                i = end;
            }
            // Parts join only across a '.' with no blanks: "s . t" gives S.
            if (i >= sql.length() || sql.charAt(i) != '.')
                break;
            name.append('.');
            i++;
        }
        return name.length() == 0 ? null : name.toString();
    }

    private static boolean isNamePart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static int endOfWord(String s, int i)
    {
        while (i < s.length() && isNamePart(s.charAt(i)))
            i++;
        return i;
    }

    /** The index after the white space and comments at i. */
    private static int skipSpace(String s, int i)
    {
        while (i < s.length())
        {
            if (Character.isWhitespace(s.charAt(i)))
                i++;
            else if (s.startsWith("--", i) || s.startsWith("/*", i))
                i = skipQuoted(s, i);
            else
                break;
        }
        return i;
    }

    /**
     * The index after the quoted text ('...' or "...", where a doubled quote stays inside) or the
     * comment (-- to the end of the line, or /* ... *&#47;) that starts at i, the end of s when it
     * is not closed; i when none starts there.
     */
    static int skipQuoted(String s, int i)
    {
        // i must lie inside s; every caller checks that first.
        char c = s.charAt(i);
        if (c == '\'' || c == '"')
        {
            int end = s.indexOf(c, i + 1);
            // A doubled quote continues the text: 'it''s' ends after its last quote.
            while (end >= 0 && end + 1 < s.length() && s.charAt(end + 1) == c)
                end = s.indexOf(c, end + 2);
            return end < 0 ? s.length() : end + 1;
        }
        if (s.startsWith("--", i))
        {
            int end = s.indexOf('\n', i);
            // A -- comment includes its newline; one on the last line runs to the end.
            return end < 0 ? s.length() : end + 1;
        }
        if (s.startsWith("/*", i))
        {
            int end = s.indexOf("*/", i + 2);
            return end < 0 ? s.length() : end + 2;
        }
        return i;
    }
}
