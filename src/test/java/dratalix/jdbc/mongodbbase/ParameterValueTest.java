/*
 * Checks that ParameterValue converts a bound value to the Java type a getter asks for, and how
 * StatementDescriptor reads SQL text. bound sets each value with Types.OTHER, so a conversion
 * starts from the Java object's own type, and a value that does not convert is expected to fail
 * with SQLException code 6024. The statement checks cover the output mode, the count of parameter
 * markers and the table name, with markers inside quotes and comments not counted.
 */
package dratalix.jdbc.mongodbbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Bound values convert to the parameter's type as MongoStatementResult.buildRowValues reads them; the statement text rules. */
class ParameterValueTest {

    /**
     * The same ErrorHandler is passed to every getter; it builds the exceptions that the failing
     * cases check.
     */
    private final ErrorHandler eh = new ErrorHandler();

    private static ParameterValue bound(Object value) {
        ParameterValue p = new ParameterValue();
        p.set(value, Types.OTHER);
        return p;
    }

    @Test
    void boundValuesConvert() throws SQLException {
        // Text is trimmed before parsing, so " 12 " gives 12, and 7.9 is truncated to 7, not
        // rounded.
        assertEquals(12, bound(" 12 ").getInt(eh));
        assertEquals(7L, bound(new BigDecimal("7.9")).getLong(eh));
        // BigDecimal.equals compares scale too, so this shows the scale 2 of "2.50" is kept.
        assertEquals(new BigDecimal("2.50"), bound("2.50").getDecimal(eh));
        assertEquals("1000", bound(new BigDecimal("1E+3")).getString(-1, eh));
        assertFalse(bound("0").getBoolean(eh));
        // Hex text converts in either case: "0aFF" gives 0x0a and 0xff.
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, bound("0aFF").getBytes(Integer.MAX_VALUE, eh));

        Timestamp ts = Timestamp.valueOf("2020-01-31 13:05:30.5");
        assertEquals(ts, bound("2020-01-31 13:05:30.5").getTimestamp(eh));
        assertEquals(Date.valueOf("2020-01-31"), bound(ts).getDate(Calendar.getInstance(), eh));
        assertEquals(Time.valueOf("13:05:30").toLocalTime(), bound(ts).getTime(eh).toLocalTime());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // With a UTC calendar, 23:59:59 on 2020-01-31 becomes that day's UTC midnight,
        // 1580428800000 ms, so the time of day is dropped.
        assertEquals(LocalDate.of(2020, 1, 31).atStartOfDay(ZoneOffset.UTC).toEpochSecond() * 1000L,
            bound("2020-01-31 23:59:59").getDate(utc, eh).getTime());
    }

    @Test
    void aValueThatDoesNotConvertIs6024() {
        assertConversionError(() -> bound("twelve").getInt(eh));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it is refused instead of
        // wrapping.
        assertConversionError(() -> bound(3000000000L).getInt(eh));
        assertConversionError(() -> bound("maybe").getBoolean(eh));
        // 'g' is not a hex digit.
        assertConversionError(() -> bound("0g").getBytes(10, eh));
        assertConversionError(() -> bound(Time.valueOf("10:00:00")).getDate(Calendar.getInstance(), eh));
        assertConversionError(() -> bound("31.01.2020").getTimestamp(eh));
    }

    private static void assertConversionError(Executable conversion) {
        assertEquals(6024, assertThrows(SQLException.class, conversion).getErrorCode());
    }

    @Test
    void statementText() {
        // The markers inside the string literal, the quoted identifier and both comments are not
        // counted, leaving 2; the leading comment and the parenthesis still let the SELECT set
        // output mode 1, and the unquoted table name comes back in upper case.
        StatementDescriptor query = new StatementDescriptor(
            "/* why? */ (SELECT 'a?' AS \"b?\", ? FROM shop.orders -- from? \n WHERE x = ?)");
        assertEquals(1, query.getOutputMode());
        assertEquals(2, query.getParameterCount());
        assertEquals("SHOP.ORDERS", query.getTableName(null));

        // The doubled quote keeps the literal open, so "? from x" inside it is neither a marker
        // nor a FROM clause; this UPDATE gives output mode 0 and no table name.
        StatementDescriptor update = new StatementDescriptor("update t set a = ? where b = 'it''s ? from x'");
        assertEquals(0, update.getOutputMode());
        assertEquals(1, update.getParameterCount());
        assertNull(update.getTableName(null));
        // The quoted part keeps its case and its space, while the unquoted part is uppercased.
        assertEquals("My Db.T", new StatementDescriptor("delete from \"My Db\".t where ?").getTableName(null));
    }
}
