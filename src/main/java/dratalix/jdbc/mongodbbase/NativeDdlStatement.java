package dratalix.jdbc.mongodbbase;

/**
 * A DDL statement meant for the database's own language, which the dialect passes on untranslated.
 */
public class NativeDdlStatement
{
    static String revision = "$Revision: #1 $";

    private final String ddlText;

    public NativeDdlStatement(String ddlText)
    {
        // The text is kept exactly as given; nothing here trims it or handles escapes.
        this.ddlText = ddlText;
    }

    public String getDdlText()
    {
        return ddlText;
    }
}
