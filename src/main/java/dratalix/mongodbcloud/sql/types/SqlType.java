package dratalix.mongodbcloud.sql.types;

import java.io.Serializable;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * A data type of the engine: the type of a column, a parameter or an expression. Its subclasses
 * are the character, number, binary, boolean and date/time types.
 * <p>
 * A type carries two codes. The internal one is the HSQLDB <code>Types</code> code, read as
 * <code>typeCode</code>, <code>typeId</code> or <code>columnSize</code>. The JDBC one is the
 * <code>java.sql.Types</code> code, read as <code>sqlType</code>, <code>jdbcType</code> or
 * <code>getSqlType()</code>. They differ for BIGINT (25 / -5), BINARY (60 / -2), VARBINARY
 * (61 / -3) and VARCHAR_IGNORECASE (100 / 12).
 */
public abstract class SqlType implements Serializable {
    static String revision = "$Revision: #1 $";

    /**
     * Built while this class initializes. VARCHAR has the largest length and plain settings, so it
     * never refuses a value for its length.
     */
    public static final SqlType DOUBLE = new NumericTypeInfo(SqlTypes.DOUBLE, 15L, 0, 0);

    public static final SqlType FLOAT = new NumericTypeInfo(SqlTypes.FLOAT, 15L, 0, 0);

    public static final SqlType VARCHAR = new SqlLengthType(SqlTypeSettings.create(), SqlTypes.VARCHAR,
        Integer.MAX_VALUE, 0);

    /** The internal code. */
    public final int typeCode;

    /** The internal code. */
    public final int typeId;

    /** The internal code, under the name the back end's type list reads it by. */
    public final int columnSize;

    /** The java.sql.Types code. */
    public final int sqlType;

    /** The java.sql.Types code. */
    public final int jdbcType;

    /** Digits of a number, characters of a date/time; the length of character and binary types. */
    public final int precision;

    /**
     * Characters of a character type, bytes of a binary type; for other types the characters of
     * the longest value in character form.
     */
    public final long length;

    /** Digits after the point of a number, fraction digits of a TIME or TIMESTAMP. */
    public final int scale;

    /** The back end's code for its own name of the type; 0 for the engine's own types. */
    final int typeNameCode;

    /**
     * typeId and columnSize always equal typeCode, and jdbcType always equals sqlType.
     */
    SqlType(int typeCode, int precision, long length, int scale, int typeNameCode) {
        this.typeCode = typeCode;
        this.typeId = typeCode;
        this.columnSize = typeCode;
        // Only BIGINT, BINARY, VARBINARY, VARCHAR_IGNORECASE, BLOB, CLOB and ARRAY change here.
        this.sqlType = SqlTypes.toJdbc(typeCode);
        this.jdbcType = this.sqlType;
        this.precision = precision;
        this.length = length;
        this.scale = scale;
        this.typeNameCode = typeNameCode;
    }

    /**
     * The java.sql.Types code of the engine type that holds values of a java.sql.Types code: the
     * national character types become the plain ones, all others stay.
     */
    public static int mapJdbcType(int jdbcType) {
        // NCLOB also comes back as CLOB, and the WITH TIME ZONE codes as TIME and TIMESTAMP. For
        // example, NVARCHAR gives VARCHAR (12) and BIGINT stays -5.
        return SqlTypes.toJdbc(SqlTypes.fromJdbc(jdbcType));
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        // Null for a code SqlTypeNames does not name, such as the untyped code 0.
        return SqlTypeNames.getName(typeCode);
    }

    /**
     * Nonzero for a type of the back end: the JDBC layer then asks its connection for the name
     * (CloudConnection.getMessageByCode).
     */
    public int getTypeNameCode() {
        return typeNameCode;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getLength() {
        // Capped so that lengths above Integer.MAX_VALUE fit an int.
        return (int) Math.min(length, Integer.MAX_VALUE);
    }

    /** The characters of the longest value in character form. */
    public abstract int getDisplaySize();

    /** A type says nothing about nulls: always ParameterMetaData.parameterNullableUnknown. */
    public int getNullable() {
        return java.sql.ParameterMetaData.parameterNullableUnknown;
    }

    /** True for the character types, which have settings. */
    public boolean hasCollation() {
        return false;
    }

    /** The settings of a character type, null for other types. */
    public SqlTypeSettings getCollation() {
        return null;
    }

    public boolean isLob() {
        return typeCode == SqlTypes.BLOB || typeCode == SqlTypes.CLOB;
    }

    /** True for the type of an expression whose type is not known, such as a bare NULL. */
    public boolean isUntyped() {
        return typeCode == SqlTypes.UNTYPED;
    }

    public boolean isNumeric() {
        return TypeChecks.isNumericType(typeCode);
    }

    /** The class of the engine's values of this type. */
    public abstract Class<?> getJavaClass();

    /**
     * A value of sourceType converted to this type.
     *
     * @param session the engine session (SqlSession) asking; the conversions use the local time
     *        zone and take nothing from it
     * @param value a value of sourceType, or null
     * @param sourceType the type of value
     * @return the value as this type's class (getJavaClass), or null for null
     */
    public Object convert(Object session, Object value, SqlType sourceType) {
        // Null is handled here, so convertValue never receives it.
        if (value == null)
            return null;
        return convertValue(value, sourceType);
    }

    abstract Object convertValue(Object value, SqlType sourceType);

    /** Error 5561: value cannot become a value of this type. */
    final DriverException incompatible(Object value) {
        // The arguments are the value's simple class name and this type's name, which can be null.
        return ErrorFactory.fromCode(5561, new Object[] { value.getClass().getSimpleName(), getTypeName() });
    }

    /** Error 3438: text is no value of this type. */
    static DriverException badText(String text) {
        return ErrorFactory.fromCode(3438, new Object[] { text });
    }
}
