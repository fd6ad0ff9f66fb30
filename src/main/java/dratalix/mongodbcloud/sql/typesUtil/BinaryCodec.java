package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import dratalix.mongodbcloud.sql.types.BinaryData;

/**
 * The codec of binary values (BinaryData); they sort byte by byte as unsigned numbers, and a
 * value sorts before the longer values it begins.
 */
public class BinaryCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        // Unsigned, so 0xFF sorts after 0x01. An array that is a prefix of a longer one sorts
        // first, e.g. {1} before {1, 0}.
        return Arrays.compareUnsigned(((BinaryData) a).getBytes(), ((BinaryData) b).getBytes());
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        writeBytes(out, ((BinaryData) value).getBytes());
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        return new BinaryData(readBytes(in), false);
    }
}
