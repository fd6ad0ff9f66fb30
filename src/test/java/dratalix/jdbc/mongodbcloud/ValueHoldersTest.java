/*
 * Checks the value holders that the result set getters rest on: TimeValue copying and streaming,
 * date and timestamp columns read against calendars, numeric, string and binary conversions, and a
 * BaseResultSet scrolled over an ArrayResultCursor. The constructor builds a MongoDBConnection
 * whose exceptionFactory is the test's ErrorHandler and wraps it in a BaseConnection that each
 * holder is created with. Failing getters are run through code, which returns the SQLException
 * error code; a conversion that does not fit is expected as 6024.
 */
package dratalix.jdbc.mongodbcloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.mongodbbase.ArrayResultCursor;
import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseResultSet;
import dratalix.jdbc.mongodbbase.BaseStatement;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.DescriptorList;
import dratalix.jdbc.mongodbbase.ErrorHandler;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueAccessor;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.TimeData;

/** The conversions of the value holders that the result set getters rest on. */
class ValueHoldersTest {

    /**
     * Serves both as the connection's exceptionFactory and as the handler passed to each getter.
     */
    private final ErrorHandler errors = new ErrorHandler();
    private final BaseConnection connection;

    ValueHoldersTest() {
        MongoDBConnection impl = new MongoDBConnection();
        impl.exceptionFactory = errors;
        connection = new BaseConnection(impl);
    }

    /**
     * Runs a getter that must throw SQLException and returns its error code for comparison.
     */
    private static int code(org.junit.jupiter.api.function.Executable getter) {
        return assertThrows(SQLException.class, getter).getErrorCode();
    }

    @Test
    void timeValueCopiesAndStreamsItsValueAndNullFlag() throws SQLException {
        TimeValue time = new TimeValue(connection);
        assertEquals(12, time.getType());
        // 13*3600 + 5*60 + 30 = 47130 seconds after midnight, and 5000000 ns is 0.005 s, printed
        // to nine fraction digits as 13:05:30.005000000.
        time.setValue(new TimeData(13 * 3600 + 5 * 60 + 30, 5000000));
        assertEquals("13:05:30.005000000", time.getString(-1, errors));
        // duplicate carries the null flag: false now, true after setNull.
        assertFalse(time.duplicate().isNull);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two records go into one stream, the first with a value and the second null; reading them
        // back in the same order gives the value, then the null flag.
        time.writeTo(new ProtocolWriter(out));
        time.setNull(Types.TIME);
        assertTrue(time.duplicate().isNull);
        time.writeTo(new ProtocolWriter(out));
        ProtocolReader in = new ProtocolReader(new ByteArrayInputStream(out.toByteArray()));
        TimeValue read = new TimeValue(connection);
        read.readFrom(in);
        assertEquals("13:05:30.005000000", read.getString(-1, errors));
        // Reading the second record into the same holder replaces the earlier value with null.
        read.readFrom(in);
        assertTrue(read.isNull);
    }

    @Test
    void datesAndTimestampsReadTheirWallClockInTheCalendarsZone() throws SQLException {
        Timestamp local = Timestamp.valueOf("2020-01-31 13:05:30.5");
        TimestampColumn ts = new TimestampColumn(connection, 6);
        // The seconds and nanos come from a Timestamp built on the local wall clock, and the
        // getters give that wall clock back, including the half second.
        ts.setValue(new DateTimeData(local.getTime() / 1000, local.getNanos()));
        assertEquals("2020-01-31 13:05:30.5", ts.getString(-1, errors));
        assertEquals(local, ts.getTimestamp(-1, errors));
        assertEquals("2020-01-31", ts.getDate(null, errors).toString());
        assertEquals("13:05:30", ts.getTime(-1, errors).toString());

        // Despite its name this calendar is GMT+05:00; clear() zeroes every field so it stands for
        // exactly 13:05:30.000 there.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
        utc.clear();
        utc.set(2020, 0, 31, 13, 5, 30);
        // Read with that calendar, the wall clock 13:05:30.5 is placed in GMT+05:00: its millis
        // are the calendar's plus 500, and the nanos still hold 500000000.
        Timestamp read = ts.getTimestampForCalendar(-1, utc, errors);
        assertEquals(utc.getTimeInMillis() + 500, read.getTime());
        assertEquals(500000000, read.getNanos());

        DateColumn date = new DateColumn(connection);
        // The seconds are those of local midnight on 2020-01-31.
        date.setValue(new DateTimeData(java.sql.Date.valueOf("2020-01-31").getTime() / 1000));
        assertEquals("2020-01-31", date.getString(-1, errors));
        // A date reads as a timestamp at midnight, but reading it as a time is refused.
        assertEquals(Timestamp.valueOf("2020-01-31 00:00:00"), date.getTimestamp(-1, errors));
        assertEquals(6024, code(() -> date.getTime(-1, errors)));

        StringColumn text = new StringColumn(connection);
        text.setValue(" 2020-01-31 ");
        // The surrounding spaces are trimmed before the text is parsed as a date.
        assertEquals(java.sql.Date.valueOf("2020-01-31"), text.getDate(null, errors));
        text.setValue("31.01.2020");
        assertEquals(6024, code(() -> text.getDate(null, errors)));
    }

