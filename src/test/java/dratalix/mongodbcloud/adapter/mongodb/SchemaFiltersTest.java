/*
 * Checks SchemaFilters on a comma-separated list of schema:table pairs, where either side is a
 * plain name, a /regex/ or *, matched against a whole name. An empty list lets every schema and
 * table through, and malformed text raises DriverException at construction.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.sql.DriverException;

class SchemaFiltersTest {

    @Test
    void namesRegexesAndStarsSelectWholeNames() {
        SchemaFilters filters = new SchemaFilters(null, " shop : orders , /arch[0-9]+/:/log.*/, misc:*");
        assertEquals(3, filters.getFilters().size());

        assertTrue(filters.includesTable("shop", "orders"));
        // orders2 fails because a plain name must match in full.
        assertFalse(filters.includesTable("shop", "orders2"));
        assertFalse(filters.includesTable("shop", "customers"));
        assertTrue(filters.includesTable("arch2024", "log_2024"));
        // arch fails because the schema regex needs at least one digit.
        assertFalse(filters.includesTable("arch", "log"));
        assertTrue(filters.includesTable("misc", "anything"));

        assertTrue(filters.includesSchema("arch7"));
        assertFalse(filters.includesSchema("shopping"));
    }

    @Test
    void aRegexMayHoldCommasAndAnEmptyFilterLetsAllThrough() {
        // The comma inside the braces stays part of the regex rather than separating filters.
        SchemaFilters filters = new SchemaFilters(null, "/a{1,2}/:t");
        assertTrue(filters.includesTable("aa", "t"));
        assertFalse(filters.includesTable("aaa", "t"));

        SchemaFilters none = new SchemaFilters(null, "");
        assertTrue(none.includesSchema("any"));
        assertTrue(none.includesTable("any", "thing"));
    }

    @Test
    void syntaxErrorsAreReported() {
        // Rejected in turn: no table part, an empty table part, an unclosed regex, and text after
        // the closing slash.
        assertThrows(DriverException.class, () -> new SchemaFilters(null, "shop"));
        assertThrows(DriverException.class, () -> new SchemaFilters(null, "shop:"));
        assertThrows(DriverException.class, () -> new SchemaFilters(null, "/shop:orders"));
        assertThrows(DriverException.class, () -> new SchemaFilters(null, "shop:/orders/ x"));
    }
}
