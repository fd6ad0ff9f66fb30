/*
 * Orders TIME values by seconds since midnight, then by nanoseconds, and writes each one after the
 * null flag as three 4-byte ints, high byte first: seconds, nanos, zone.
 */
package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dratalix.mongodbcloud.sql.types.TimeData;

/**
 * The codec of TIME values (TimeData); they sort by seconds, then nanoseconds.
 */
public class TimeCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        TimeData x = (TimeData) a;
        TimeData y = (TimeData) b;
        int c = Integer.compare(x.getSeconds(), y.getSeconds());
        // The zone is ignored, so times that differ only in displacement compare as equal.
        return c != 0 ? c : Integer.compare(x.getNanos(), y.getNanos());
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        TimeData t = (TimeData) value;
        writeInt(out, t.getSeconds());
        writeInt(out, t.getNanos());
        writeInt(out, t.getZone());
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        int seconds = readInt(in);
        int nanos = readInt(in);
        // Reads follow writeValue's order; swapping them would mix up the fields.
        return new TimeData(seconds, nanos, readInt(in));
    }
}
