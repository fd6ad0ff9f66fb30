/*
 * Translates a SQL filter tree into one wire element that can be pushed to the server, by visiting
 * each node and leaving that node's translation in a single shared expression field. Each visit
 * reads what its child visits left there and then overwrites it, so a child must always be visited
 * before its parent reads the result. The caller sets a mode with setMode or setPushdownLevel,
 * then calls generate for each filter with a clause number, and reads the element and the valid
 * flag afterwards. AND lists drop the operands they cannot translate, while OR lists, unsupported
 * operators and failures set valid to false. Literal values are evaluated through the session and
 * turned into elements by the element factory.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonArrayElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.DoubleElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementFactory;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementWrapper;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.NullElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ObjectIdElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.StringElement;
import dratalix.mongodbcloud.adapter.query.AggregateFunction;
import dratalix.mongodbcloud.adapter.query.ColumnOperand;
import dratalix.mongodbcloud.adapter.query.ColumnRef;
import dratalix.mongodbcloud.adapter.query.CompoundExpression;
import dratalix.mongodbcloud.adapter.query.Condition;
import dratalix.mongodbcloud.adapter.query.ConstantNode;
import dratalix.mongodbcloud.adapter.query.ExistsOperator;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.ExpressionList;
import dratalix.mongodbcloud.adapter.query.ExpressionVisitor;
import dratalix.mongodbcloud.adapter.query.MetadataFilter;
import dratalix.mongodbcloud.adapter.query.NotOperator;
import dratalix.mongodbcloud.adapter.query.TupleCondition;
import dratalix.mongodbcloud.sql.FunctionCall;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbutil.LogUtil;

/**
 * Visits a filter tree and leaves a single wire element in expression, or null when nothing can be
 * pushed to the server. A false valid flag means the filter as a whole could not be translated.
 * <p>
 * Conditions carry their operator in their type: 21..26 are =, >=, >, <, <=, <>, 27 is IS NULL;
 * IS NOT NULL is a NotOperator over an IS NULL condition. A ColumnRef (35) over an aggregate
 * function is an accumulator, a ConstantNode (36) a literal argument.
 */
public class MongoDbExpressionGenerator implements ExpressionVisitor {

    private static String revision = "$Revision: #23 $";

    /**
     * The session used to evaluate literal values, to build elements and to read the server
     * version.
     */
    private MongoDbSession context;
    /**
     * One of the MODE_ constants. It chooses how equality, comparison and IN values are evaluated,
     * and it keeps its value across calls to generate.
     */
    private int mode;

    /**
     * The result register: each visit leaves its translation here, or null. A parent reads it
     * right after visiting a child.
     */
    private BsonElement expression = null;

    public final static int MODE_NONE = 0;
    public final static int MODE_WHERE = 1;
    public final static int MODE_HAVING = 2;
    public final static int MODE_ORDER = 3;
    public final static int MODE_SELECT = 4;
    /**
     * The clause number given to generate. Several visits branch on 1, 2, 3 or 4.
     */
    private int clause;

    /**
     * Set to true by generate and cleared by any node that cannot be translated. It is never set
     * back to true during a visit.
     */
    private boolean valid;

    StringBuilder builder;

    public MongoDbExpressionGenerator(MongoDbSession ctx) {
        context = ctx;
    }

    /**
     * The mode changes only how values are evaluated. The clause passed to generate decides which
     * shapes are built.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The session's name for setMode: the push-down level selects the mode.
     */
    public void setPushdownLevel(int mode) {
        setMode(mode);
    }

    /**
     * Translates an AND list into {$and: [...]}, with the operands keyed "0", "1" and so on. An
     * operand that yields null is skipped, so the key numbering counts only the kept operands. If
     * no operand is kept, the result is null.
     */
    @Override
    public void visit(ExpressionList o) throws SqlException {
        BsonArrayElement group = null;
        int size = o.getOperandCount();
        int count = 0;
        for (int i = 0; i < size; i++) {
            o.getOperand(i).accept(this);
            // A skipped conjunct only loosens the filter, so it is dropped rather than failing the
            // list. Its own visit may still have cleared valid.
            if (expression != null) {
                if (group == null) {
                    group = new BsonArrayElement("$and");
                }
                ElementWrapper ew = new ElementWrapper(Integer.toString(count++));
                ew.setValue(expression);
                group.addChild(ew);
            }
        }
        expression = group;
    }

