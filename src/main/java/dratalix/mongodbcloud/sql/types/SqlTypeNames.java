/*
 * Maps an internal SqlTypes code to its SQL name with a single switch and returns null for any
 * code without a case. SqlType.getTypeName calls it with typeCode, so a null result also reaches
 * the 5561 message that SqlType.incompatible builds.
 */
package dratalix.mongodbcloud.sql.types;

/**
 * The SQL names of the internal type codes; SqlTypes.codeOf reads them back.
 */
public class SqlTypeNames {
    static String revision = "$Revision: #1 $";

    /** The name of an internal type code, or null for a code that has none. */
    public static String getName(int typeCode) {
        // Expects the internal code, not the java.sql.Types code. For BIGINT these differ (25
        // versus -5), so passing the JDBC code would not give the matching name.
        switch (typeCode) {
        case SqlTypes.TINYINT: return "TINYINT";
        case SqlTypes.SMALLINT: return "SMALLINT";
        case SqlTypes.INTEGER: return "INTEGER";
        case SqlTypes.BIGINT: return "BIGINT";
        case SqlTypes.NUMERIC: return "NUMERIC";
        case SqlTypes.DECIMAL: return "DECIMAL";
        case SqlTypes.FLOAT: return "FLOAT";
        case SqlTypes.REAL: return "REAL";
        case SqlTypes.DOUBLE: return "DOUBLE";
        case SqlTypes.BOOLEAN: return "BOOLEAN";
        case SqlTypes.CHAR: return "CHAR";
        case SqlTypes.VARCHAR: return "VARCHAR";
        case SqlTypes.LONGVARCHAR: return "LONGVARCHAR";
        case SqlTypes.VARCHAR_IGNORECASE: return "VARCHAR_IGNORECASE";
        case SqlTypes.CLOB: return "CLOB";
        case SqlTypes.BINARY: return "BINARY";
        case SqlTypes.VARBINARY: return "VARBINARY";
        case SqlTypes.LONGVARBINARY: return "LONGVARBINARY";
        case SqlTypes.BLOB: return "BLOB";
        case SqlTypes.ARRAY: return "ARRAY";
        case SqlTypes.DATE: return "DATE";
        case SqlTypes.TIME: return "TIME";
        case SqlTypes.TIMESTAMP: return "TIMESTAMP";
        default: return null;
        }
    }
}
