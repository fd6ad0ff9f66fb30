package dratalix.jdbc.mongodbbase;

/**
 * The description of a statement parameter, which the driver side fills for
 * {@link BaseParameterMetaData}: a column description with the parameter's mode and display size.
 */
public class ParameterDescriptor extends ColumnDescriptor
{
    static String revision = "$Revision: #1 $";

    /** The mode: java.sql.ParameterMetaData.parameterModeIn, InOut, Out or Unknown. */
    public byte flags;

    public int displaySize;

    /** Sets the java.sql.Types code of the parameter. */
    public void setSqlType(int sqlType)
    {
        // This writes the same public field of ColumnDescriptor, so setting it either way has the
        // same effect.
        this.sqlType = sqlType;
    }
}
