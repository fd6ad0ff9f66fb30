/*
 * Drives MongoDbExpressionGenerator in MODE_WHERE over small condition trees whose leaves are
 * ColumnOperand instances. The first test writes the generated element into a BsonDocument through
 * an in-memory OutputBuffer, decodes the bytes with the test server's BsonDecoder, and compares
 * the result with an expected filter. The second test checks that a disjunction with an
 * untranslatable branch leaves the generator invalid. Each test first builds a driver and a
 * session from an empty connection string, and the generator then takes that session.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.bson.BsonDecoder;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocument;
import dratalix.mongodbcloud.adapter.query.ColumnOperand;
import dratalix.mongodbcloud.adapter.query.Condition;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.ExpressionList;
import dratalix.mongodbcloud.adapter.query.NotOperator;
import dratalix.mongodbcloud.adapter.query.TupleCondition;
import dratalix.mongodbcloud.sql.TypedValue;
import dratalix.mongodbcloud.sql.types.NumericTypeInfo;
import dratalix.mongodbcloud.sql.types.SqlType;
import io.netty.buffer.Unpooled;

class MongoDbExpressionGeneratorTest {

    /**
     * INTEGER with precision 10 and scale 0 is the SQL type of both the age column and its literal
     * 30.
     */
    private static final SqlType INTEGER = new NumericTypeInfo(java.sql.Types.INTEGER, 10L, 0, 0);

    /** An OutputBuffer without a socket whose bytes can be read back. */
    static class Bytes extends OutputBuffer {
        Bytes() {
            // No socket is given, so whatever is written stays in buffer for get to return.
            super(null, 4);
        }

        byte[] get() {
            // Only the first count bytes of buffer hold written data.
            return Arrays.copyOf(buffer, count);
        }
    }

    /**
     * The four-argument ColumnMeta constructor is not accessible from here, so it is opened by
     * reflection; the MongoField gets a name, BSON type and SQL type, and no table.
     */
    private static ColumnOperand column(String name, BsonType type, SqlType sqlType) throws Exception {
        MongoField field = new MongoField(null, type, 0);
        field.setName(name);
        field.setSqlType(sqlType);
        Constructor<ColumnMeta> ctor = ColumnMeta.class.getDeclaredConstructor(String.class, TableMetadata.class,
                MetaField.class, int.class);
        ctor.setAccessible(true);
        return new ColumnOperand(ctor.newInstance(name, null, field, 0));
    }

    @Test
    void andOfComparisonInListAndIsNotNullBecomesOneFilter() throws Exception {
        MongoDbDriver driver = new MongoDbDriver("MongoDB");
        MongoDbSession session = new MongoDbSession(driver, new SessionState("test"),
                (MongoDbProperties) driver.createSession(""), null);

        // The nested lists come out as one flat $and of three clauses. As the expected document
        // shows, code 23 with 30 becomes $gt 30, and NOT of code 27 with no value becomes $ne
        // null.
        Expression tree = new ExpressionList(
                new Condition(23, column("age", BsonType.INTEGER, INTEGER), new TypedValue(INTEGER, 30)),
                new ExpressionList(
                        new TupleCondition(column("name", BsonType.STRING, SqlType.VARCHAR),
                                new TypedValue(SqlType.VARCHAR, new Object[] { "ann", "bob" })),
                        new NotOperator(new Condition(27, column("city", BsonType.STRING, SqlType.VARCHAR), null))));

        MongoDbExpressionGenerator generator = new MongoDbExpressionGenerator(session);
        generator.setMode(MongoDbExpressionGenerator.MODE_WHERE);
        generator.generate(tree, 0);
        // getValid is true only if the whole tree could be translated.
        assertTrue(generator.getValid());

        BsonDocument doc = new BsonDocument();
        // getExpression yields a single element, here $and, which is placed in an empty document
        // so it can be serialized.
        doc.addElement(generator.getExpression());
        Bytes out = new Bytes();
        doc.write(out);
        // Decoding with the test server's own decoder checks that the bytes are well-formed BSON.
        Document filter = BsonDecoder.decodeBson(Unpooled.wrappedBuffer(out.get()));

        Document expected = new Document("$and", Arrays.asList(
                new Document("age", new Document("$gt", 30)),
                new Document("name", new Document("$in", Arrays.asList("ann", "bob"))),
                new Document("city", new Document("$ne", null))));
        // The clauses inside the $and list are compared in order.
        assertEquals(expected, filter);
    }

    @Test
    void orWithAnUntranslatableBranchIsRejected() throws Exception {
        MongoDbDriver driver = new MongoDbDriver("MongoDB");
        MongoDbSession session = new MongoDbSession(driver, new SessionState("test"),
                (MongoDbProperties) driver.createSession(""), null);
        ColumnOperand name = column("name", BsonType.STRING, SqlType.VARCHAR);
        // Equality with ann OR NOT equality with bob: because the NOT branch cannot be translated,
        // the whole disjunction is rejected rather than partly pushed down.
        Expression tree = Expression.disjoin(
                new Condition(21, name, new TypedValue(SqlType.VARCHAR, "ann")),
                new NotOperator(new Condition(21, name, new TypedValue(SqlType.VARCHAR, "bob"))));

        MongoDbExpressionGenerator generator = new MongoDbExpressionGenerator(session);
        generator.setMode(MongoDbExpressionGenerator.MODE_WHERE);
        generator.generate(tree, 0);
        assertEquals(false, generator.getValid());
    }
}
