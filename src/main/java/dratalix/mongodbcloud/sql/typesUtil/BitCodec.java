/*
 * Orders BOOLEAN values and stores each as a single byte after ValueCodec's null flag.
 */
package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The codec of BOOLEAN values (Boolean); false sorts before true.
 */
public class BitCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        return Boolean.compare((Boolean) a, (Boolean) b);
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        // Writes 1 for true and 0 for false, so a non-null value takes two bytes with its flag.
        out.write(((Boolean) value).booleanValue() ? 1 : 0);
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        // Any nonzero byte reads back as true; only 0 gives false.
        return Boolean.valueOf(readByte(in) != 0);
    }
}
