package dratalix.mongodbcloud.adapter.mongodb;

import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.mongodbbase.TypeMapping;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ArrayElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.DoubleElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementFactory;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementWrapper;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.NullElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ObjectIdElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.StringElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireElement;
import dratalix.mongodbcloud.adapter.query.AggregateNode;
import dratalix.mongodbcloud.adapter.query.AndNode;
import dratalix.mongodbcloud.adapter.query.ColumnNode;
import dratalix.mongodbcloud.adapter.query.ComparisonNode;
import dratalix.mongodbcloud.adapter.query.ConstantNode;
import dratalix.mongodbcloud.adapter.query.ExpressionNode;
import dratalix.mongodbcloud.adapter.query.InNode;
import dratalix.mongodbcloud.adapter.query.IsNotNullNode;
import dratalix.mongodbcloud.adapter.query.IsNullNode;
import dratalix.mongodbcloud.adapter.query.LikeNode;
import dratalix.mongodbcloud.adapter.query.NotNode;
import dratalix.mongodbcloud.adapter.query.OrNode;
import dratalix.mongodbcloud.adapter.query.QueryVisitor;
import dratalix.mongodbcloud.adapter.query.ValueExpression;
import dratalix.mongodbcloud.sql.FunctionCall;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbutil.LogUtil;

/**
 * Visits a filter tree and leaves a single wire element in expression, or null when nothing can be
 * pushed to the server. A false valid flag means the filter as a whole could not be translated.
 */
public class MongoDbExpressionGenerator extends QueryVisitor {

    private static String revision = "$Revision: #23 $";

    private MongoDbConnection context;
    private int mode;

    private WireElement expression = null;

    public final static int MODE_NONE = 0;
    public final static int MODE_WHERE = 1;
    public final static int MODE_HAVING = 2;
    public final static int MODE_ORDER = 3;
    public final static int MODE_SELECT = 4;
    private int clause;

    private boolean valid;

    StringBuilder builder;

