package dratalix.jdbc.mongodbbase;

/**
 * The values bound to the parameters of a prepared statement, with the descriptions the driver
 * side gives of the parameters. Values and descriptions are numbered from 1, as in JDBC, except
 * in setDescriptor, which the driver side calls with the parameter's position from 0.
 */
public class ParameterRow
{
    static String revision = "$Revision: #1 $";

    private final ParameterValue[] values;

    private final ParameterDescriptor[] descriptors;

    public ParameterRow(int count)
    {
        // Every slot gets its own ParameterValue up front, so getValue never returns null;
        // descriptors stay null until setDescriptor fills them.
        values = new ParameterValue[count];
        for (int i = 0; i < count; i++)
            values[i] = new ParameterValue();
        descriptors = new ParameterDescriptor[count];
    }

    public int getCount()
    {
        return values.length;
    }

    public ParameterValue getValue(int index)
    {
        return values[index - 1];
    }

    /** The value of parameter index when it is registered as an output parameter, else null. */
    public ParameterValue getOutputValue(int index)
    {
        ParameterValue value = values[index - 1];
        return value.output ? value : null;
    }

    /** Sets the description of the parameter at position index, counted from 0. */
    public void setDescriptor(int index, ParameterDescriptor descriptor)
    {
        // Position 0 set here is read back as getDescriptor(1).
        descriptors[index] = descriptor;
    }

    public ParameterDescriptor getDescriptor(int index)
    {
        return descriptors[index - 1];
    }

    /** A row with copies of the values, which later binds to this row leave alone. */
    public ParameterRow copy()
    {
        ParameterRow copy = new ParameterRow(values.length);
        for (int i = 0; i < values.length; i++)
        {
            copy.values[i] = values[i].copy();
            // Descriptors are shared, not copied: the copy and this row point at the same
            // ParameterDescriptor objects.
            copy.descriptors[i] = descriptors[i];
        }
        return copy;
    }
}
