package dratalix.jdbc.mongodbbase;

/**
 * A query in the database's own language, which the dialect passes on untranslated.
 */
public class NativeSqlQuery
{
    static String revision = "$Revision: #1 $";

    private final String sqlText;

    public NativeSqlQuery(String sqlText)
    {
        // The text is kept exactly as given; nothing here trims it or handles escapes.
        this.sqlText = sqlText;
    }

    public String getSqlText()
    {
        return sqlText;
    }
}
