package dratalix.jdbc.mongodbbase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The java.sql.ParameterMetaData of a prepared statement, read from the descriptors the driver
 * side put into the statement's row of parameter values.
 */
public class BaseParameterMetaData implements ParameterMetaData
{
    static String revision = "$Revision: #1 $";

    private final ParameterRow row;

    private final ErrorHandler handler;

    public BaseParameterMetaData(ParameterRow row, ErrorHandler handler)
    {
        this.row = row;
        this.handler = handler;
    }

    /** The descriptor of parameter index; 6008 when there is no such parameter. */
    private ParameterDescriptor descriptor(int index) throws SQLException
    {
        // Parameters count from 1: 0, a negative index or one past getCount() raises 6008 with the
        // index as its argument.
        if (index < 1 || index > row.getCount())
            throw handler.createException(6008, new String[] { String.valueOf(index) },
                handler.getMessages().getSqlState(6008));
        return row.getDescriptor(index);
    }

    @Override
    public int getParameterCount() throws SQLException
    {
        // No check is made here; the count is the row's own.
        return row.getCount();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
        return descriptor(param).nullable;
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
        // Signedness follows the SQL type code alone, by the same rule as the result set metadata.
        return BaseResultSetMetaData.isSignedType(descriptor(param).sqlType);
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
        return descriptor(param).precision;
    }

    @Override
    public int getScale(int param) throws SQLException
    {
        return descriptor(param).scale;
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
        return descriptor(param).sqlType;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        return descriptor(param).typeName;
    }

    /** The Java class a value of the parameter's type reads as. */
    @Override
    public String getParameterClassName(int param) throws SQLException
    {
        return BaseResultSetMetaData.className(descriptor(param).sqlType);
    }

    /** parameterModeIn, InOut, Out or Unknown, as the database gave it. */
    @Override
    public int getParameterMode(int param) throws SQLException
    {
        return descriptor(param).flags;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        // SQL state 0A000 and vendor code 6011, with the driver prefix on the text.
        throw new SQLFeatureNotSupportedException(
            handler.getMessages().getMessage(6011, new String[] { "unwrap(" + iface.getName() + ")" }, true), "0A000", 6011);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Only this object answers; nothing else can be unwrapped from it.
        return iface.isInstance(this);
    }
}
