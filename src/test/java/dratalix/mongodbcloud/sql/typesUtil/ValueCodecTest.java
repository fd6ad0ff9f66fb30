package dratalix.mongodbcloud.sql.typesUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.SqlLengthType;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.types.SqlTypeSettings;
import dratalix.mongodbcloud.sql.types.TimeData;

class ValueCodecTest {

    /** A spilled row of every codec, nulls between, reads back value for value and ends where it should. */
    @Test
    void rowRoundTrip() throws Exception {
        ValueCodec[] codecs = { new BitCodec(), new ByteCodec(), new ShortCodec(), new IntCodec(), new LongCodec(),
            new DoubleCodec(), new DecimalCodec(), new DateCodec(), new TimeCodec(), new StringCodec(SqlType.VARCHAR),
            new BinaryCodec() };
        Object[] row = { Boolean.TRUE, -128, -32768, -70000, -5L, -0.0d, new BigDecimal("-12.3400"),
            new DateTimeData(-1L, 999999999, 3600), new TimeData(86399, 5, -60), "a\u0000\u00e9\u20ac\ud83d\ude00\ud800",
            new BinaryData(new byte[] { 0, -1, 127 }, false) };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < codecs.length; i++) {
            codecs[i].write(out, row[i]);
            codecs[i].write(out, null);
        }
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        Object[] back = new Object[codecs.length];
        for (int i = 0; i < codecs.length; i++) {
            back[i] = codecs[i].read(in);
            assertEquals(row[i].getClass(), back[i].getClass());
            assertEquals(0, codecs[i].compare(row[i], back[i]), "codec " + i);
            assertNull(codecs[i].read(in));
        }
        assertEquals(-1, in.read());
        // what compare does not see
        assertEquals(4, ((BigDecimal) back[6]).scale());
        assertEquals(Double.doubleToRawLongBits(-0.0d), Double.doubleToRawLongBits((Double) back[5]));
        assertEquals(3600, ((DateTimeData) back[7]).getZone());
        assertEquals(-60, ((TimeData) back[8]).getZone());
    }

    /** The orders that sorting and DISTINCT rest on. */
    @Test
    void compareRules() {
        DoubleCodec dc = new DoubleCodec();
        assertEquals(0, dc.compare(-0.0d, 0.0d));
        assertTrue(dc.compare(Double.NaN, Double.POSITIVE_INFINITY) > 0);
        assertEquals(0, dc.compare(Double.NaN, Double.NaN));
        BinaryCodec bc = new BinaryCodec();
        assertTrue(bc.compare(new BinaryData(new byte[] { (byte) 0x80 }, false), new BinaryData(new byte[] { 0x7F }, false)) > 0);
        assertTrue(bc.compare(new BinaryData(new byte[] { 1 }, false), new BinaryData(new byte[] { 1, 0 }, false)) < 0);
        assertEquals(0, new DecimalCodec().compare(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertTrue(new DateCodec().compare(new DateTimeData(5, 1, 0), new DateTimeData(5, 2, 0)) < 0);
        assertTrue(new DateCodec().compare(new DateTimeData(-1, 999999999, 0), new DateTimeData(0, 0, 0)) < 0);
        assertTrue(new StringCodec(SqlType.VARCHAR).compare("a", "B") > 0);
        assertEquals(0, new StringCodec(new SqlLengthType(SqlTypeSettings.create(), 100, 10, 0)).compare("a", "A"));
    }
}
