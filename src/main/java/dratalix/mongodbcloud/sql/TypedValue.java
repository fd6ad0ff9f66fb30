/*
 * Holds a typed literal, bound parameter or IN-list tuple and serves it to the adapter as an
 * AggregateFunction, converting from its own type to whatever type the caller asks for. The
 * one-value constructor wraps its value in a one-element array, so both forms share one path.
 */
package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.query.AggregateFunction;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * A literal or a bound parameter of a statement with its type: one value, or the tuple of an IN
 * list, all of the same type.
 */
public class TypedValue implements AggregateFunction
{
    static String revision = "$Revision: #1 $";

    private final SqlType dataType;
    private final Object[] values;

    public TypedValue(SqlType dataType, Object value)
    {
        this(dataType, new Object[] { value });
    }

    public TypedValue(SqlType dataType, Object[] values)
    {
        this.dataType = dataType;
        this.values = values;
    }

    public SqlType getDataType()
    {
        return dataType;
    }

    public Object getValue(DataAdapter adapter)
    {
        // An empty tuple yields null instead of failing.
        return values.length == 0 ? null : values[0];
    }

    public Object evaluate(DataAdapter adapter, SqlType type)
    {
        // Conversion runs from the stored dataType to the requested type, on each call.
        return type.convert(adapter.getConnection(), getValue(adapter), dataType);
    }

    public Object[] getValues(DataAdapter adapter)
    {
        return values;
    }

    public Object[] evaluateAll(DataAdapter adapter, SqlType type)
    {
        Object[] result = new Object[values.length];
        // Each element converts separately into a fresh array, leaving the stored values as they
        // are.
        for (int i = 0; i < values.length; i++)
            result[i] = type.convert(adapter.getConnection(), values[i], dataType);
        return result;
    }

    public boolean isSkipped(int position)
    {
        // With two values, positions 0 and 1 are kept and position 2 onward are skipped.
        return position >= values.length;
    }

    public boolean isFunction(int code)
    {
        return false;
    }
}
