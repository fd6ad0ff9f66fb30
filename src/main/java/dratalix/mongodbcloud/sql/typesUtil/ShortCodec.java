package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The codec of SMALLINT values, which the engine holds as Integer and compares as INTEGER; each
 * takes 2 bytes in the file.
 */
public class ShortCodec extends IntCodec {
    static String revision = "$Revision: #1 $";

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        int v = ((Number) value).intValue();
        // writeShort keeps only the low 16 bits, so a value outside -32768..32767 reads back
        // wrapped, e.g. 32768 as -32768.
        writeShort(out, v);
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        // readShort sign-extends, so the bytes 0xFF 0xFF read back as -1.
        return Integer.valueOf(readShort(in));
    }
}
