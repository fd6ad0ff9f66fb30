package dratalix.mongodbcloud.sql.types;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * The engine's type codes. Internally a type is named by its HSQLDB <code>Types</code> code (25 is
 * BIGINT, 60 BINARY, 61 VARBINARY, 100 VARCHAR_IGNORECASE); the JDBC layer sees the
 * <code>java.sql.Types</code> code of the same type. Most codes are the same in both sets.
 */
public class SqlTypes {
    static String revision = "$Revision: #1 $";

    /**
     * Most codes equal their java.sql.Types counterparts. BIGINT, BINARY, VARBINARY,
     * VARCHAR_IGNORECASE, BLOB, CLOB and ARRAY do not, and toJdbc and fromJdbc translate them.
     */
    static final int UNTYPED = 0;
    static final int TINYINT = -6;
    static final int SMALLINT = 5;
    static final int INTEGER = 4;
    static final int BIGINT = 25;
    static final int NUMERIC = 2;
    static final int DECIMAL = 3;
    static final int FLOAT = 6;
    static final int REAL = 7;
    static final int DOUBLE = 8;
    static final int BOOLEAN = 16;
    static final int CHAR = 1;
    static final int VARCHAR = 12;
    static final int LONGVARCHAR = -1;
    static final int VARCHAR_IGNORECASE = 100;
    static final int CLOB = 40;
    static final int BINARY = 60;
    static final int VARBINARY = 61;
    static final int LONGVARBINARY = -4;
    static final int BLOB = 30;
    static final int ARRAY = 50;
    static final int DATE = 91;
    static final int TIME = 92;
    static final int TIMESTAMP = 93;

    /** The codes that have a name, in the order codeOf looks them up. */
    static final int[] NAMED_CODES = { TINYINT, SMALLINT, INTEGER, BIGINT, NUMERIC, DECIMAL, FLOAT, REAL,
        DOUBLE, BOOLEAN, CHAR, VARCHAR, LONGVARCHAR, VARCHAR_IGNORECASE, CLOB, BINARY, VARBINARY,
        LONGVARBINARY, BLOB, ARRAY, DATE, TIME, TIMESTAMP };

    private static final Map<String, Integer> codes = new HashMap<String, Integer>();

    static {
        // Every code in NAMED_CODES needs a name in SqlTypeNames, or a null key goes into the map.
        for (int code : NAMED_CODES)
            codes.put(SqlTypeNames.getName(code), code);
        // the standard spellings of the same types
        codes.put("INT", INTEGER);
        codes.put("DEC", DECIMAL);
        codes.put("DOUBLE PRECISION", DOUBLE);
        codes.put("CHARACTER", CHAR);
        codes.put("CHARACTER VARYING", VARCHAR);
    }

    /**
     * The internal code of a type name as SqlTypeNames writes it (case is ignored); an unknown name
     * raises 9536.
     */
    public static int codeOf(String name) {
        // Locale.ROOT keeps the upper-casing independent of the default locale; in a Turkish
        // locale "int" would become "İNT" and miss. Only outer spaces are trimmed, so "double
        // precision" with two spaces is unknown, and a null name fails before lookup.
        Integer code = codes.get(name.trim().toUpperCase(Locale.ROOT));
        if (code == null)
            throw ErrorFactory.fromCode(9536, new Object[] { name });
        return code;
    }

    /** The java.sql.Types code of an internal code. */
    static int toJdbc(int code) {
        // In java.sql.Types, BIGINT is -5, BINARY -2, VARBINARY -3, BLOB 2004, CLOB 2005 and ARRAY
        // 2003. VARCHAR_IGNORECASE has no code of its own and reports VARCHAR.
        switch (code) {
        case BIGINT: return java.sql.Types.BIGINT;
        case BINARY: return java.sql.Types.BINARY;
        case VARBINARY: return java.sql.Types.VARBINARY;
        case VARCHAR_IGNORECASE: return java.sql.Types.VARCHAR;
        case BLOB: return java.sql.Types.BLOB;
        case CLOB: return java.sql.Types.CLOB;
        case ARRAY: return java.sql.Types.ARRAY;
        // Same number in both sets, e.g. INTEGER 4. The untyped code 0 becomes
        // java.sql.Types.NULL, which is also 0.
        default: return code;
        }
    }

    /** The internal code of the type that holds values of a java.sql.Types code. */
    static int fromJdbc(int jdbcType) {
        switch (jdbcType) {
        case java.sql.Types.BIGINT: return BIGINT;
        case java.sql.Types.BINARY: return BINARY;
        case java.sql.Types.VARBINARY: return VARBINARY;
        case java.sql.Types.BLOB: return BLOB;
        case java.sql.Types.CLOB:
        case java.sql.Types.NCLOB: return CLOB;
        case java.sql.Types.ARRAY: return ARRAY;
        // The national character types map to the plain ones, so the national distinction is
        // dropped.
        case java.sql.Types.NCHAR: return CHAR;
        case java.sql.Types.NVARCHAR: return VARCHAR;
        case java.sql.Types.LONGNVARCHAR: return LONGVARCHAR;
        // The engine's values of the WITH TIME ZONE types are instants (EngineSession.toEngine)
        case java.sql.Types.TIME_WITH_TIMEZONE: return TIME;
        case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return TIMESTAMP;
        // Any other code passes through unchanged, so a JDBC code with no internal counterpart,
        // such as OTHER, becomes a code SqlTypeNames does not name.
        default: return jdbcType;
        }
    }

    /**
     * The engine type of a column or parameter that a JDBC source describes by its java.sql.Types
     * code, precision (the length of character and binary types) and scale.
     */
    public static SqlType forJdbc(int jdbcType, long precision, int scale) {
        // Character and binary types read precision as their length. Everything not matched below,
        // unknown codes included, becomes a NumericTypeInfo whose values are BigDecimal.
        int code = fromJdbc(jdbcType);
        switch (code) {
        case CHAR:
        case VARCHAR:
        case LONGVARCHAR:
        case CLOB:
            return new SqlLengthType(SqlTypeSettings.create(), code, precision, 0);
        case BINARY:
        case VARBINARY:
        case LONGVARBINARY:
        case BLOB:
            return new BinaryTypeInfo(code, precision, 0);
        case BOOLEAN:
            return new BooleanTypeInfo(0);
        case DATE:
        case TIME:
        case TIMESTAMP:
            return new DateTypeInfo(code, code, scale, 0);
        default:
            return new NumericTypeInfo(code, precision, scale, 0);
        }
    }
}
