/*
 * Builds a schema db with the collections orders and customers, whose columns include a nested
 * document and an array of documents. It loads the schema into MongoDbMetaData and links
 * orders.customer to customers._id. It then writes the native map to bytes and loads it back.
 * Field names, value types, parent fields, key ordinals and lengths are compared by position,
 * along with the relation. A second test checks that each type part's label matches the MongoType
 * name at the index given by getObjectType.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.MetaPackage;
import dratalix.mongodbcloud.adapter.metadata.ParentRelation;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoTable;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;

/** Writes a small native map and reads it back; lists the native types. */
class MongoDbMetaDataTest {

    /**
     * A child gets a dotted native name built from its parent's, such as items.0.qty, and is
     * linked both ways through addChild and attachParent.
     */
    static MongoColumn column(MongoColumn parent, String name, int bsonType) {
        MongoColumn c = new MongoColumn(null == parent ? name : parent.getNativeName() + "." + name, name, false);
        c.setTypeCode(bsonType);
        if (null != parent) {
            parent.addChild(c);
            c.attachParent(parent);
        }
        return c;
    }

    static MongoTable table(Schema db, String name, MongoColumn... columns) {
        MongoTable t = new MongoTable(name, db, null, false);
        // Only top-level columns are passed in; nested ones are attached to their parent columns
        // alone.
        t.setColumns(new ArrayList<Column>(Arrays.asList(columns)));
        db.addTable(t);
        return t;
    }

    @Test
    void nativeMapRoundTrip() {
        Schema db = new Schema("db", null, false);
        // The numbers are BSON type codes: 7 ObjectId, 3 document, 2 string, 4 array, 16 int32 and
        // 9 date.
        MongoColumn id = column(null, "_id", 7);
        id.setPrimaryKey(true);
        MongoColumn address = column(null, "address", 3);
        column(address, "city", 2);
        MongoColumn items = column(null, "items", 4);
        // Element 0 of items is a document holding an int32 qty, which yields the fields items.0
        // and items.0.qty.
        column(column(items, "0", 3), "qty", 16);
        table(db, "orders", id, column(null, "customer", 2), address, items);
        MongoColumn cid = column(null, "_id", 2);
        cid.setPrimaryKey(true);
        table(db, "customers", cid, column(null, "born", 9));

        MongoDbMetaData md = new MongoDbMetaData(null, null, null);
        md.loadSchemaViews(null, new ArrayList<Schema>(Arrays.asList(db)));
        MetaPackage pkg = md.getPackage("db");
        TableMeta orders = (TableMeta) pkg.getObjectByName("orders");
        TableMeta customers = (TableMeta) pkg.getObjectByName("customers");
        // The relation is recorded from both ends: orders points to customers._id as its parent,
        // and customers lists orders.customer as a child.
        orders.addParentRelation((MongoField) orders.getFieldByName("customer"), "customers", "_id");
        customers.addChildRelation((MongoField) customers.getFieldByName("_id"), "orders", "customer");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        md.write(out);
        MongoDbMetaData read = new MongoDbMetaData(null, null, null);
        // The written text is the failure message, so a failed load shows exactly what was
        // written.
        assertTrue(read.load(null, new ByteArrayInputStream(out.toByteArray()), "db"), out.toString());
        read.prepareSchema(null, null);

        assertEquals(1, read.getPackageCount());
        MetaPackage readPkg = read.getPackageAt(0);
        assertEquals("db", readPkg.getName());
        assertEquals(2, readPkg.getObjectCount());
        // Fields are matched by index, so reading back must keep the written field order.
        for (int i = 0; i < pkg.getObjectCount(); i++) {
            MetaObject written = pkg.getObject(i);
            MetaObject back = readPkg.getObjectByName(written.getName());
            assertEquals(written.getFieldCount(), back.getFieldCount(), written.getName());
            for (int f = 0; f < written.getFieldCount(); f++) {
                MongoField w = (MongoField) written.getField(f);
                MongoField b = (MongoField) back.getField(f);
                assertEquals(w.getName(), b.getName());
                assertEquals(w.getValueType(), b.getValueType(), w.getName());
                assertEquals(w.getParentField(), b.getParentField(), w.getName());
                assertEquals(w.getPrimaryKeyOrdinal(), b.getPrimaryKeyOrdinal(), w.getName());
                assertEquals(w.getLength(), b.getLength(), w.getName());
            }
        }
        TableMeta readOrders = (TableMeta) readPkg.getObjectByName("orders");
        // qty was written as int32 and reads back as BsonType.INTEGER, with items.0 as its parent.
        assertEquals(BsonType.INTEGER, ((MongoField) readOrders.getFieldByName("items.0.qty")).getValueType());
        assertEquals("items.0", ((MongoField) readOrders.getFieldByName("items.0.qty")).getParentField());
        // The first parent of orders leads to customers through customer and _id, and customers
        // has one child.
        ParentRelation rel = readOrders.getParent(0);
        assertEquals("customers", rel.getParentObject().getName());
        assertEquals("customer", rel.getFirstKeyPart().getName());
        assertEquals("_id", rel.getFirstParentKeyColumn().getName());
        assertEquals(1, readPkg.getObjectByName("customers").getChildCount());
    }

    @Test
    void typePartsAgreeAtTheSameIndex() {
        MongoDbMetaData md = new MongoDbMetaData(null, null, null);
        // Parts are numbered from 1 while MongoType.values() starts at 0, which is why
        // getObjectType is reduced by one.
        for (int i = 1; i <= md.getPartCount(); i++)
            assertEquals(md.getObjectLabel(i), MongoType.values()[md.getObjectType(i) - 1].getTypeName(), "part " + i);
    }
}
