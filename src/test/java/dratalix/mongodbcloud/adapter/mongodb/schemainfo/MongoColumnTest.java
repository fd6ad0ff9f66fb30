/*
 * Builds a sampled collection model by hand, feeding MongoColumn objects recorded values and
 * resolving them against a fixed MongoMetadata. It then checks how buildTables splits sub-document
 * and array columns into derived tables that carry a parent key, a generated id and member
 * columns. The derived tables are passed through MongoDbMetaData to check the relations and field
 * paths of the native model. Further checks cover row size, the flat column list and reserved
 * table names. The tests resolve each column tree before calling buildTables.
 */
package dratalix.mongodbcloud.adapter.mongodb.schemainfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.NameNormalizer;
import dratalix.mongodbcloud.adapter.metadata.ParentRelation;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbMetaData;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.adapter.mongodb.MongoMetadata;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaCatalog;
import dratalix.mongodbcloud.adapter.schematool.SchemaSource;
import dratalix.mongodbcloud.adapter.schematool.Table;

/**
 * Denormalises {_id, name, address:{city}, items:[{sku, qty}]} into a sub-document table and an
 * array table, and builds their relations to the collection.
 */
class MongoColumnTest {

    /**
     * Fixed settings for type resolution: a 4000 varchar limit, 255 as a plain string length
     * rather than a factor, and the native name style with no upper-casing; createColumn builds a
     * column from a path and a name.
     */
    static final MongoMetadata MD = new MongoMetadata() {
        public int getVarcharLimit() { return 4000; }
        public double getStringLength() { return 255; }
        public boolean isStringLengthFactor() { return false; }
        public int getMaxStringLength() { return 4000; }
        public int getMinStringLength() { return 1; }
        public int getNameStyle() { return NameNormalizer.STYLE_NATIVE; }
        public boolean isUpperCaseNames() { return false; }
        public MongoColumn createColumn(String path, String fieldName) { return new MongoColumn(path, fieldName, false); }
    };

    /** A sampled column: one value of the BSON type (and size), as the sampler records it. */
    static MongoColumn column(MongoColumn parent, String name, int bsonType, int size) {
        // The native name is the dotted path from the top, so sku under member "0" of items
        // becomes "items.0.sku".
        MongoColumn c = new MongoColumn(null == parent ? name : parent.getNativeName() + "." + name, name, false);
        // Records one sampled value; a second call, as for tags below, records another value on
        // the same column.
        c.recordValue(bsonType, size);
        // The link is made both ways, so the parent lists the child and the child knows its
        // parent.
        if (null != parent) {
            parent.addChild(c);
            c.attachParent(parent);
        }
        return c;
    }

    /**
     * Resolves a column before its children, through the whole tree.
     */
    static void resolve(MongoColumn c) {
        c.resolveType(MD);
        for (Column child : c.getChildren())
            resolve((MongoColumn) child);
    }

    /**
     * Top-level columns are _id (the key), name, a sub-document address holding city, and an array
     * items whose member "0" is a document with sku and qty.
     */
    static Table orders(Schema db) {
        MongoTable orders = new MongoTable("orders", db, null, false);
        MongoColumn id = column(null, "_id", 7, 12);
        id.setPrimaryKey(true);
        MongoColumn name = column(null, "name", 2, 10);
        MongoColumn address = column(null, "address", 3, 30);
        column(address, "city", 2, 12);
        MongoColumn items = column(null, "items", 4, 60);
        MongoColumn member = column(items, "0", 3, 40);
        column(member, "sku", 2, 8);
        column(member, "qty", 16, 4);
        // Only the top-level columns go into the table; nested ones hang under them as children.
        ArrayList<Column> columns = new ArrayList<Column>(Arrays.asList(id, name, address, items));
        for (Column c : columns)
            resolve((MongoColumn) c);
        orders.setColumns(columns);
        db.addTable(orders);
        return orders;
    }

    static List<String> names(Table t) {
        ArrayList<String> result = new ArrayList<String>();
        for (Column c : t.getColumns())
            result.add(c.getLookupKey());
        return result;
    }