    /**
     * Translates an OR list into {$or: [...]}. Dropping a branch would narrow the OR, so any
     * operand that yields null makes the whole filter invalid.
     */
    @Override
    public void visit(CompoundExpression o) throws SqlException {
        BsonArrayElement group = null;
        int size = o.getOperandCount();
        int count = 0;
        for (int i = 0; i < size; i++) {
            o.getOperand(i).accept(this);
            if (expression == null) {
                valid = false;
                return;
            }
            if (group == null) {
                group = new BsonArrayElement("$or");
            }
            ElementWrapper ew = new ElementWrapper(Integer.toString(count++));
            ew.setValue(expression);
            group.addChild(ew);
        }
        // An empty operand list leaves the result null and keeps valid as it was.
        expression = group;
    }

    /**
     * An IS NULL condition (27) or a comparison; other operators are not translated.
     */
    @Override
    public void visit(Condition o) throws SqlException {
        switch (o.getType()) {
        case Expression.TYPE_IS_NULL:
            visitIsNull(o);
            break;
        default:
            visitComparison(o);
        }
    }

    /**
     * Builds a comparison. Equality takes one of three value paths, chosen by the mode. Other
     * operators become {target: {$op: value}}, and some of them are wrapped in an extra not-null
     * test.
     */
    private void visitComparison(Condition o) throws SqlException {
        try {
            // Clauses 1 and 2 accept no comparison at all: the result is null and invalid,
            // whatever the operator is.
            if ((clause == 1) ||
                (clause == 2)) {
                expression = null;
                valid = false;
                return;
            }

            Expression lhs = o.getOperand();
            lhs.accept(this);
            if (expression == null) {
                valid = false;
                return;
            }
            // The name of the element left by the operand. For a column this is its alias or its
            // path, depending on the clause.
            String target = expression.getName();

            SqlType type = null;
            String filterName = null;
            MongoField cmf = null;
            // This cast runs before the aggregate check, so an operand whose column field is not a
            // MongoField throws and lands in the generic catch below. An aggregate over no column
            // (a count of all rows) has no field.
            if (null != lhs.getMetadata())
                cmf = (MongoField) lhs.getMetadata().getColumnDef();
            // 35: the left side is an aggregate
            if (lhs.getType() == Expression.TYPE_COLUMN_REF) {
                ColumnRef ct = (ColumnRef) lhs;
                type = ct.getColumnType();
                filterName = ct.getColumnName();
            } else {
                type = cmf.getSqlType();
                filterName = cmf.getName();
                // In clause 3, plain columns are addressed under the _id sub-document, for example
                // "_id.city"; an aggregate keeps its own name.
                if (clause == 3)
                    target = "_id." + target;
            }
            int op = o.getType();

            BsonElement exp = null;
            // 21: equality comparison
            if (op == Expression.TYPE_EQUAL) {
                // In WHERE mode, the condition is evaluated with the column's type.
                if (mode == MODE_WHERE) {
                    Object value = o.evaluate(context, type);
                    exp = buildValueExpression(o.getPredicate(), target, type, value, cmf);
                } else if (mode == MODE_HAVING) {
                    AggregateFunction predicate = o.getPredicate();
                    SqlType predicateType = predicate.getDataType();
                    Object value = predicate.evaluate(context, predicateType);
                    exp = buildValueExpression(predicate, target, predicateType, value, cmf);
                } else {
                    AggregateFunction predicate = o.getPredicate();
                    // In other modes, a numeric value becomes {filterName: {$in: [double,
                    // string]}}, so a field stored either as a number or as text matches.
                    if (predicate.getDataType().isNumeric()) {
                        // match both the numeric and the string form of the value
                        ElementWrapper ew = new ElementWrapper(filterName);
                        BsonArrayElement group = new BsonArrayElement("$in");
                        Object value = predicate.evaluate(context, SqlType.DOUBLE);
                        group.addChild(new DoubleElement("0", ((Double) value).doubleValue()));
                        value = predicate.evaluate(context, SqlType.VARCHAR);
                        // For DOUBLE or FLOAT columns, a trailing ".0" is cut from the string
                        // form: "5.0" becomes "5", and "0.0" becomes "0". A two-character string
                        // such as ".0" is kept, because the length must be more than 2.
                        if ((type == SqlType.DOUBLE) || (type == SqlType.FLOAT)) {
                            if (value != null) {
                                String stringValue = (String) value;
                                int ll = stringValue.length();
                                if ((ll > 2) && (stringValue.charAt(ll - 1) == '0') && (stringValue.charAt(ll - 2) == '.')) {
                                    value = stringValue.substring(0, ll - 2);
                                }
                            }
                        }
                        // The string form goes in at key "1", after the double at key "0".
                        group.addChild(ElementFactory.create(context, "1", Types.VARCHAR, value, cmf));
                        ew.setValue(group);
                        exp = ew;
                    } else {
                        Object value = o.evaluate(context, type);
                        exp = buildValueExpression(o.getPredicate(), target, type, value, cmf);
                    }
                }
            } else {
                // Used only when the operator is none of the wrapped cases, that is >=, <= or a
                // non-null < or >.
                ElementWrapper ew = new ElementWrapper(target);

                String cmp = null;
                Object value = null;
                switch (op) {
                case Expression.TYPE_GREATER_EQUAL:
                    cmp = "$gte";
                    break;
                case Expression.TYPE_GREATER:
                    cmp = "$gt";
                    break;
                case Expression.TYPE_LESS:
                    cmp = "$lt";
                    break;
                case Expression.TYPE_LESS_EQUAL:
                    cmp = "$lte";
                    break;
                case Expression.TYPE_NOT_EQUAL:
                    cmp = "$ne";
                    // In clause 4, a multi-valued field refuses <>, for the same reason the NOT
                    // visit gives for IS NOT NULL.
                    if (clause == 4) {
                        MongoField mf = (MongoField) o.getMetadata().getColumnDef();
                        if (mf.isMultiValued()) {
                            expression = null;
                            valid = false;
                            return;
                        }
                    }
                    break;
                default:
                    expression = null;
                    valid = false;
                    return;
                }
                // In HAVING mode, the comparison type is taken from the predicate and replaces the
                // column type before the element is built.
                if (mode == MODE_HAVING) {
                    AggregateFunction predicate = o.getPredicate();
                    type = predicate.getDataType();
                    value = predicate.evaluate(context, type);
                } else {
                    value = o.evaluate(context, type);
                }
                // Builds {$op: value} from the JDBC code of the chosen type. The field reference
                // is added by the wrapper below.
                BsonElement sub = ElementFactory.create(context, cmp, type.jdbcType, value, cmf);

                // <> always, and < or > against a null value, become {$and: [{target: {$op:
                // value}}, {target: {$ne: null}}]}. In MongoDB, $ne alone also matches documents
                // where the field is null or missing.
                if ((op == Expression.TYPE_NOT_EQUAL) || ((op == Expression.TYPE_LESS || op == Expression.TYPE_GREATER) && value == null)) {
                    BsonArrayElement and = new BsonArrayElement("$and");
                    ElementWrapper elem1 = new ElementWrapper("0");
                    ElementWrapper ew1 = new ElementWrapper(target);
                    ew1.setValue(sub);
                    elem1.setValue(ew1);
                    and.addChild(elem1);
                    ElementWrapper elem2 = new ElementWrapper("1");
                    ElementWrapper ew2 = new ElementWrapper(target);
                    BsonElement notNull = ElementFactory.create(context, "$ne", type.jdbcType, null, cmf);
                    ew2.setValue(notNull);
                    elem2.setValue(ew2);
                    and.addChild(elem2);
                    exp = and;
                } else {
                    ew.setValue(sub);
                    exp = ew;
                }
            }
            expression = exp;
        } catch (SqlException adai) {
            // An error with code -9280 is passed on to the caller. Any other failure, including a
            // failed cast above, makes the filter untranslatable instead of failing the query.
            if (adai.getErrorCode() == -9280) {
                throw adai;
            } else {
                expression = null;
                valid = false;
            }
        } catch (Exception ex){
            expression = null;
            valid = false;
        }
    }

