package dratalix.jdbc.mongodbbase;

/**
 * A JDBC date, time or timestamp escape, {d '...'}, {t '...'} or {ts '...'}: its escape type
 * (BaseSqlDialect.ESCAPE_DATE, ESCAPE_TIME or ESCAPE_TIMESTAMP) and the text between the quotes.
 */
public class DateTimeLiteral
{
    static String revision = "$Revision: #1 $";

    private final int literalType;

    private final String text;

    public DateTimeLiteral(int literalType, String text)
    {
        this.literalType = literalType;
        // Trimming first keeps a leading or trailing blank from being read as the separator
        // between the date and time parts.
        this.text = text.trim();
    }

    public int getLiteralType()
    {
        return literalType;
    }

    /** The date part: the text before the first blank (all of a {d} literal's text). */
    public String getDateText()
    {
        int blank = text.indexOf(' ');
        return blank < 0 ? text : text.substring(0, blank);
    }

    /** The time part: the text after the last blank (all of a {t} literal's text). */
    public String getTimeText()
    {
        // With no blank, lastIndexOf gives -1 and the whole text is returned.
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    public String getTimestampText()
    {
        return text;
    }
}