    @Test
    void numbersConvertOrRefuseWhatDoesNotFit() throws SQLException {
        NumericColumn decimal = new NumericColumn(connection);
        decimal.setValue(new BigDecimal("1E-7"));
        // 1E-7 is printed in plain notation, not scientific.
        assertEquals("0.0000001", decimal.getString(-1, errors));
        decimal.setValue(new BigDecimal("-12.95"));
        // getInt truncates -12.95 toward zero to -12, while getBigDecimal with scale 1 rounds it
        // to -13.0; any nonzero value reads as true.
        assertEquals(-12, decimal.getInt(errors));
        assertEquals(new BigDecimal("-13.0"), decimal.getBigDecimal(1, errors));
        assertTrue(decimal.getBoolean(errors));
        decimal.setValue(new BigDecimal("1E20"));
        // 1E20 is above Long.MAX_VALUE, about 9.22E18.
        assertEquals(6024, code(() -> decimal.getLong(errors)));

        LongColumn big = new LongColumn(connection);
        // 1 << 40 is 1099511627776, outside the int range; after setValue(null), getInt gives 0.
        big.setValue(1L << 40);
        assertEquals(6024, code(() -> big.getInt(errors)));
        big.setValue(null);
        assertEquals(0, big.getInt(errors));

        StringColumn text = new StringColumn(connection);
        text.setValue("12.5");
        // The text "12.5" read as a short is truncated to 12.
        assertEquals(12, text.getShort(errors));
        text.setValue("twelve");
        assertEquals(6024, code(() -> text.getInt(errors)));
    }

    @Test
    void binaryValuesReadAsBytesOrHexText() throws SQLException {
        BytesColumn bytes = new BytesColumn(connection);
        bytes.setValue(new BinaryData(new byte[] { 10, -1 }, false));
        // The bytes 10 and -1 show as lowercase hex "0aff".
        assertEquals("0aff", bytes.getString(-1, errors));
        byte[] b = bytes.getBytes(-1, errors);
        assertArrayEquals(new byte[] { 10, -1 }, b);
        // Changing the returned array does not reach the holder, and a length of 1 returns only
        // the first byte.
        b[0] = 0;
        assertArrayEquals(new byte[] { 10 }, bytes.getBytes(1, errors));
        assertEquals(6024, code(() -> bytes.getInt(errors)));
    }

    /**
     * Builds a read-only result set of the given type over one INTEGER column, with one
     * IntegerColumn row per value, served through an ArrayResultCursor.
     */
    private ResultSet rows(int type, int... values) throws SQLException {
        ValueAccessor[][] rows = new ValueAccessor[values.length][1];
        for (int i = 0; i < values.length; i++) {
            IntegerColumn v = new IntegerColumn(connection);
            v.setValue(values[i]);
            rows[i][0] = v;
        }
        DescriptorList columns = new DescriptorList();
        EngineColumn n = new EngineColumn(Types.INTEGER);
        n.name = "N";
        // The label is empty, yet the lookup with "n" below finds the column named N.
        n.label = "";
        columns.add(n);
        BaseStatement statement = new BaseStatement(connection, null, type, ResultSet.CONCUR_READ_ONLY);
        return new BaseResultSet(statement, new ArrayResultCursor(rows), columns, type, ResultSet.CONCUR_READ_ONLY);
    }

    @Test
    void anInsensitiveResultSetScrollsOverTheRowsItKeeps() throws SQLException {
        ResultSet rs = rows(ResultSet.TYPE_SCROLL_INSENSITIVE, 1, 2, 3);
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.next());
        assertFalse(rs.isLast());
        assertTrue(rs.last());
        assertEquals(3, rs.getInt("n"));
        assertEquals(3, rs.getRow());
        assertTrue(rs.previous());
        assertEquals(2, rs.getInt(1));
        // A negative absolute position counts from the end, so -3 of 3 rows is row 1.
        assertTrue(rs.absolute(-3));
        assertEquals(1, rs.getInt(1));
        // Moving 5 past row 1 runs beyond the last row, so relative returns false and a read there
        // gives 6007.
        assertFalse(rs.relative(5));
        assertTrue(rs.isAfterLast());
        assertEquals(6007, code(() -> rs.getInt(1)));
        rs.beforeFirst();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        // An unknown column name gives 6006.
        assertEquals(6006, code(() -> rs.getInt("m")));

        ResultSet forward = rows(ResultSet.TYPE_FORWARD_ONLY, 1);
        assertTrue(forward.next());
        // first on a forward-only set gives 6010, and next after close gives 6004.
        assertEquals(6010, code(forward::first));
        forward.close();
        assertEquals(6004, code(forward::next));
    }
}