    @Test
    void denormalisesSubDocumentAndArrayOfDocuments() {
        Schema db = new Schema("db", null, false);
        Table orders = orders(db);
        ArrayList<Table> derived = new ArrayList<Table>();
        // Each top-level column builds its own derived tables into the shared list; only address
        // and items produce one, in column order.
        for (Column c : new ArrayList<Column>(orders.getColumns()))
            ((MongoColumn) c).buildTables(MD, db, orders, -1, derived, null);

        assertEquals(2, derived.size());
        Table address = derived.get(0);
        Table items = derived.get(1);
        assertEquals("orders_address", address.getLookupKey());
        assertEquals("orders_items", items.getLookupKey());
        // The array table keeps the collection as its native name but is not itself a native
        // table.
        assertEquals("orders", items.getNativeName());
        assertFalse(items.isNativeTable());
        // A sub-document table holds the parent key, then its members, then the sub-document
        // column itself.
        assertEquals(Arrays.asList("orders_ID", "city", "address"), names(address));
        // An array table holds the parent key, a generated row id, the array column, and then the
        // members of its elements.
        assertEquals(Arrays.asList("orders_ID", "ITEMS_GENERATED_ID", "items", "sku", "qty"), names(items));

        // the key of the child rows refers to the collection's _id
        Column pid = items.findColumn("orders_ID", false);
        // The parent key points at _id of db.orders.
        assertEquals("db.orders", pid.getFkTable());
        assertEquals("_id", pid.getFkColumn());
        assertTrue(((MongoColumn) items.findColumn("ITEMS_GENERATED_ID", false)).isGeneratedPrimaryKey());
        assertTrue(items.findColumn("items", false).isNormalizedArray());
        Column qty = items.findColumn("qty", false);
        // A member keeps its full native path, element index 0 included, and its sampled type
        // resolves to INTEGER.
        assertEquals("items.0.qty", qty.getNativeName());
        assertEquals("INTEGER", qty.getSqlType());
        assertTrue(qty.isArrayMember());
        assertEquals("VARCHAR", address.findColumn("city", false).getSqlType());
        // the collection keeps the sub-document column but hides its members
        assertFalse(orders.findColumn("address.city", true).isVisible());

        // a table defined in the config with a column of the collection but no row id
        MongoTable names = new MongoTable("orders", db, null, false);
        // A table as a config would define it: the same collection, its own lookup key, one plain
        // column, and neither a parent key nor a generated id.
        names.setLookupKey("orders_names");
        names.setNativeTable(false);
        MongoColumn name = column(null, "name", 2, 10);
        resolve(name);
        names.addColumn(name);
        derived.add(names);

        // the native model of the collection, with the derived tables applied as its config
        MongoDbMetaData md = new MongoDbMetaData(null, null, null);
        // The derived tables are added to the schema only after loadSchemaViews and before
        // prepareSchema.
        ArrayList<Schema> schemas = new ArrayList<Schema>(Arrays.asList(db));
        md.loadSchemaViews(null, schemas);
        for (Table t : derived)
            db.addTable(t);
        md.prepareSchema(null, schemas);

        MetaObject itemsObject = md.getPackage("db").getObjectByName("orders_items");
        assertNotNull(itemsObject);
        // The parent relation is found through the items object's _id field and leads to the _id
        // of orders.
        ParentRelation toOrders = itemsObject.findParentByField(itemsObject.getFieldByName("_id"));
        assertNotNull(toOrders);
        assertEquals("orders", toOrders.getParentObject().getName());
        assertEquals("_id", toOrders.getFirstParentKeyColumn().getName());
        assertTrue(((MongoField) itemsObject.getFieldByName("items")).isPathRoot());
        // Field paths use "#" in place of the element index, so "items.0.sku" becomes
        // "items.#.sku".
        assertEquals("items.#.sku", ((MongoField) itemsObject.getFieldByName("items.0.sku")).getPath());

        // it is joined to the collection on the _id it is given
        MetaObject namesObject = md.getPackage("db").getObjectByName("orders_names");
        // names had no _id column when it was defined, yet its object has an _id field that is the
        // first key part of its first parent.
        assertNotNull(namesObject.getFieldByName("_id"));
        assertEquals(namesObject.getFieldByName("_id"), namesObject.getParent(0).getKeyPart(0));
    }

