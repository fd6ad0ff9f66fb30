package dratalix.mongodbcloud.sql;

/**
 * A named parameter of a session scope (SessionContext.addNamedParam): its name and its value.
 */
public class ParameterValue
{
    static String revision = "$Revision: #1 $";

    private final ColumnDescriptor.ColumnKey key;
    private final Object value;

    public ParameterValue(ColumnDescriptor.ColumnKey key, Object value)
    {
        this.key = key;
        // The value is stored as given, with no type check or conversion, and it may be null.
        this.value = value;
    }

    public ColumnDescriptor.ColumnKey getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }
}
