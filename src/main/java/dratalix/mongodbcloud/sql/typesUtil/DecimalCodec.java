package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The codec of NUMERIC and DECIMAL values (BigDecimal), written as scale and unscaled value so
 * that the scale survives. Values compare by number: 1.0 equals 1.00.
 */
public class DecimalCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    @Override
    public int compare(Object a, Object b) {
        // compareTo rather than equals, which would count 1.0 and 1.00 as different.
        return ((BigDecimal) a).compareTo((BigDecimal) b);
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        BigDecimal d = (BigDecimal) value;
        // Scale first, then the unscaled value's two's-complement bytes, so 12.30 is written as
        // scale 2 and 1230.
        writeInt(out, d.scale());
        writeBytes(out, d.unscaledValue().toByteArray());
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        int scale = readInt(in);
        return new BigDecimal(new BigInteger(readBytes(in)), scale);
    }
}
