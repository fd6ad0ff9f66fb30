package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The codec of TINYINT values, which the engine holds as Integer and compares as INTEGER; each
 * takes 1 byte in the file.
 */
public class ByteCodec extends IntCodec {
    static String revision = "$Revision: #1 $";

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        int v = ((Number) value).intValue();
        // OutputStream.write keeps only the low 8 bits, so only -128 to 127, the TINYINT range
        // NumericTypeInfo enforces, survives a round trip.
        out.write(v);
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        // The cast to byte restores the sign: a stored 0xFF reads back as -1.
        return Integer.valueOf((byte) readByte(in));
    }
}
