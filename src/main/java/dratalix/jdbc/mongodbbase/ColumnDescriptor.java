package dratalix.jdbc.mongodbbase;

/**
 * What a result column or a parameter is: its name and label, its java.sql.Types type with the
 * type's name, length, precision and scale, and whether it takes NULL.
 */
public class ColumnDescriptor
{
    static String revision = "$Revision: #1 $";

    /**
     * The fields are public and set directly by whoever builds the descriptor; nothing here checks
     * them against each other.
     */
    public String name;

    /** The label the statement gave the column; empty when it gave none. */
    public String label;

    public int length;

    /** The java.sql.Types code. */
    public int sqlType;

    public int precision;

    public int scale;

    public String typeName;

    /** One of the ResultSetMetaData columnNoNulls, columnNullable, columnNullableUnknown. */
    public int nullable;
}
