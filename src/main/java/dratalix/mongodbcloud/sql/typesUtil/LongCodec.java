/*
 * Orders BIGINT values numerically and writes each as 8 bytes, high byte first, after ValueCodec's
 * null flag.
 */
package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The codec of BIGINT values (Long).
 */
public class LongCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        // Compares through longValue, so any Number is accepted, not only Long.
        return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        writeLong(out, ((Number) value).longValue());
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        // Whatever Number was written, a Long comes back.
        return Long.valueOf(readLong(in));
    }
}
