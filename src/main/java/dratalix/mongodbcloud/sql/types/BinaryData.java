package dratalix.mongodbcloud.sql.types;

import java.io.Serializable;

/**
 * The engine's value of a binary type.
 */
public class BinaryData implements Serializable {
    static String revision = "$Revision: #1 $";

    private final byte[] data;

    /**
     * @param clone true to keep a copy of data, false to keep data itself
     */
    public BinaryData(byte[] data, boolean clone) {
        // With clone false the caller's array is shared and changes to it show in this value;
        // getBytes also returns the stored array itself.
        this.data = clone ? data.clone() : data;
    }

    public byte[] getBytes() {
        return data;
    }

    /** The bytes as hexadecimal digits, the character form of a binary value. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first, in lower-case digits: bytes 0x0A, 0xFF give "0aff". The mask
            // undoes the sign extension of negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