    /**
     * Builds {target: value}, unless the predicate is function 798. In that case the cast type is
     * read from argument 1 of the call, and both it and the value are passed as strings to the
     * native cast factory.
     */
    private final BsonElement buildValueExpression(AggregateFunction predicate, String target, SqlType type, Object value, MongoField cmf) {
        BsonElement exp = null;
        // 798: conversion function, mapped to a native cast
        if (predicate.isFunction(798)) {
            exp = NativeCastFactory.createCast(target, ((FunctionCall) predicate).getArguments()[1].getValue(context).toString(), value.toString());
        } else {
            exp = ElementFactory.create(context, target, type.jdbcType, value, cmf);
        }
        return exp;
    }
    /**
     * Translates IN (...) into {name: {$in: [...]}}, with the values keyed "0", "1" and so on. Any
     * exception, including the casts of the column definition, is logged when logging is on and
     * makes the filter invalid.
     */
    @Override
    public void visit(TupleCondition obj) throws SqlException {
        try {
            Expression lhs = obj.getOperand();
            lhs.accept(this);
            MongoField cmf = (MongoField) lhs.getMetadata().getColumnDef();
            // Object and array fields cannot be tested with $in, nor can a field the operand
            // could not name. expression becomes null while valid is left as the operand set it.
            if ((cmf.getValueType() == BsonType.OBJECT) || (cmf.getValueType() == BsonType.ARRAY)
                    || this.expression == null) {
                this.expression = null;
                return;
            }
            String target = this.expression.getName();
            int size = 0;
            Object value[] = null;
            // In HAVING mode, the values are fetched as they are and typed by their Java class.
            // The wrapper is named after the column, not after the operand's element.
            if (mode == MODE_HAVING) {
                value = obj.fetchTuple(context);

                ElementWrapper ew = new ElementWrapper(cmf.getName());
                BsonArrayElement grp = new BsonArrayElement("$in");
                for (int i = 0; i < value.length; i++) {
                    Object param = value[i];
                    // Example: a Long value gives BIGINT through jdbcTypeOf, and that code is then
                    // mapped to the SQL type code used for the element.
                    int pt = SqlType.mapJdbcType(jdbcTypeOf(param));
                    BsonElement open = ElementFactory.create(context, Integer.toString(i), pt, param, cmf);
                    grp.addChild(open);
                }
                ew.setValue(grp);
                this.expression = ew;
            } else {
                SqlType type = cmf.getSqlType();
                int pt = type.jdbcType;
                value = obj.evaluateTuple(context, type);

                ElementWrapper ew = new ElementWrapper(target);
                BsonArrayElement grp = new BsonArrayElement("$in");
                // For the _id field, a null value becomes an explicit null element at its index.
                if (cmf.getName().equals("_id")) {
                    for (int i = 0; i < value.length; i++) {
                        BsonElement open;
                        if (null == value[i])
                            open = new NullElement(Integer.toString(i));
                        else {
                            String valueString = value[i].toString();
                            // A VARCHAR value of 24 letters or digits first adds an ObjectId
                            // element with the same index key, so the id matches whether it is
                            // stored as an ObjectId or as a string.
                            if (Types.VARCHAR == pt) {
                                // a 24 character id may also be stored as an ObjectId
                                if ((valueString.length() == 24) && (valueString.matches("^[0-9a-zA-Z]+$"))) {
                                    grp.addChild(new ObjectIdElement(Integer.toString(i), value[i].toString()));
                                }
                            }
                            // The value in the column's own type is always added as well, after
                            // any ObjectId form.
                            open = ElementFactory.create(context, Integer.toString(i), pt, value[i], cmf);
                        }
                        grp.addChild(open);
                    }
                } else {
                    for (int i = 0; i < value.length; i++) {
                        BsonElement open = ElementFactory.create(context, Integer.toString(i), pt, value[i], cmf);
                        grp.addChild(open);
                    }
                }
                ew.setValue(grp);
                this.expression = ew;
            }
        } catch ( Exception ex)	{
            // Logging happens only when the session's log buffer accepts messages. The message and
            // the exception are written at CONFIG level.
            if(this.context.logBuffer.isLoggable()) {
                Logger local_Logger = this.context.logBuffer.logger;
                this.context.logBuffer.append("Query Expression Generation Failed");
                LogUtil.log(Level.CONFIG, local_Logger, "MongoDBExpressionGenerator.visitInClause", this.context.logBuffer.toString(), ex);
            }
            this.expression = null;
            this.valid = false;
        }
    }
    
