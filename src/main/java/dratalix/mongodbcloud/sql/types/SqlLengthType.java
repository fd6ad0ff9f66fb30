package dratalix.mongodbcloud.sql.types;

import java.math.BigDecimal;

import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * A character type (CHAR, VARCHAR, LONGVARCHAR, VARCHAR_IGNORECASE, CLOB) with its length and
 * settings.
 */
public class SqlLengthType extends SqlType {
    static String revision = "$Revision: #1 $";

    private final SqlTypeSettings settings;

    /**
     * @param typeCode the internal code
     * @param length the length in characters
     * @param typeNameCode the back end's code for its name of the type, or 0
     */
    public SqlLengthType(SqlTypeSettings settings, int typeCode, long length, int typeNameCode) {
        // precision is the length capped at Integer.MAX_VALUE, while length keeps the full long.
        super(typeCode, (int) Math.min(length, Integer.MAX_VALUE), length, 0, typeNameCode);
        // VARCHAR_IGNORECASE gets its own copy, taking strict as it stands now. Every other type
        // shares the object passed in, so a later setStrict on it reaches this type.
        this.settings = typeCode == SqlTypes.VARCHAR_IGNORECASE ? settings.ignoringCase() : settings;
    }

    @Override
    public int getDisplaySize() {
        return precision;
    }

    @Override
    public boolean hasCollation() {
        return true;
    }

    @Override
    public SqlTypeSettings getCollation() {
        return settings;
    }

    @Override
    public Class<?> getJavaClass() {
        return String.class;
    }

    /**
     * The character form of value. Past the length, trailing spaces are cut; other characters
     * raise 3401 with strict settings and are kept with plain ones.
     */
    @Override
    Object convertValue(Object value, SqlType sourceType) {
        // The DATE branch must precede the general DateTimeData one; java.sql.Date prints
        // yyyy-mm-dd in the local time zone. BigDecimal uses toPlainString, so 1E+3 reads as 1000.
        String s;
        if (value instanceof String)
            s = (String) value;
        else if (value instanceof BigDecimal)
            s = ((BigDecimal) value).toPlainString();
        else if (value instanceof Boolean)
            s = ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        else if (value instanceof DateTimeData && sourceType != null && sourceType.typeCode == SqlTypes.DATE)
            s = new java.sql.Date(((DateTimeData) value).getSeconds() * 1000L).toString();
        else if (value instanceof Number || value instanceof DateTimeData || value instanceof TimeData
                 || value instanceof BinaryData)
            s = value.toString();
        else
            throw incompatible(value);
        // With length 3, "ab   " is cut to "ab ". In "abcd " a non-space lies past the length, so
        // strict settings raise 3401 and plain ones return the whole string, trailing space
        // included.
        if (s.length() > length) {
            int end = s.length();
            while (end > length && s.charAt(end - 1) == ' ')
                end--;
            if (end <= length)
                s = s.substring(0, end);
            else if (settings.strict)
                throw ErrorFactory.fromCode(3401, new Object[] { s });
        }
        return s;
    }
}
