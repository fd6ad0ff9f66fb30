package dratalix.jdbc.mongodbbase;

import java.util.ArrayList;

/**
 * The descriptors of the columns of a result or of the parameters of a statement, in order.
 */
public class DescriptorList
{
    static String revision = "$Revision: #1 $";

    private final ArrayList<ColumnDescriptor> descriptors = new ArrayList<ColumnDescriptor>();

    public void add(ColumnDescriptor descriptor)
    {
        descriptors.add(descriptor);
    }

    /** The descriptor at index, counted from 1. */
    public ColumnDescriptor get(int index)
    {
        // Index 0, or one past the count, throws IndexOutOfBoundsException from the list, not an
        // SQLException.
        return descriptors.get(index - 1);
    }

    /** The number of descriptors of a kind; kind 1 counts every descriptor. */
    public int getCount(int kind)
    {
        return descriptors.size();
    }
}
