package dratalix.jdbc.mongodbbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * A list of values bound to a parameter (a java.sql.Array given to setArray or setObject); its
 * value type is {@link ValueTypes#LIST}. It reads only as text.
 */
public class ListAccessor implements ValueAccessor
{
    static String revision = "$Revision: #1 $";

    /** Used where the accessor's getters take no handler. */
    private static final ErrorHandler HANDLER = new ErrorHandler();

    private final Object[] elements;

    public ListAccessor(Object[] elements)
    {
        this.elements = elements;
    }

    public Object[] getElements()
    {
        return elements;
    }

    public int getType()
    {
        return ValueTypes.LIST;
    }

    /**
     * A list has no date, time or timestamp form, so these three getters always raise 6024.
     */
    public Date getDate() throws SQLException
    {
        throw HANDLER.createException(6024);
    }

    public Time getTime() throws SQLException
    {
        throw HANDLER.createException(6024);
    }

    public BaseTimestamp getTimestamp() throws SQLException
    {
        throw HANDLER.createException(6024);
    }

    public String getString(int maxLength, ErrorHandler handler) throws SQLException
    {
        // Without quoting, a single element "a, b" writes [a, b], the same text as the two
        // elements a and b.
        return getString(maxLength, handler, Boolean.FALSE);
    }

    /**
     * The elements in brackets, separated by ", " ([red, blue]), cut to maxLength characters
     * unless that is -1; with quoteStrings TRUE a character element is written in double quotes.
     */
    public String getString(int maxLength, ErrorHandler handler, Boolean quoteStrings) throws SQLException
    {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < elements.length; i++)
        {
            if (i > 0)
                text.append(", ");
            // Only String elements are quoted; any other element, null included, goes through
            // append, so null is written as null.
            if (elements[i] instanceof String && quoteStrings.booleanValue())
                text.append('"').append(elements[i]).append('"');
            else
                text.append(elements[i]);
        }
        text.append(']');
        // The cut comes after the closing bracket is added, so a cut text loses its bracket:
        // maxLength 4 on [red, blue] gives [red.
        if (maxLength != -1 && text.length() > maxLength)
            text.setLength(maxLength);
        return text.toString();
    }
}
