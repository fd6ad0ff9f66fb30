/*
 * Checks that SqlDialect.translate rewrites JDBC escape clauses in braces into plain SQL, and that
 * a malformed escape fails with code 6014. The cases cover date, time and timestamp literals,
 * scalar functions, call syntax, outer joins, a LIKE escape, escapes nested in an outer join, and
 * braces inside quotes or comments that must stay as written.
 */
package dratalix.jdbc.mongodbcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SqlDialectTest
{
    private final SqlDialect dialect = new SqlDialect(null);

    @Test
    void literalsAndFunctions() throws SQLException
    {
        // Keyword case and the spaces inside the braces do not matter: { T '10:11:12' } still
        // gives a TIME literal.
        assertEquals("SELECT * FROM t WHERE d = DATE '2020-01-31' AND ts < TIMESTAMP '2020-01-31 10:11:12.5' AND t > TIME '10:11:12'",
            dialect.translate("SELECT * FROM t WHERE d = {d '2020-01-31'} AND ts < {ts '2020-01-31 10:11:12.5'} AND t > { T '10:11:12' }"));
        // now and CURDATE become CURRENT_TIMESTAMP and CURRENT_DATE, while UCASE passes through
        // with only the braces removed.
        assertEquals("SELECT CURRENT_TIMESTAMP, CURRENT_DATE, UCASE(name) FROM t",
            dialect.translate("SELECT {fn now()}, {fn CURDATE()}, {fn UCASE(name)} FROM t"));
    }

    @Test
    void callsJoinsAndNesting() throws SQLException
    {
        assertEquals("CALL p(?, 1)", dialect.translate("{call p(?, 1)}"));
        // The "? =" return marker is dropped, leaving only the argument marker.
        assertEquals("CALL f(?)", dialect.translate("{? = call f(?)}"));
        // The date escape nested inside the outer join is translated too.
        assertEquals("SELECT * FROM a left outer join b on a.x = b.x AND b.d = DATE '2020-01-31' WHERE n LIKE 'a\\_%' escape '\\'",
            dialect.translate("SELECT * FROM {oj a left outer join b on a.x = b.x AND b.d = {d '2020-01-31'}} WHERE n LIKE 'a\\_%' {escape '\\'}"));
        // Braces inside a string literal, a quoted identifier, a line comment and a block comment
        // are left alone, so the output equals the input.
        assertEquals("SELECT '{d x}', \"{\" FROM t -- {fn now()\n/* } */ WHERE x = '}'",
            dialect.translate("SELECT '{d x}', \"{\" FROM t -- {fn now()\n/* } */ WHERE x = '}'"));
    }

    @Test
    void invalidEscapes()
    {
        // An unclosed function escape, a stray closing brace, an unquoted date and an unknown
        // keyword are each refused.
        for (String sql : new String[] { "SELECT {fn now() FROM t", "SELECT 1 }", "SELECT {d 2020-01-31}", "{x y}" })
            assertEquals(6014, assertThrows(SQLException.class, () -> dialect.translate(sql)).getErrorCode(), sql);
    }
}
