package dratalix.mongodbcloud.sql;

import java.util.Locale;

import org.hsqldb.Tokens;

/**
 * The engine's reserved words: names that cannot stand unquoted as identifiers in its SQL. The
 * test ignores case, because unquoted identifiers are folded to upper case.
 */
public final class SqlKeywords
{
    static String revision = "$Revision: #1 $";

    private SqlKeywords()
    {
    }

    public static boolean isKeyword(String word)
    {
        // A null word is no keyword. The English locale keeps the upper-casing free of locale
        // rules such as Turkish dotless i.
        return word != null && Tokens.isKeyword(word.toUpperCase(Locale.ENGLISH));
    }

    public static boolean isReserved(String word)
    {
        // Every keyword counts as reserved.
        return isKeyword(word);
    }
}
