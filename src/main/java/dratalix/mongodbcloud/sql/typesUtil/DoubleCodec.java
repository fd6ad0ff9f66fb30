package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The codec of FLOAT, REAL and DOUBLE values (Double), written as their exact bits. -0.0 equals
 * 0.0, and NaN sorts after every number and equals itself.
 */
public class DoubleCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        double x = ((Number) a).doubleValue();
        double y = ((Number) b).doubleValue();
        if (x < y)
            return -1;
        if (x > y)
            return 1;
        // This path makes -0.0 and 0.0 equal, where Double.compare would put -0.0 first.
        if (x == y)
            return 0;
        // one or both NaN
        return Double.compare(x, y);
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        // Raw bits keep the sign of -0.0 and the NaN payload, so reading returns exactly the value
        // written.
        writeLong(out, Double.doubleToRawLongBits(((Number) value).doubleValue()));
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        return Double.valueOf(Double.longBitsToDouble(readLong(in)));
    }
}