    /**
     * Only IS NOT NULL, a NOT over an IS NULL condition, is translated.
     */
    @Override
    public void visit(NotOperator o) throws SqlException {
        Expression operand = o.getOperand();
        // Only a NOT over an IS NULL condition is translated; NOT over anything else is refused.
        if (operand.getType() != Expression.TYPE_IS_NULL) {
            // unsupported operation
            expression = null;
            valid = false;
            return;
        }
        ((Condition) operand).getOperand().accept(this);
        if (expression == null)
            valid = false;
        // As with $ne, in clause 4 a multi-valued field is refused: {$ne: null} would drop a
        // document as soon as one of its elements lacks the field.
        else if (clause == 4 && ((MongoField) operand.getMetadata().getColumnDef()).isMultiValued()) {
            expression = null;
            valid = false;
        }
        // 10: the valueless (null) element a plain field reference yields
        else if (expression.getType() != 10) {
            expression = null;
            valid = false;
        } else {
            // Example: a field at path "a.b" gives {"a.b": {$ne: null}}.
            ElementWrapper ew = new ElementWrapper(expression.getName());
            BsonElement sub = new NullElement("$ne");
            ew.setValue(sub);
            expression = ew;
        }
    }

    /**
     * IS NULL becomes {name: null}, which in MongoDB matches documents where the field is null or
     * missing. The name comes from the operand's element, and in clause 3 it is prefixed with
     * "_id.".
     */
    private void visitIsNull(Condition o) throws SqlException {
        o.getOperand().accept(this);
        if (expression == null)
            valid = false;
        else {
            String name = expression.getName();
            if (clause == 3)
                name = "_id." + name;
            expression = new NullElement(name);
        }
    }

