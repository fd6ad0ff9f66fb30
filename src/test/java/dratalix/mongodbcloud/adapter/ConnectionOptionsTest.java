/*
 * Tests option-string parsing through a small ConnectionOptions subclass and through
 * ConnectionStringParser.parse. The subclass registers the shared keys plus a schemafilter key
 * with the alias sf. Each Opts both parses its text and applies the settings while it is being
 * built, so a bad option makes new Opts throw a DriverException. The tests cover doubled quote
 * characters, doubled equals signs, unknown keys, overlong values and unterminated quotes, and
 * they check the lower-cased Properties built from a connection string.
 */
package dratalix.mongodbcloud.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.sql.DriverException;

class ConnectionOptionsTest {

    static class Opts extends ConnectionOptions {
        static final HashMap<String, String> KEYS = new HashMap<String, String>();
        static {
            // registerKeys fills the shared map first; schemafilter and its alias must be added
            // before any Opts is built, since every constructor passes this same map.
            registerKeys(KEYS);
            addKey(KEYS, "schemafilter");
            addAlias(KEYS, "sf", "schemafilter");
        }

        Opts(String text) {
            super(KEYS, text, new ErrorFactory(Logger.getLogger("test")));
            applySettings();
        }

        @Override
        public String getVendorName() {
            StringBuilder sb = new StringBuilder();
            appendOptions(sb);
            return sb.toString();
        }

        String get(String key) {
            return getStringOr(key, null);
        }
    }

    @Test
    void quotedEscapedAndAliasedValuesAreParsed() {
        // Keys match regardless of case, spaces and the outer parentheses are dropped, a doubled
        // quote inside double quotes yields one quote so "_""k" becomes _"k, and a doubled equals
        // sign yields one so a==b becomes a=b.
        Opts o = new Opts(" (UpperCaseIdentifiers = false; keywordconflictsuffix=\"_\"\"k\" ; sf=a==b) ");
        assertFalse(o.isUppercaseIdentifiers());
        assertEquals("_\"k", o.getKeywordSuffix());
        assertEquals("a=b", o.get("schemafilter"));
        // The display form lists each option in lower case followed by a semicolon, and includes
        // localtables=0, which the text never set.
        assertEquals("uppercaseidentifiers=false;localtables=0;keywordconflictsuffix=_\"k;", o.getDisplayName());

        // Single quotes keep the semicolon inside the value, and a doubled single quote within
        // them stands for one quote.
        assertEquals("x;y", new Opts("sf='x;y'").get("schemafilter"));
        assertEquals("it's", new Opts("sf='it''s'").get("schemafilter"));
    }

    @Test
    void badOptionsAreRejected() {
        // The codes are -9502 for an unknown key, whose message names the key, -9503 for an
        // overlong keywordconflictsuffix, and -9501 for an unterminated quote.
        DriverException unknown = assertThrows(DriverException.class, () -> new Opts("schemafilter=x;bogus=1"));
        assertEquals(-9502, unknown.getErrorCode());
        assertEquals("Unknown option: bogus", unknown.getMessage());
        assertEquals(-9503, assertThrows(DriverException.class, () -> new Opts("keywordconflictsuffix=toolong")).getErrorCode());
        assertEquals(-9501, assertThrows(DriverException.class, () -> new Opts("sf=\"open")).getErrorCode());
    }

    @Test
    void parseGivesLowerCaseKeysAndSkipsEmptyValues() {
        // Names are trimmed and lower-cased, values are trimmed, empty= is not stored, and the
        // quoted value keeps its semicolon, leaving three entries.
        java.util.Properties p = ConnectionStringParser.parse("Host=h; Port = 27017 ;empty=;pw=\"a;b\"");
        assertEquals("h", p.getProperty("host"));
        assertEquals("27017", p.getProperty("port"));
        assertEquals("a;b", p.getProperty("pw"));
        assertEquals(3, p.size());
    }
}
