/*
 * Checks how SQL names are derived. MetadataBuilder.normalizeName upper-cases by default and
 * appends the keyword-conflict suffix to reserved words. NameMapper.uniqueName numbers clashes
 * within the length limit, mapNames keeps mappings stable and numbers clashes inside one table,
 * and NameNormalizer turns sampled field names into identifiers. The builder gets its settings
 * from an Opts that holds only the shared registered keys.
 */
package dratalix.mongodbcloud.adapter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.ErrorFactory;

class NameMappingTest {

    static class Opts extends ConnectionOptions {
        static final HashMap<String, String> KEYS = new HashMap<String, String>();
        static {
            registerKeys(KEYS);
        }

        Opts(String text) {
            super(KEYS, text, new ErrorFactory(Logger.getLogger("test")));
            applySettings();
        }

        @Override
        public String getVendorName() {
            return "";
        }
    }

    private static MetadataBuilder builder(String options) {
        // An empty anonymous subclass is enough; withWriter hands over the parsed options and
        // returns the builder for use.
        return new MetadataBuilder() { }.withWriter(new Opts(options));
    }

    @Test
    void namesAreCasedAndKeywordsGetTheSuffix() {
        // With only the suffix set, names are upper-cased, and the keywords order and Select take
        // the suffix after casing.
        MetadataBuilder upper = builder("keywordconflictsuffix=_");
        assertEquals("ORDERS", upper.normalizeName("orders"));
        assertEquals("ORDER_", upper.normalizeName("order"));
        assertEquals("SELECT_", upper.normalizeName("Select"));

        // uppercaseidentifiers=false keeps the original case, and the multi-character suffix _k is
        // appended as given.
        MetadataBuilder asIs = builder("uppercaseidentifiers=false;keywordconflictsuffix=_k");
        assertEquals("order_k", asIs.normalizeName("order"));
        assertEquals("Name", asIs.normalizeName("Name"));
    }

    @Test
    void uniqueNamesGetANumberWithinTheLengthLimit() {
        Set<String> used = new HashSet<String>();
        used.add("A");
        used.add("A_1");
        // A clash appends _n with the first free n: A and A_1 are taken, so the result is A_2,
        // while the free name B is returned unchanged.
        assertEquals("A_2", NameMapper.uniqueName("A", used));
        assertEquals("B", NameMapper.uniqueName("B", used));

        // A 130-character name is cut to MAX_NAME_LENGTH, 128 here; those 128 x's are taken, so
        // the base shrinks to 126 to fit _1 within 128.
        String longName = "x".repeat(130);
        used.add("x".repeat(128));
        String unique = NameMapper.uniqueName(longName, used);
        assertEquals(NameMapper.MAX_NAME_LENGTH, unique.length());
        assertEquals("x".repeat(126) + "_1", unique);
    }

    @Test
    void mappedNamesAreStableAndClashesGetANumberInTheirOwnTable() {
        NameMapper m = new NameMapper(true, "_");
        // Mapping the same names twice changes nothing, and spaces are dropped. unit-price also
        // maps to UNITPRICE in the same table and gets _2; my-orders clashes at table level, yet
        // UNITPRICE is free in its own table.
        m.mapNames("shop", "my orders", "my orders", "unit price");
        m.mapNames("shop", "my orders", "my orders", "unit price");
        assertEquals("MYORDERS", m.getMappedTable("shop", "my orders"));
        assertEquals("UNITPRICE", m.getMappedColumn("shop", "my orders", "unit price"));
        m.mapNames("shop", "my orders", "my orders", "unit-price");
        assertEquals("UNITPRICE_2", m.getMappedColumn("shop", "my orders", "unit-price"));
        m.mapNames("shop", "my-orders", "my-orders", "unit price");
        assertEquals("MYORDERS_2", m.getMappedTable("shop", "my-orders"));
        assertEquals("UNITPRICE", m.getMappedColumn("shop", "my-orders", "unit price"));
    }

    @Test
    void sampledFieldNamesBecomeIdentifiers() {
        // Identifier style turns dots, spaces and dollar signs into underscores, while native
        // style keeps the name as it is.
        assertEquals("a_b_c_", NameNormalizer.normalize("a.b c$", NameNormalizer.STYLE_IDENTIFIER));
        assertEquals("a.b", NameNormalizer.normalize("a.b", NameNormalizer.STYLE_NATIVE));
    }
}
