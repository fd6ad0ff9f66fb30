package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.query.AggregateFunction;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * A call of a function that the engine hands to the back end instead of evaluating it, such as
 * CAST_TO_NATIVE(value, 'nativetype') (code 798). Its value is its first argument's, since such a
 * function only tells the back end how to read that value; the other arguments qualify it.
 */
public class FunctionCall implements AggregateFunction
{
    static String revision = "$Revision: #1 $";

    /** CAST_TO_NATIVE(value, 'nativetype'). */
    public static final int CAST_TO_NATIVE = 798;

    private final int code;
    private final AggregateFunction[] arguments;

    public FunctionCall(int code, AggregateFunction[] arguments)
    {
        this.code = code;
        this.arguments = arguments;
    }

    public AggregateFunction[] getArguments()
    {
        // This is the array itself, not a copy, so changes made through it reach this call.
        return arguments;
    }

    public boolean isFunction(int code)
    {
        // The code tells which back-end function this is, for example CAST_TO_NATIVE (798).
        return this.code == code;
    }

    public SqlType getDataType()
    {
        // This needs at least one argument, since every value method reads only arguments[0]; the
        // qualifying arguments never change the value.
        return arguments[0].getDataType();
    }

    public Object getValue(DataAdapter adapter)
    {
        return arguments[0].getValue(adapter);
    }

    public Object evaluate(DataAdapter adapter, SqlType type)
    {
        return arguments[0].evaluate(adapter, type);
    }

    public Object[] getValues(DataAdapter adapter)
    {
        return arguments[0].getValues(adapter);
    }

    public Object[] evaluateAll(DataAdapter adapter, SqlType type)
    {
        return arguments[0].evaluateAll(adapter, type);
    }

    public boolean isSkipped(int position)
    {
        return arguments[0].isSkipped(position);
    }
}
