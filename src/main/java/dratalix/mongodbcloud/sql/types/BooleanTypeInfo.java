package dratalix.mongodbcloud.sql.types;

import java.math.BigDecimal;

/**
 * The BOOLEAN type; its values are Boolean.
 */
public class BooleanTypeInfo extends SqlType {
    static String revision = "$Revision: #1 $";

    /**
     * @param typeNameCode the back end's code for its name of the type, or 0
     */
    public BooleanTypeInfo(int typeNameCode) {
        super(SqlTypes.BOOLEAN, 1, 5, 0, typeNameCode);
    }

    /** FALSE */
    @Override
    public int getDisplaySize() {
        return 5;
    }

    @Override
    public Class<?> getJavaClass() {
        return Boolean.class;
    }

    /** TRUE and FALSE in any case convert, and numbers: zero is false. */
    @Override
    Object convertValue(Object value, SqlType sourceType) {
        if (value instanceof Boolean)
            return value;
        // BigDecimal comes before Number because doubleValue can round a tiny nonzero value such
        // as 1E-400 to 0, while signum still sees it as nonzero.
        if (value instanceof BigDecimal)
            return Boolean.valueOf(((BigDecimal) value).signum() != 0);
        if (value instanceof Number)
            return Boolean.valueOf(((Number) value).doubleValue() != 0);
        if (!(value instanceof String))
            throw incompatible(value);
        // Surrounding spaces are ignored; other words or digits as text are rejected.
        String s = ((String) value).trim();
        if (s.equalsIgnoreCase("TRUE"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("FALSE"))
            return Boolean.FALSE;
        throw badText(s);
    }
}
