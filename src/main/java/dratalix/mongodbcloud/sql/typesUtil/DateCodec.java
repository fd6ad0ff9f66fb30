/*
 * Orders DATE and TIMESTAMP values and writes each one after the null flag as 16 bytes, high byte
 * first: an 8-byte seconds count, then nanoseconds and zone as 4-byte ints.
 */
package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dratalix.mongodbcloud.sql.types.DateTimeData;

/**
 * The codec of DATE and TIMESTAMP values (DateTimeData); they sort by seconds, then nanoseconds.
 */
public class DateCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        DateTimeData x = (DateTimeData) a;
        DateTimeData y = (DateTimeData) b;
        int c = Long.compare(x.getSeconds(), y.getSeconds());
        // The zone takes no part in ordering, so two values that differ only in zone compare as
        // equal.
        return c != 0 ? c : Integer.compare(x.getNanos(), y.getNanos());
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        DateTimeData d = (DateTimeData) value;
        writeLong(out, d.getSeconds());
        writeInt(out, d.getNanos());
        writeInt(out, d.getZone());
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        long seconds = readLong(in);
        int nanos = readInt(in);
        // The fields are read in the order writeValue wrote them, with the zone last.
        return new DateTimeData(seconds, nanos, readInt(in));
    }
}
