package dratalix.mongodbcloud.sql.types;

import dratalix.mongodbutil.HexUtil;

/**
 * A binary type (BINARY, VARBINARY, LONGVARBINARY, BLOB) with its length in bytes; its values are
 * BinaryData.
 */
public class BinaryTypeInfo extends SqlType {
    static String revision = "$Revision: #1 $";

    /**
     * @param typeCode the internal code
     * @param length the length in bytes
     * @param typeNameCode the back end's code for its name of the type, or 0
     */
    public BinaryTypeInfo(int typeCode, long length, int typeNameCode) {
        // The int argument is clamped to Integer.MAX_VALUE; the long argument gets the full
        // length.
        super(typeCode, (int) Math.min(length, Integer.MAX_VALUE), length, 0, typeNameCode);
    }

    /** Two hexadecimal digits a byte. */
    @Override
    public int getDisplaySize() {
        // 16 bytes show as 32 digits, clamped to Integer.MAX_VALUE.
        return (int) Math.min(length * 2, Integer.MAX_VALUE);
    }

    @Override
    public Class<?> getJavaClass() {
        return BinaryData.class;
    }

    /** Byte arrays and hexadecimal text convert; the length is not enforced. */
    @Override
    Object convertValue(Object value, SqlType sourceType) {
        if (value instanceof BinaryData)
            return value;
        if (value instanceof byte[])
            return new BinaryData((byte[]) value, false);
        if (!(value instanceof String))
            throw incompatible(value);
        String s = ((String) value).trim();
        byte[] bytes = HexUtil.parse(s);
        // A null from HexUtil.parse is taken to mean the text is not hexadecimal.
        if (bytes == null)
            throw badText(s);
        return new BinaryData(bytes, false);
    }
}