    @Override
    public void visit(ExistsOperator o) throws SqlException {
        // unsupported operation
        expression = null;
        valid = false;
    }

    /**
     * A referenced table's filter: its columns are read from the same documents, so the wrapped
     * filter translates as it is.
     */
    @Override
    public void visit(MetadataFilter o) throws SqlException {
        o.getOperand().accept(this);
    }

    /**
     * A literal names no field, so it yields no expression.
     */
    @Override
    public void visit(ConstantNode o) throws SqlException {
        expression = null;
    }

    /**
     * Translates a column reference. In clause 3 it wraps the operand's element under the
     * reference's name. In other clauses an aggregate function code becomes an accumulator, {name:
     * {$op: ...}}.
     */
    @Override
    public void visit(ColumnRef o) throws SqlException {
        // A return field cannot be pushed down, so it makes the whole filter invalid.
        if (o.isReturnField()) {
            expression = null;
            valid = false;
            return;
        }
        String name = o.getColumnName();
        Expression arg = o.getOperand();
        // In clause 3 the reference's name becomes the key, and the operand's translation becomes
        // its value.
        if (clause == 3) {
            if (arg != null) {
                arg.accept(this);
            }
            ElementWrapper ew = new ElementWrapper(name);
            ew.setValue(expression);
            expression = ew;
        } else {
            // Only a reference that carries metadata visits its operand. A null translation then
            // makes the filter invalid.
            if (o.getMetadata() != null) {
                arg.accept(this);
                if (expression == null) {
                    valid = false;
                    return;
                }
            }
            int fn = o.getFunction();
            String cmd = null;
            // Codes 71 and 72 map to $sum, 74 to $max and 75 to $avg. Code 73 maps to $min only
            // when the server reports version 20302 or higher; below that it is refused.
            switch (fn) {
            case 71:
            case 72:
                cmd = "$sum";
                break;
            case 74:
                cmd = "$max";
                break;
            case 75:
                cmd = "$avg";
                break;
            case 73:
                // $min depends on the server version
                if (context.getServerStatus().getVersion() >= 20302L) {
                    cmd = "$min";
                    break;
                }
                expression = null;
                valid = false;
                return;
            }
            // An unmapped function code yields null and leaves valid unchanged.
            if (cmd == null) {
                expression = null;
                return;
            }
            ElementWrapper ew = new ElementWrapper(name);
            BsonElement tree = null;
            // Code 71 sums the constant 1.0 over each document, giving {name: {$sum: 1.0}}.
            if (fn == 71)
                tree = new DoubleElement(cmd, 1.0);
            // 36: constant argument
            else if (fn == 72 && arg.getType() == Expression.TYPE_CONSTANT) {
                // Code 72 with a numeric literal sums that number, for example {name: {$sum: 2.0}}
                // for a literal 2.
                Object value = ((ConstantNode) arg).getValue();
                if (value instanceof Number)
                    tree = new DoubleElement(cmd, ((Number) value).doubleValue());
            } else {
                if (expression == null)
                    return;
                // Otherwise the accumulator reads the operand's field. For example, code 74 over
                // an element named price gives {name: {$max: "$price"}}.
                String path = expression.getName();
                tree = new StringElement(cmd, "$" + path);
            }
            ew.setValue(tree);
            expression = ew;
        }
    }

