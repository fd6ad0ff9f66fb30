package dratalix.mongodbcloud.sql.types;

/**
 * Tests on internal type codes.
 */
public class TypeChecks {
    static String revision = "$Revision: #1 $";

    /** True for the exact and approximate number types. */
    public static boolean isNumericType(int typeCode) {
        // BOOLEAN and the character, binary, date/time and untyped codes are not numeric.
        switch (typeCode) {
        case SqlTypes.TINYINT:
        case SqlTypes.SMALLINT:
        case SqlTypes.INTEGER:
        case SqlTypes.BIGINT:
        case SqlTypes.NUMERIC:
        case SqlTypes.DECIMAL:
        case SqlTypes.FLOAT:
        case SqlTypes.REAL:
        case SqlTypes.DOUBLE:
            return true;
        default:
            return false;
        }
    }
}
