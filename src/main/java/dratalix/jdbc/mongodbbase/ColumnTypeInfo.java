package dratalix.jdbc.mongodbbase;

/**
 * The precision and scale that a value holder of a column is made for.
 */
public class ColumnTypeInfo
{
    static String revision = "$Revision: #1 $";

    private final int precision;

    private final int scale;

    /**
     * Both values are kept as given; neither is checked against the other or against the column's
     * type.
     */
    public ColumnTypeInfo(int precision, int scale)
    {
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision()
    {
        return precision;
    }

    public int getScale()
    {
        return scale;
    }
}