    @Override
    public void visit(ColumnOperand o) throws SqlException {
        // Virtual fields have no stored value, so they are refused. Object and array fields yield
        // null but keep valid as it was.
        MongoField field = (MongoField) o.getMetadata().getColumnDef();
        if (field.isVirtual()) {
            expression = null;
            valid = false;
            return;
        }
        if ((field.getValueType() == BsonType.OBJECT) || (field.getValueType() == BsonType.ARRAY)) {
        	this.expression = null;
        	return;
        }
        // The "#" that stands for any element of an array is left out: a dotted name reaches into
        // the elements of an array on the server.
        String fn = field.getPath().replace(".#", "");
        // Clauses 1 and 3 reference the field as "$path" under its alias (pipeline form). Other
        // clauses use the bare path as the name of a valueless (null) element, which IS NULL and
        // IS NOT NULL recognise by its type 10.
        if ((clause == 1) || (clause == 3)) {
            expression = new StringElement(field.getAlias(), "$" + fn);
        } else {
            expression = new NullElement(fn);
        }
    }

    /**
     * Runs one translation. It resets the result and the valid flag and sets the clause, so both
     * getters reflect only this filter. The mode set earlier stays in effect.
     */
    public void generate(Expression filter, int clause) throws SqlException {
        expression = null;
        valid = true;
        this.clause = clause;
        filter.accept(this);
    }

    public BsonElement getExpression() {
        return expression;
    }

    /**
     * The session's name for getExpression.
     */
    public BsonElement getResult() {
        return expression;
    }

    public boolean getValid() {
        return valid;
    }

    /**
     * The session's name for getValid.
     */
    public boolean isSupported() {
        return valid;
    }

    /**
     * The java.sql.Types code of a value's Java class, for values whose column type is not used.
     */
    private static int jdbcTypeOf(Object value) {
        // Checks are made in order, and any class not listed gives OTHER. For example, a Short
        // gives INTEGER, a Float gives DOUBLE, and a java.util.Date gives TIMESTAMP.
        if (value == null)
            return Types.NULL;
        if (value instanceof String)
            return Types.VARCHAR;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return Types.INTEGER;
        if (value instanceof Long)
            return Types.BIGINT;
        if (value instanceof Double || value instanceof Float)
            return Types.DOUBLE;
        if (value instanceof BigDecimal)
            return Types.DECIMAL;
        if (value instanceof Boolean)
            return Types.BOOLEAN;
        if (value instanceof DateTimeData || value instanceof java.util.Date)
            return Types.TIMESTAMP;
        if (value instanceof byte[] || value instanceof BinaryData)
            return Types.VARBINARY;
        return Types.OTHER;
    }
}
