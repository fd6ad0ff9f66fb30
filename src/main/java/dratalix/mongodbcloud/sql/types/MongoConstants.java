package dratalix.mongodbcloud.sql.types;

/**
 * Shared constant values.
 */
public class MongoConstants {
    static String revision = "$Revision: #1 $";

    /** The empty byte array, shared instead of allocated. */
    public static final byte[] EMPTY_BYTES = new byte[0];
}