    public MongoDbExpressionGenerator(MongoDbConnection ctx) {
        context = ctx;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void visit(AndNode o) throws SqlException {
        ArrayElement group = null;
        int size = o.getChildCount();
        int count = 0;
        for (int i = 0; i < size; i++) {
            o.getChild(i).accept(this);
            // Children that produce no expression are skipped, which only drops terms from a
            // conjunction. With no translatable children, group stays null and the whole AND
            // yields no expression.
            if (expression != null) {
                if (group == null) {
                    group = new ArrayElement("$and");
                }
                // Array members are keyed by their position among kept children ("0", "1", ...),
                // not by child index, so the keys stay contiguous when terms are skipped.
                ElementWrapper ew = new ElementWrapper(Integer.toString(count++));
                ew.setValue(expression);
                group.add(ew);
            }
        }
        expression = group;
    }

    @Override
    public void visit(OrNode o) throws SqlException {
        ArrayElement group = null;
        int size = o.getChildCount();
        int count = 0;
        for (int i = 0; i < size; i++) {
            o.getChild(i).accept(this);
            // Unlike AND, an OR with one untranslatable branch cannot be narrowed, so the whole
            // node is rejected and expression keeps that child's null.
            if (expression == null) {
                valid = false;
                return;
            }
            if (group == null) {
                group = new ArrayElement("$or");
            }
            ElementWrapper ew = new ElementWrapper(Integer.toString(count++));
            ew.setValue(expression);
            group.add(ew);
        }
        expression = group;
    }

    @Override
    public void visit(ComparisonNode o) throws SqlException {
        try {
            // Clause values 1 and 2 reject comparisons outright. The filter is then marked invalid
            // with no expression.
            if ((clause == 1) ||
                (clause == 2)) {
                expression = null;
                valid = false;
                return;
            }

            ExpressionNode lhs = o.getOperand();
            lhs.accept(this);
            if (expression == null) {
                valid = false;
                return;
            }
            // The name comes from the element the operand just produced. In clause 3 it is
            // prefixed with "_id." for non-aggregate operands.
            String target = expression.getName();

            SqlType type = null;
            String filterName = null;
            MongoField cmf = null;
            // This cast runs before the aggregate check, so an operand whose column field is not a
            // MongoField throws and lands in the generic catch below.
            cmf = (MongoField) lhs.getColumn().getField();
            // 35: the left side is an aggregate
            if (lhs.getOpCode() == 35) {
                AggregateNode ct = (AggregateNode) lhs;
                type = ct.getResultType();
                filterName = ct.getName();
            } else {
                type = cmf.getSqlType();
                filterName = cmf.getName();
                if (clause == 3)
                    target = "_id." + target;
            }
            int op = o.getOpCode();

            WireElement exp = null;
            // 21: equality comparison
            if (op == 21) {
                if (mode == MODE_WHERE) {
                    Object value = o.getValue(context, type);
                    exp = buildValueExpression(o.getRightOperand(), target, type, value, cmf);
                } else if (mode == MODE_HAVING) {
                    ValueExpression lhs2 = o.getRightOperand();
                    SqlType t2 = lhs2.getSqlType();
                    Object value = lhs2.getValue(context, t2);
                    exp = buildValueExpression(lhs2, target, t2, value, cmf);
                } else {
                    ValueExpression lhs2 = o.getRightOperand();
                    // A numeric literal is matched with $in against both a double and a string
                    // form. For a DOUBLE or FLOAT column the string form drops a trailing ".0", so
                    // 5.0 also matches "5".
                    if (lhs2.getSqlType().isNumeric()) {
                        // match both the numeric and the string form of the value
                        ElementWrapper ew = new ElementWrapper(filterName);
                        ArrayElement group = new ArrayElement("$in");
                        Object value = lhs2.getValue(context, SqlType.DOUBLE);
                        // This assumes the value converts to a non-null Double. A null value
                        // throws, and the generic catch then marks the expression invalid.
                        group.add(new DoubleElement("0", ((Double) value).doubleValue()));
                        value = lhs2.getValue(context, SqlType.VARCHAR);
                        if ((type == SqlType.DOUBLE) || (type == SqlType.FLOAT)) {
                            if (value != null) {
                                String stringValue = (String) value;
                                int ll = stringValue.length();
                                // The length check of more than 2 keeps at least one digit, so
                                // ".0" is never cut down to an empty string.
                                if ((ll > 2) && (stringValue.charAt(ll - 1) == '0') && (stringValue.charAt(ll - 2) == '.')) {
                                    value = stringValue.substring(0, ll - 2);
                                }
                            }
                        }
                        group.add(ElementFactory.create(context, "1", Types.VARCHAR, value, cmf));
                        ew.setValue(group);
                        exp = ew;
                    } else {
                        Object value = o.getValue(context, type);
                        exp = buildValueExpression(o.getRightOperand(), target, type, value, cmf);
                    }
                }
            } else {
                ElementWrapper ew = new ElementWrapper(target);

                String cmp = null;
                Object value = null;
                switch (op) {
                case 22:
                    cmp = "$gte";
                    break;
                case 23:
                    cmp = "$gt";
                    break;
                case 24:
                    cmp = "$lt";
                    break;
                case 25:
                    cmp = "$lte";
                    break;
                case 26:
                    cmp = "$ne";
                    // In clause 4, $ne is refused on multi-valued fields.
                    if (clause == 4) {
                        MongoField mf = (MongoField) o.getColumn().getField();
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
                if (mode == MODE_HAVING) {
                    ValueExpression lhs2 = o.getRightOperand();
                    type = lhs2.getSqlType();
                    value = lhs2.getValue(context, type);
                } else {
                    value = o.getValue(context, type);
                }
                WireElement sub = ElementFactory.create(context, cmp, type.jdbcType, value, cmf);

                // For $ne, and for $lt/$gt against a null value, the operator is ANDed with a "$ne
                // null" term on the same field, so missing or null fields are excluded from the
                // match.
                if ((op == 26) || ((op == 24 || op == 23) && value == null)) {
                    ArrayElement and = new ArrayElement("$and");
                    ElementWrapper elem1 = new ElementWrapper("0");
                    ElementWrapper ew1 = new ElementWrapper(target);
                    ew1.setValue(sub);
                    elem1.setValue(ew1);
                    and.add(elem1);
                    ElementWrapper elem2 = new ElementWrapper("1");
                    ElementWrapper ew2 = new ElementWrapper(target);
                    WireElement sub1 = ElementFactory.create(context, "$ne", type.jdbcType, null, cmf);
                    ew2.setValue(sub1);
                    elem2.setValue(ew2);
                    and.add(elem2);
                    exp = and;
                } else {
                    ew.setValue(sub);
                    exp = ew;
                }
            }
            expression = exp;
        } catch (SqlException adai) {
            // Only error code -9280 is rethrown to the caller. Every other failure just marks the
            // expression invalid, so the query can still run without it.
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

    private final WireElement buildValueExpression(ValueExpression lhs, String target, SqlType type, Object value, MongoField cmf) {
        WireElement exp = null;
        // 798: conversion function, mapped to a native cast
        if (lhs.isFunction(798)) {
            // The second argument of the conversion function supplies the cast target. Both it and
            // value are converted with toString, so a null in either throws here.
            exp = NativeCastFactory.createCast(target, ((FunctionCall) lhs).getArguments()[1].evaluate(context).toString(), value.toString());
        } else {
            exp = ElementFactory.create(context, target, type.jdbcType, value, cmf);
        }
        return exp;
    }
    @Override
    public void visit(InNode obj) throws SqlException {
        try {
            ExpressionNode lhs = obj.getOperand();
            lhs.accept(this);
            MongoField cmf = (MongoField) lhs.getColumn().getField();
            // Object and array fields cannot be tested with $in. expression becomes null while
            // valid is left unchanged.
            if ((cmf.getBsonType() == BsonType.OBJECT) || (cmf.getBsonType() == BsonType.ARRAY)) {
                this.expression = null;
                return;
            }
            int size = 0;
            Object value[] = null;
            // In HAVING mode each raw value is encoded with a JDBC type inferred from its own Java
            // type rather than the column's type.
            if (mode == MODE_HAVING) {
                value = obj.getRawValues(context);

                ElementWrapper ew = new ElementWrapper(cmf.getName());
                ArrayElement grp = new ArrayElement("$in");
                for (int i = 0; i < value.length; i++) {
                    Object param = value[i];
                    int pt = SqlType.mapJdbcType(TypeMapping.toJdbcType(ValueTypes.typeOf(param)));
                    WireElement open = ElementFactory.create(context, Integer.toString(i), pt, param, cmf);
                    grp.add(open);
                }
                ew.setValue(grp);
                this.expression = ew;
            } else {
                SqlType type = cmf.getSqlType();
                int pt = type.jdbcType;
                value = obj.getValues(context, type);

                ElementWrapper ew = new ElementWrapper(cmf.getName());
                ArrayElement grp = new ArrayElement("$in");
                // For _id, a 24-character alphanumeric string is added twice: once as an ObjectId
                // and once as the plain value. Array keys can then repeat the same index, for
                // example two "0" entries.
                if (cmf.getName().equals("_id")) {
                    for (int i = 0; i < value.length; i++) {
                        WireElement open;
                        if (null == value[i])
                            open = new NullElement(Integer.toString(i));
                        else {
                            String valueString = value[i].toString();
                            if (Types.VARCHAR == pt) {
                                // a 24 character id may also be stored as an ObjectId
                                if ((valueString.length() == 24) && (valueString.matches("^[0-9a-zA-Z]+$"))) {
                                    grp.add(new ObjectIdElement(Integer.toString(i), value[i].toString()));
                                }
                            }
                            open = ElementFactory.create(context, Integer.toString(i), pt, value[i], cmf);
                        }
                        grp.add(open);
                    }
                } else {
                    for (int i = 0; i < value.length; i++) {
                        WireElement open = ElementFactory.create(context, Integer.toString(i), pt, value[i], cmf);
                        grp.add(open);
                    }
                }
                ew.setValue(grp);
                this.expression = ew;
            }
        } catch ( Exception ex)	{
            // A failure is logged only when the buffer accepts logging. Either way the result is
            // marked invalid instead of throwing.
            if(this.context.logBuffer.isLoggable()) {
                Logger local_Logger = this.context.logBuffer.logger;
                this.context.logBuffer.append("Query Expression Generation Failed");
                LogUtil.log(Level.CONFIG, local_Logger, "MongoDBExpressionGenerator.visitInClause", this.context.logBuffer.toString(), ex);
            }
            this.expression = null;
            this.valid = false;
        }
    }
    
    @Override
    public void visit(IsNotNullNode o) throws SqlException {
        o.getOperand().accept(this);
        if (expression == null)
            valid = false;
        // 10: element wrapper
        else if (expression.getType() != 10) {
            expression = null;
            valid = false;
        } else {
            ElementWrapper ew = new ElementWrapper(expression.getName());
            WireElement sub = new NullElement("$ne");
            ew.setValue(sub);
            expression = ew;
        }
    }

    @Override
    public void visit(IsNullNode o) throws SqlException {
        o.getOperand().accept(this);
        if (expression == null)
            valid = false;
        else {
            String name = expression.getName();
            // In clause 3 the null test is applied to the grouped "_id." path, matching the prefix
            // used for comparisons.
            if (clause == 3)
                name = "_id." + name;
            expression = new NullElement(name);
        }
    }

    @Override
    public void visit(NotNode o) throws SqlException {
        // unsupported operation
        expression = null;
        valid = false;
    }

    @Override
    public void visit(LikeNode o) throws SqlException {
        // unsupported operation
        expression = null;
        valid = false;
    }

    @Override
    public void visit(AggregateNode o) throws SqlException {
        // An aggregate that is itself a returned field cannot be expressed here.
        if (o.isReturnField()) {
            expression = null;
            valid = false;
            return;
        }
        String name = o.getName();
        ExpressionNode arg = o.getOperand();
        // Clause 3 simply wraps whatever the argument produced under the aggregate's name. That
        // may be null when there is no argument.
        if (clause == 3) {
            if (arg != null) {
                arg.accept(this);
            }
            ElementWrapper ew = new ElementWrapper(name);
            ew.setValue(expression);
            expression = ew;
        } else {
            if (o.getColumn() != null) {
                arg.accept(this);
                if (expression == null) {
                    valid = false;
                    return;
                }
            }
            int fn = o.getFunction();
            String cmd = null;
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
            // This falls through from $min support: on servers below version 20302 the node is
            // rejected instead of being emitted without $min.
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
            // Unknown aggregate functions give no expression but leave valid unchanged.
            if (cmd == null) {
                expression = null;
                return;
            }
            ElementWrapper ew = new ElementWrapper(name);
            WireElement tree = null;
            // Function 71 becomes {$sum: 1}, which counts documents. Function 72 with a numeric
            // constant sums that constant for each document.
            if (fn == 71)
                tree = new DoubleElement(cmd, 1.0);
            // 36: constant argument
            else if (fn == 72 && arg.getOpCode() == 36) {
                Object value = ((ConstantNode) arg).getValue();
                if (value instanceof Number)
                    tree = new DoubleElement(cmd, ((Number) value).doubleValue());
            } else {
                // A non-numeric constant for function 72 would leave tree null. A missing column
                // expression returns without setting a value.
                if (expression == null)
                    return;
                String path = expression.getName();
                tree = new StringElement(cmd, "$" + path);
            }
            ew.setValue(tree);
            expression = ew;
        }
    }

    @Override
    public void visit(ColumnNode o) throws SqlException {
        MongoField field = (MongoField) o.getColumn().getField();
        if (field.isVirtual()) {
            expression = null;
            valid = false;
            return;
        }
        if ((field.getBsonType() == BsonType.OBJECT) || (field.getBsonType() == BsonType.ARRAY)) {
        	this.expression = null;
        	return;
        }
        String fn = field.getPath();
        // Clauses 1 and 3 reference the field as "$path" under its alias (pipeline form). Other
        // clauses use the bare path as the element name with no value.
        if ((clause == 1) || (clause == 3)) {
            expression = new StringElement(field.getAlias(), "$" + fn);
        } else {
            expression = new StringElement(fn, null);
        }
    }

    /**
     * Resets state for each call. The instance is not safe to share across concurrent generations,
     * since all results live in fields.
     */
    public void generate(ExpressionNode filter, int clause) throws SqlException {
        expression = null;
        valid = true;
        this.clause = clause;
        filter.accept(this);
    }

    public WireElement getExpression() {
        return expression;
    }

    public boolean getValid() {
        return valid;
    }
}