    @Test
    void topLevelFieldWithArraysAndScalarsGetsAnArrayTable() {
        Schema db = new Schema("db", null, false);
        MongoTable events = new MongoTable("events", db, null, false);
        MongoColumn id = column(null, "_id", 7, 12);
        id.setPrimaryKey(true);
        MongoColumn tags = column(null, "tags", 4, 20);
        // tags is sampled once as an array and once as a string, and its member holds strings.
        tags.recordValue(2, 5);
        column(tags, "0", 2, 5);
        ArrayList<Column> columns = new ArrayList<Column>(Arrays.asList(id, tags));
        for (Column c : columns)
            resolve((MongoColumn) c);
        events.setColumns(columns);
        db.addTable(events);

        ArrayList<Table> derived = new ArrayList<Table>();
        for (Column c : new ArrayList<Column>(events.getColumns()))
            ((MongoColumn) c).buildTables(MD, db, events, -1, derived, null);
        // One array table is built, and the collection still keeps its own tags column for the
        // scalar values.
        assertEquals(1, derived.size());
        assertEquals("events_tags", derived.get(0).getLookupKey());
        assertNotNull(events.findColumn("tags", false));
    }

    @Test
    void rowSizeFlatListAndReservedNamesFollowTheColumnsAndTables() {
        Schema db = new Schema("db", null, false);
        Table orders = orders(db);
        ArrayList<Table> derived = new ArrayList<Table>();
        ((MongoColumn) orders.findColumn("items", true)).buildTables(MD, db, orders, -1, derived, null);
        // The items table built from the one array column has a row size of 1.
        assertEquals(1, derived.get(0).computeRowSize());
        // a derived table whose array column the collection lacks has no row size
        MongoTable gone = new MongoTable("orders", db, null, false);
        gone.setNativeTable(false);
        MongoColumn array = column(null, "gone", 4, 10);
        array.setNormalizedArray(true);
        gone.addColumn(array);
        assertEquals(-1, gone.computeRowSize());
        // columns the source has not handed over yet are loaded first
        ArrayList<Column> staffColumns = new ArrayList<Column>(Arrays.asList(column(null, "_id", 7, 12)));
        // A dynamic proxy answers every SchemaSource call with the one-column list, so the table's
        // columns are fetched from it when the row size is computed.
        SchemaSource source = (SchemaSource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { SchemaSource.class }, (proxy, method, args) -> staffColumns);
        assertEquals(1, new MongoTable("staff", db, source, false).computeRowSize());

        // a nested column added after the flat list was built brings its members into it
        orders.getFlatColumns();
        // The flat list was built by the call above, and adding extra with its note member
        // afterwards must still put note into it.
        MongoColumn extra = column(null, "extra", 3, 20);
        column(extra, "note", 2, 5);
        orders.addColumn(extra);
        assertTrue(orders.getFlatColumns().contains(orders.findColumn("extra.note", true)));

        // a reserved table name takes the suffix once, however many tables are added after it
        SchemaCatalog.defaultSchema = "_X";
        // defaultSchema is static, so the finally block puts it back for later tests.
        try {
            Schema shop = new Schema("shop", null, true);
            shop.addTable(new MongoTable("order", shop, null, true));
            shop.addTable(new MongoTable("staff", shop, null, true));
            // The reserved name order takes the suffix from defaultSchema once, becoming ORDER_X,
            // and adding staff afterwards leaves it unchanged.
            assertEquals("ORDER_X", shop.findTable("order", true).getLookupKey());
        } finally {
            SchemaCatalog.defaultSchema = null;
        }
    }
}
