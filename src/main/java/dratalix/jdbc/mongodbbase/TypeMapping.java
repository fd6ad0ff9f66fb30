package dratalix.jdbc.mongodbbase;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.TimeData;

/**
 * Which column code (the holder kind of {@link BaseConnectionImpl#createColumn}) and which
 * precision and scale hold an engine value whose column is not described, such as a value of
 * the rows a statement hands back beside its result.
 */
public class TypeMapping
{
    static String revision = "$Revision: #1 $";

    public static final TypeMapping DEFAULT = new TypeMapping();

    /**
     * 52 Integer, 53 Double, 54 Boolean, 55 BigDecimal, 56 Long, 57 BinaryData, 59 TimeData, 60
     * DateTimeData; 51 for text and for NULL.
     */
    public int getColumnCode(Object engineValue)
    {
        // The classes tested here do not overlap, so the order of the tests does not matter;
        // Short, Float, String and null all fall through to 51.
        if (engineValue instanceof Integer)
            return 52;
        if (engineValue instanceof Double)
            return 53;
        if (engineValue instanceof Boolean)
            return 54;
        if (engineValue instanceof BigDecimal)
            return 55;
        if (engineValue instanceof Long)
            return 56;
        if (engineValue instanceof BinaryData)
            return 57;
        if (engineValue instanceof TimeData)
            return 59;
        if (engineValue instanceof DateTimeData)
            return 60;
        return 51;
    }

    /**
     * The precision and scale of the value: the digits of a decimal, the length of text or bytes,
     * the digits of the other numbers, and 9 fraction digits for a timestamp.
     */
    public ColumnTypeInfo getTypeInfo(Object engineValue)
    {
        if (engineValue instanceof BigDecimal)
            return new ColumnTypeInfo(((BigDecimal) engineValue).precision(), ((BigDecimal) engineValue).scale());
        if (engineValue instanceof String)
            return new ColumnTypeInfo(((String) engineValue).length(), 0);
        if (engineValue instanceof BinaryData)
            return new ColumnTypeInfo(((BinaryData) engineValue).getBytes().length, 0);
        // 10 is the digit count of Integer.MAX_VALUE, 2147483647, and 19 that of Long.MAX_VALUE.
        if (engineValue instanceof Integer)
            return new ColumnTypeInfo(10, 0);
        if (engineValue instanceof Long)
            return new ColumnTypeInfo(19, 0);
        if (engineValue instanceof Double)
            return new ColumnTypeInfo(15, 0);
        // 8 is the length of "hh:mm:ss", and 29 with scale 9 that of "yyyy-mm-dd hh:mm:ss"
        // followed by a nine-digit fraction.
        if (engineValue instanceof TimeData)
            return new ColumnTypeInfo(8, 0);
        if (engineValue instanceof DateTimeData)
            return new ColumnTypeInfo(29, 9);
        // NULL and any other kind of value get a one-character text size.
        return new ColumnTypeInfo(1, 0);
    }
}
