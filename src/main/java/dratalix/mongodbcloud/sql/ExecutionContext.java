/*
 * Compiles one SQL statement for a session and runs it against local copies of the mapped tables
 * in an SQL database. compile parses the text with JSqlParser, records its kind and collects a
 * Source for each mapped table it reads: the columns it needs, the WHERE conjuncts that touch that
 * table alone, its outer and shared flags, an optional sort or row limit, and an optional parent
 * when it can be read nested. load then fills the session's local rows of each source through its
 * DataAdapter, turning those conjuncts into adapter filters where it can. query and bind run the
 * prepared local statement, changes turns an INSERT, UPDATE or DELETE into a ResultBatch for the
 * adapter, and call runs an adapter procedure instead. The expected order is compile, then load
 * before query or changes, then close.
 */
package dratalix.mongodbcloud.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.util.TablesNamesFinder;

import dratalix.mongodbcloud.adapter.BoundResult;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.NamedDefinition;
import dratalix.mongodbcloud.adapter.ResultBatch;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.PackageMetadata;
import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;
import dratalix.mongodbcloud.adapter.metadata.SchemaMetadata;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.adapter.query.ColumnOperand;
import dratalix.mongodbcloud.adapter.query.CompoundExpression;
import dratalix.mongodbcloud.adapter.query.Condition;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.adapter.query.NotOperator;
import dratalix.mongodbcloud.adapter.query.TupleCondition;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.ObjectStack;
import dratalix.mongodbcloud.sql.navigator.RowNavigator;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.types.DateTypeInfo;
import dratalix.mongodbcloud.sql.types.SqlTypes;

/**
 * A compiled statement of a session: what kind it is, the mapped tables it reads with the WHERE
 * terms that may narrow each one's rows, and the statement the SQL database runs for it. For an
 * UPDATE or DELETE of a mapped table that statement is a SELECT of the keys (and new values) of
 * the rows it changes; for an INSERT it is the INSERT itself, into the session's rows.
 */
public class ExecutionContext
{
    static String revision = "$Revision: #1 $";

    /**
     * kind starts at OTHER (0), so text the parser rejects, or an INSERT, UPDATE or DELETE whose
     * table is not mapped, runs in the SQL database as written.
     */
    static final int OTHER = 0;
    static final int SELECT = 1;
    static final int INSERT = 2;
    static final int UPDATE = 3;
    static final int DELETE = 4;
    static final int CALL = 5;

    /** The navigators the statement opened in its session's context. */
    public int navigatorDepth;

    /** The plan of the statement's rows; its sort keys order a keyless SortedCursor's rows. */
    public Plan plan;

    /**
     * The statement text as given; the local statement differs from it only for UPDATE and DELETE.
     */
    final String sql;
    int kind;
    /**
     * Set only for SELECT and OTHER statements whose prepared local statement reports result
     * metadata.
     */
    ResultMetadata resultMetadata;
    /**
     * Set for every kind once compile returns: from the local statement, or built by hand for
     * CALL.
     */
    ResultMetadata parameterMetadata;

    /**
     * Gives the mapping, the adapters, the local connection, and the clearing of a table's local
     * rows.
     */
    private final EngineSession session;
    /**
     * Prepared in compile for every kind except CALL; bind reuses it, so each binding overwrites
     * the previous values.
     */
    private PreparedStatement local;
    /**
     * Only for INSERT: a SELECT of the inserted columns from the target's local table, in the
     * order of columns.
     */
    private PreparedStatement readBack;
    /**
     * The mapped table an INSERT, UPDATE or DELETE changes; the find calls in compile's conditions
     * also set it to null when the table is not mapped.
     */
    private TableMetadata target;
    /**
     * INSERT: the listed columns, or all of them in table order; UPDATE: the SET columns in order;
     * DELETE: the key columns. addSources also marks these names as read.
     */
    private ColumnMeta[] columns;
    /**
     * One entry per distinct mapped table, in the order the finder first meets them.
     */
    private final ArrayList<Source> sources = new ArrayList<Source>();
    /**
     * Only for CALL, along with arguments below; arguments is never null for a CALL.
     */
    private String procedure;
    private List<net.sf.jsqlparser.expression.Expression> arguments;

    /**
     * A mapped table the statement reads, with the WHERE terms on it alone.
     */
    private static class Source
    {
        /**
         * Matched by identity with the schema's TableMetadata objects, as source() does.
         */
        final TableMetadata table;
        /**
         * Null when the table was named without an alias.
         */
        final String alias;
        /**
         * Set when any join of a plain SELECT that names this table is outer, left, right, full or
         * natural; load then gives it no filter.
         */
        boolean outer;
        /**
         * Set when the table is named more than once; such a source is loaded without a filter and
         * is left out of nesting and of addOrder.
         */
        boolean shared;
        /**
         * Conjuncts of a WHERE clause whose columns name this table only, as addTerms and
         * addQualifiedTerms decide.
         */
        final ArrayList<net.sf.jsqlparser.expression.Expression> terms = new ArrayList<net.sf.jsqlparser.expression.Expression>();
        /**
         * One OrderByItem per ORDER BY column, in clause order; offered to the adapter only when
         * the whole WHERE clause was translated.
         */
        final ObjectStack sort = new ObjectStack();
        /**
         * Set by addNesting together with relationship; a source with a parent is filled by its
         * parent's query, not on its own.
         */
        Source parent;
        RelationshipInfo relationship;
        /**
         * Integer.MAX_VALUE means no row count; otherwise LIMIT plus OFFSET, capped to int.
         */
        int limit = Integer.MAX_VALUE;

        /**
         * Indexed by column ordinal; true for each column the adapter must read.
         */
        final boolean[] used;

        Source(TableMetadata table, String alias)
        {
            this.table = table;
            this.alias = alias;
            // Sized by the column count so each index matches getColumn(i) and the ordinals of the
            // key columns.
            this.used = new boolean[table.getColumnCount()];
        }
    }

    ExecutionContext(String sql, EngineSession session)
    {
        this.sql = sql;
        this.session = session;
    }

    /**
     * Parses the statement, finds the mapped tables it reads and prepares what the SQL database
     * runs. Text the parser does not take goes to the SQL database as it is.
     */
    void compile(java.sql.Connection conn) throws SQLException
    {
        // When parsing fails st stays null, no instanceof test below matches, kind stays OTHER and
        // localSql stays the original text.
        net.sf.jsqlparser.statement.Statement st = null;
        try
        {
            st = CCJSqlParserUtil.parse(sql);
        }
        catch (JSQLParserException e)
        {
        }
        String localSql = sql;
        if (st instanceof Select)
        {
            // Sources must exist before addTerms and addOrder, which look them up with source().
            kind = SELECT;
            addSources(st);
            addTerms((Select) st);
            addOrder((Select) st);
        }
        else if (st instanceof Insert && (target = find(((Insert) st).getTable())) != null)
        {
            Insert insert = (Insert) st;
            kind = INSERT;
            // columns is set before addSources so that addSources marks the inserted columns as
            // read on the SELECT's tables.
            columns = insert.getColumns() == null ? allColumns(target) : columns(insert.getColumns());
            if (insert.getSelect() != null)
                addSources(insert.getSelect());
            // The target is not loaded: changes clears its local table, so after the INSERT it
            // holds only the rows that statement added, which readBack then reads.
            sources.removeIf(s -> s.table == target);
            // Example: INSERT INTO T (B, A) gives a SELECT of the quoted B and A from T's
            // qualified name, so column i of a read-back row is columns[i].
            StringBuilder q = new StringBuilder("SELECT ");
            for (int i = 0; i < columns.length; i++)
                q.append(i == 0 ? "" : ", ").append(CloudStore.quote(columns[i].getName()));
            readBack = conn.prepareStatement(q.append(" FROM ").append(CloudStore.qualifiedName(target)).toString());
        }
        else if (st instanceof Update && (target = find(((Update) st).getTable())) != null)
        {
            Update update = (Update) st;
            kind = UPDATE;
            // An UpdateSet may hold several columns, as in SET (A, B) = (1, 2); flattening keeps
            // index i of set and setValues paired.
            ArrayList<Column> set = new ArrayList<Column>();
            ArrayList<Object> setValues = new ArrayList<Object>();
            for (UpdateSet us : update.getUpdateSets())
            {
                set.addAll(us.getColumns());
                setValues.addAll(us.getValues());
            }
            columns = columns(set);
            // Each new value is cast to its column's type, so a parameter takes that type.
            StringBuilder values = new StringBuilder();
            // Example: SET PRICE = ? appends ", CAST(? AS t)", where t is what
            // CloudStore.columnType gives for PRICE's SQL type; these follow the key columns in
            // the local SELECT.
            for (int i = 0; i < columns.length; i++)
                values.append(", CAST(").append(setValues.get(i)).append(" AS ")
                    .append(CloudStore.columnType(columns[i].getColumnDef().getSqlType())).append(')');
            // The local statement becomes keySelect, so each row it returns is the key values
            // followed by the new values in SET order.
            localSql = keySelect(target, values.toString(), update.getTable(), update.getWhere());
            // addSources runs after columns is set, so the SET columns count as read; the target
            // is a source, since find found it, and takes every WHERE conjunct.
            addSources(st);
            addTerms(target, update.getWhere());
        }
        else if (st instanceof Delete && (target = find(((Delete) st).getTable())) != null)
        {
            Delete delete = (Delete) st;
            kind = DELETE;
            // The local SELECT returns only keys here, so changes copies each row into both the
            // key values and the values.
            columns = target.getKeyColumns();
            localSql = keySelect(target, "", delete.getTable(), delete.getWhere());
            addSources(st);
            addTerms(target, delete.getWhere());
        }
        else if (st instanceof Execute)
        {
            kind = CALL;
            procedure = ((Execute) st).getName();
            // An EXECUTE with no argument list gets an empty list, so call can size its value
            // array from it.
            arguments = ((Execute) st).getExprList() == null
                ? new ArrayList<net.sf.jsqlparser.expression.Expression>()
                : ((Execute) st).getExprList();
        }
        // A CALL prepares nothing locally: local stays null and the procedure runs through call,
        // never through bind or query.
        if (kind == CALL)
        {
            // A procedure's arguments have no declared types: each ? takes the value bound to it
            int count = 0;
            // Only bare ? placeholders count, looking through single parentheses; example: EXEC P
            // 1, ?, (?) counts 2.
            for (net.sf.jsqlparser.expression.Expression e : arguments)
                if (unwrap(e) instanceof JdbcParameter)
                    count++;
            parameterMetadata = new ResultMetadata(count);
            for (int i = 0; i < count; i++)
            {
                // Each counted parameter is an IN parameter of JDBC type OTHER with empty name and
                // label.
                parameterMetadata.columnTypes[i] = SqlTypes.forJdbc(java.sql.Types.OTHER, 0, 0);
                parameterMetadata.modes[i] = (byte) java.sql.ParameterMetaData.parameterModeIn;
                parameterMetadata.names[i] = parameterMetadata.labels[i] = "";
            }
            return;
        }
        // parameterMetadata takes what the SQL database reports for the local statement, so UPDATE
        // parameters carry the types of the CASTs.
        local = conn.prepareStatement(localSql);
        parameterMetadata = EngineSession.metadata(local.getParameterMetaData());
        // UPDATE and DELETE run an internal key SELECT, so only SELECT and OTHER expose result
        // metadata; getMetaData may be null for a statement that returns no rows.
        if ((kind == SELECT || kind == OTHER) && local.getMetaData() != null)
            resultMetadata = EngineSession.metadata(local.getMetaData());
    }

    /**
     * SELECT of the key columns of a mapped table (and, for UPDATE, the new values) from the rows
     * that the WHERE clause keeps.
     */
    private static String keySelect(TableMetadata table, String values, Table from,
            net.sf.jsqlparser.expression.Expression where)
    {
        // Example: UPDATE T x SET V = ? WHERE x.ID > 5 with key ID gives SELECT x.ID (name
        // quoted), CAST(? AS t) FROM T x WHERE x.ID > 5.
        StringBuilder q = new StringBuilder("SELECT ");
        ColumnMeta[] keys = table.getKeyColumns();
        // Keys are qualified by the FROM item's alias, or its full name, so they name the target
        // table.
        for (int i = 0; i < keys.length; i++)
            q.append(i == 0 ? "" : ", ").append(alias(from)).append('.').append(CloudStore.quote(keys[i].getName()));
        // from and where are written back through their toString, keeping the statement's own
        // spelling and parameters.
        q.append(values).append(" FROM ").append(from);
        if (where != null)
            q.append(" WHERE ").append(where);
        return q.toString();
    }

    /**
     * The name a column qualifier must use for t: its alias if it has one, otherwise the fully
     * qualified name as written.
     */
    private static String alias(Table t)
    {
        return t.getAlias() != null ? t.getAlias().getName() : t.getFullyQualifiedName();
    }

    /**
     * Every mapped table the statement names becomes a source; a table named twice is read once,
     * whole. A source reads its key columns and the columns whose names the statement uses, in
     * ORDER BY too (all of them for a *).
     */
    private void addSources(net.sf.jsqlparser.statement.Statement st)
    {
        // Columns are gathered for the whole statement, whatever table they qualify, so a name
        // used on one table marks a same-named column on every source as read.
        final ArrayList<Table> tables = new ArrayList<Table>();
        final HashSet<String> names = new HashSet<String>();
        // An array so the anonymous finder can set it; any * or t.* marks every column of every
        // source as read.
        final boolean[] all = { false };
        try
        {
            new TablesNamesFinder<Void>()
            {
                @Override
                public <S> Void visit(Table t, S context)
                {
                    // The check is by identity, so one Table node visited twice counts once; two
                    // distinct nodes naming the same table both stay and later mark the source
                    // shared.
                    for (Table seen : tables)
                        if (seen == t)
                            return null;
                    tables.add(t);
                    return super.visit(t, context);
                }

                @Override
                public <S> Void visit(PlainSelect ps, S context)
                {
                    // the finder does not visit ORDER BY, whose columns must be read too
                    if (ps.getOrderByElements() != null)
                        for (OrderByElement o : ps.getOrderByElements())
                            o.getExpression().accept(this, context);
                    return super.visit(ps, context);
                }

                @Override
                public <S> Void visit(Column c, S context)
                {
                    // Column names are upper-cased and keep any quotes, hence the two lookups
                    // below.
                    names.add(c.getColumnName().toUpperCase());
                    return super.visit(c, context);
                }

                @Override
                public <S> Void visit(AllColumns c, S context)
                {
                    all[0] = true;
                    return super.visit(c, context);
                }

                @Override
                public <S> Void visit(AllTableColumns c, S context)
                {
                    all[0] = true;
                    return super.visit(c, context);
                }
            }.getTables(st);
        }
        catch (UnsupportedOperationException e)
        {
        }
        // For INSERT, UPDATE and DELETE, columns is already set here, so the columns they write or
        // key on are read too.
        if (columns != null)
            for (ColumnMeta c : columns)
                names.add(c.getName().toUpperCase());
        for (Table t : tables)
        {
            TableMetadata mapped = find(t);
            if (mapped == null)
                continue;
            // A second naming of a mapped table adds no source; it marks the first one shared,
            // which means loading it whole.
            Source known = source(mapped);
            if (known != null)
            {
                known.shared = true;
                continue;
            }
            Source s = new Source(mapped, t.getAlias() == null ? null : t.getAlias().getName());
            // Example: a column Price matches PRICE written bare or "PRICE" written quoted, both
            // as the upper-cased forms kept in names.
            for (int i = 0; i < mapped.getColumnCount(); i++)
                s.used[i] = all[0] || names.contains(mapped.getColumn(i).getName().toUpperCase())
                    || names.contains('"' + mapped.getColumn(i).getName().toUpperCase() + '"');
            // Key columns are always read, so loaded rows can be told apart.
            for (ColumnMeta key : mapped.getKeyColumns())
                s.used[key.getOrdinal()] = true;
            sources.add(s);
        }
    }

    /**
     * Finds by identity; a null table, as find returns for an unmapped name, gives null.
     */
    private Source source(TableMetadata table)
    {
        for (Source s : sources)
            if (s.table == table)
                return s;
        return null;
    }

    /**
     * The WHERE terms of each plain SELECT that name one table of its FROM clause alone.
     */
    private void addTerms(Select select)
    {
        // Set operations and parenthesed selects recurse, so each plain SELECT inside is handled
        // with its own FROM and WHERE.
        if (select instanceof SetOperationList)
        {
            for (Select s : ((SetOperationList) select).getSelects())
                addTerms(s);
        }
        else if (select instanceof ParenthesedSelect)
            addTerms(((ParenthesedSelect) select).getSelect());
        else if (select instanceof PlainSelect)
        {
            PlainSelect ps = (PlainSelect) select;
            ArrayList<FromItem> items = new ArrayList<FromItem>();
            // The FROM item and every join's right item are checked, in that order.
            items.add(ps.getFromItem());
            boolean outer = false;
            if (ps.getJoins() != null)
                for (Join j : ps.getJoins())
                {
                    items.add(j.getRightItem());
                    // One outer or natural join marks every mapped table of this SELECT outer, not
                    // only the joined one.
                    outer |= j.isOuter() || j.isLeft() || j.isRight() || j.isFull() || j.isNatural();
                }
            for (FromItem item : items)
            {
                if (!(item instanceof Table))
                    continue;
                TableMetadata table = find((Table) item);
                Source s = table == null ? null : source(table);
                if (s == null)
                    continue;
                // |= keeps the flag once any SELECT of the statement set it.
                s.outer |= outer;
                // With one FROM item all conjuncts, unqualified columns included, belong to that
                // table; with joins only those whose columns are all qualified for this item.
                if (items.size() == 1)
                    addTerms(table, ps.getWhere());
                else
                    addQualifiedTerms(s, (Table) item, ps.getWhere());
            }
            // Nesting is tried only when every join of this SELECT is inner.
            if (!outer)
                addNesting(ps, items);
        }
    }

    /**
     * A child table of an array that an inner join ties to its parent by the relationship's key
     * (parent key = child's parent key, in ON or WHERE) is read nested in the parent's query:
     * only the elements of the parent documents that match.
     */
    private void addNesting(PlainSelect ps, ArrayList<FromItem> items)
    {
        // Join conditions are candidates whether written in WHERE or in ON.
        ArrayList<net.sf.jsqlparser.expression.Expression> terms = new ArrayList<net.sf.jsqlparser.expression.Expression>();
        if (ps.getWhere() != null)
            terms.addAll(conjuncts(ps.getWhere()));
        for (Join j : ps.getJoins() == null ? new ArrayList<Join>() : ps.getJoins())
            for (net.sf.jsqlparser.expression.Expression on : j.getOnExpressions())
                terms.addAll(conjuncts(on));
        SchemaMetadata tables = session.store.getMap().getTables();
        for (FromItem p : items)
            for (FromItem c : items)
            {
                // find may return null, and source(null) is null, so a subquery or unmapped table
                // is skipped.
                Source parent = p instanceof Table ? source(find((Table) p)) : null;
                Source child = c instanceof Table ? source(find((Table) c)) : null;
                // Shared tables and sources already nested, as parent or child, are skipped, so
                // nesting is one level deep and each child gets a single parent.
                if (parent == null || child == null || parent == child || parent.shared || child.shared
                        || parent.parent != null || child.parent != null)
                    continue;
                // Definitions are matched by identity; if several relations fit the same pair, the
                // last one in the schema's order wins.
                for (int i = 0; i < tables.getRelationCount(); i++)
                {
                    RelationshipInfo rel = tables.getRelation(i);
                    if (rel.getParentDefinition() == parent.table && rel.getChildDefinition() == child.table
                            && joins(terms, (Table) p, rel.getFirstParentAttribute(), (Table) c, rel.getFirstChildAttribute()))
                    {
                        child.parent = parent;
                        child.relationship = rel;
                    }
                }
            }
    }

    /**
     * True when some term is an equality between the parent's pk column and the child's ck column,
     * in either order; example: ON c.ORDER_ID = o.ID with pk ID on o and ck ORDER_ID on c matches
     * the second form.
     */
    private static boolean joins(List<net.sf.jsqlparser.expression.Expression> terms, Table p, ColumnMeta pk, Table c,
            ColumnMeta ck)
    {
        for (net.sf.jsqlparser.expression.Expression term : terms)
        {
            // Only top-level equalities count, since terms are already split into conjuncts.
            if (!(term instanceof EqualsTo))
                continue;
            net.sf.jsqlparser.expression.Expression l = unwrap(((EqualsTo) term).getLeftExpression());
            net.sf.jsqlparser.expression.Expression r = unwrap(((EqualsTo) term).getRightExpression());
            if (names(l, p, pk) && names(r, c, ck) || names(l, c, ck) && names(r, p, pk))
                return true;
        }
        return false;
    }

    /** Whether e is the column of the table t (named by its alias or name). */
    private static boolean names(net.sf.jsqlparser.expression.Expression e, Table t, ColumnMeta column)
    {
        if (!(e instanceof Column) || !same(((Column) e).getColumnName(), column.getName()))
            return false;
        Table q = ((Column) e).getTable();
        // An unqualified column matches on its name alone; a qualified one must also name t.
        return q == null || q.getName() == null || qualifies(q, t);
    }

    /** Whether a column's qualifier names the table t of the FROM clause, by its alias or name. */
    private static boolean qualifies(Table qualifier, Table t)
    {
        // When t has an alias the qualifier must match the alias; the bare table name then does
        // not match.
        return same(qualifier.getName(), t.getAlias() != null ? t.getAlias().getName() : t.getName());
    }

    /**
     * The order and row count of a SELECT of one mapped table that has no grouping, DISTINCT or
     * expressions in its select list: ORDER BY columns become its sort, and LIMIT (with OFFSET, as
     * the rows the local SELECT skips must be read too) its row count when there is no ORDER BY.
     */
    private void addOrder(Select select)
    {
        if (!(select instanceof PlainSelect))
            return;
        PlainSelect ps = (PlainSelect) select;
        // Only a single table with no join, GROUP BY, DISTINCT or HAVING qualifies, so adapter
        // rows map one-to-one onto result rows.
        if (!(ps.getFromItem() instanceof Table) || ps.getJoins() != null || ps.getGroupBy() != null
                || ps.getDistinct() != null || ps.getHaving() != null)
            return;
        Source s = source(find((Table) ps.getFromItem()));
        if (s == null || s.shared)
            return;
        // Any select item other than a plain column or *, such as a function or arithmetic, leaves
        // the source without sort or limit.
        for (SelectItem<?> item : ps.getSelectItems())
            if (!(item.getExpression() instanceof Column || item.getExpression() instanceof AllColumns))
                return;
        if (ps.getOrderByElements() != null)
        {
            for (OrderByElement o : ps.getOrderByElements())
            {
                // An ORDER BY expression that is not a column of this table stops adding sort
                // items.
                ColumnMeta c = columnOf(o.getExpression(), s.table);
                if (c == null)
                    return;
                // Each item sorts on the column's ordinal, descending when the element is not
                // ascending.
                s.sort.push(new OrderByItem(new SqlNode[] { new ColumnNode(c.getOrdinal()) }, !o.isAsc()));
            }
        }
        else if (ps.getLimit() != null && ps.getLimit().getRowCount() instanceof LongValue)
        {
            // Example: LIMIT 10 OFFSET 20 gives 30 rows, since the local SELECT still drops the
            // first 20 itself.
            long rows = ((LongValue) ps.getLimit().getRowCount()).getValue();
            // The offset may be written as a separate OFFSET clause or inside LIMIT; a non-literal
            // offset in either place means no row count.
            if (ps.getOffset() != null && ps.getOffset().getOffset() instanceof LongValue)
                rows += ((LongValue) ps.getOffset().getOffset()).getValue();
            else if (ps.getLimit().getOffset() instanceof LongValue)
                rows += ((LongValue) ps.getLimit().getOffset()).getValue();
            else if (ps.getOffset() != null || ps.getLimit().getOffset() != null)
                return;
            // A sum above Integer.MAX_VALUE is capped, which equals no limit.
            s.limit = (int) Math.min(rows, Integer.MAX_VALUE);
        }
    }

    /**
     * The source must exist: callers pass a table that addSources already added.
     */
    private void addTerms(TableMetadata table, net.sf.jsqlparser.expression.Expression where)
    {
        Source s = source(table);
        if (where != null)
            s.terms.addAll(conjuncts(where));
    }

    /**
     * Terms of a join: only those whose columns all name the table by its alias or name.
     */
    private void addQualifiedTerms(Source s, final Table item, net.sf.jsqlparser.expression.Expression where)
    {
        if (where == null)
            return;
        for (net.sf.jsqlparser.expression.Expression term : conjuncts(where))
        {
            // own[0]: every column so far is qualified for item; own[1]: at least one column was
            // seen.
            final boolean[] own = { true, false };
            term.accept(new net.sf.jsqlparser.util.deparser.ExpressionDeParser()
            {
                @Override
                public <S> StringBuilder visit(Column c, S context)
                {
                    // ExpressionDeParser visits every Column in the term; an unqualified column
                    // disqualifies the whole term.
                    own[0] &= c.getTable() != null && c.getTable().getName() != null && qualifies(c.getTable(), item);
                    own[1] = true;
                    return super.visit(c, context);
                }
            }, null);
            // A term with no column, such as 1 = 1, is kept by no source. Example: WHERE a.X = 1
            // AND b.Y = a.X gives a.X = 1 to a, and the second term to neither.
            if (own[0] && own[1])
                s.terms.add(term);
        }
    }

    /**
     * Splits nested ANDs into a flat list; OR stays one term. Example: A = 1 AND (B = 2 OR C = 3)
     * gives two terms, A = 1 OR B = 2 gives one.
     */
    private static List<net.sf.jsqlparser.expression.Expression> conjuncts(net.sf.jsqlparser.expression.Expression e)
    {
        ArrayList<net.sf.jsqlparser.expression.Expression> list = new ArrayList<net.sf.jsqlparser.expression.Expression>();
        e = unwrap(e);
        if (e instanceof AndExpression)
        {
            list.addAll(conjuncts(((AndExpression) e).getLeftExpression()));
            list.addAll(conjuncts(((AndExpression) e).getRightExpression()));
        }
        else
            list.add(e);
        return list;
    }

    private static net.sf.jsqlparser.expression.Expression unwrap(net.sf.jsqlparser.expression.Expression e)
    {
        // Only single-element parentheses are stripped; a list such as (1, 2) stays as it is.
        while (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1)
            e = (net.sf.jsqlparser.expression.Expression) ((ParenthesedExpressionList<?>) e).get(0);
        return e;
    }

    /**
     * The mapped table a name refers to: in the schema it names, or else in any schema of the map.
     */
    TableMetadata find(Table t)
    {
        SchemaMetadata tables = session.store.getMap().getTables();
        // With a schema only the package with that name is searched; without one, the first table
        // of that name across the map's packages, in map order, is taken.
        String schema = t.getSchemaName();
        for (int i = 0; i < tables.getObjectCount(); i++)
        {
            PackageMetadata p = tables.getObject(i);
            if (schema != null && !same(schema, p.getName()))
                continue;
            for (int j = 0; j < p.getTableCount(); j++)
                if (same(t.getName(), p.getTable(j).getName()))
                    return p.getTable(j);
        }
        return null;
    }

    /**
     * Whether an identifier as written names an object: quoted exactly, unquoted in any case.
     */
    private static boolean same(String written, String name)
    {
        // Example: "Qty" in double quotes matches only Qty, while qty matches QTY or Qty; a lone
        // quote character is compared as unquoted text.
        if (written.length() > 1 && written.startsWith("\"") && written.endsWith("\""))
            return written.substring(1, written.length() - 1).equals(name);
        return written.equalsIgnoreCase(name);
    }

    /**
     * The column of table named by written, under the same matching rules; null when none matches.
     */
    ColumnMeta column(TableMetadata table, String written)
    {
        for (int i = 0; i < table.getColumnCount(); i++)
            if (same(written, table.getColumn(i).getName()))
                return table.getColumn(i);
        return null;
    }

    private ColumnMeta[] columns(List<Column> list)
    {
        ColumnMeta[] result = new ColumnMeta[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = column(target, list.get(i).getColumnName());
            // A listed column that is not in target raises error 421, which stops compile.
            if (result[i] == null)
                throw ErrorFactory.fromCode(421, null);
        }
        return result;
    }

    /**
     * Every column of the table in ordinal order, used when an INSERT lists no columns.
     */
    private static ColumnMeta[] allColumns(TableMetadata table)
    {
        ColumnMeta[] result = new ColumnMeta[table.getColumnCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = table.getColumn(i);
        return result;
    }

    /**
     * Fills the session's rows of each source from its adapter, offering the adapter the terms
     * it can apply; the SQL database applies all of them again. A nested child is filled by its
     * parent's query.
     */
    void load(Object[] parameters) throws SQLException
    {
        for (Source s : sources)
        {
            // Nested children are filled by their parent's query further down.
            if (s.parent != null)
                continue;
            // Clearing first keeps rows from an earlier load of the same table out of this one.
            session.clear(s.table);
            Expression filter = null;
            // Outer and shared sources get no filter, so every row is loaded; whole turns false as
            // soon as one term cannot be translated.
            boolean whole = !s.outer && !s.shared;
            if (whole)
                for (net.sf.jsqlparser.expression.Expression term : s.terms)
                {
                    Expression f = translate(term, s.table, parameters);
                    whole &= f != null;
                    filter = Expression.conjoin(filter, f);
                }
            // sinks holds the parent's LocalRows first, then one per nested child, so each can be
            // flushed after the fetch.
            ArrayList<LocalRows> sinks = new ArrayList<LocalRows>();
            sinks.add(new LocalRows(s.table));
            TableReference ref = new TableReference(s.table, s.alias, s.used, filter, s.outer, sinks.get(0));
            ArrayList<TableNesting> nestings = new ArrayList<TableNesting>();
            for (Source c : sources)
                if (c.parent == s)
                {
                    session.clear(c.table);
                    sinks.add(new LocalRows(c.table));
                    // A child has no filter of its own and is not outer; its rows come through the
                    // relationship with the parent.
                    TableReference child = new TableReference(c.table, c.alias, c.used, null, false, sinks.get(sinks.size() - 1));
                    nestings.add(new TableNesting(ref, child, c.relationship));
                }
            // The query with its children is resolved before the adapter is asked whether it
            // allows and can execute it.
            NestedQuery q = new NestedQuery(ref, null);
            q.addChildren(nestings);
            q.resolve();
            DataAdapter adapter = session.getAdapter(s.table);
            // Nothing is pushed down to an adapter that refuses the query; the rows are fetched
            // all the same.
            if (adapter.allowsTable(q) && adapter.canExecute(q))
                offer(adapter, q, s, filter, whole);
            // fetchRows hands rows to the sinks through insert, which batches them.
            q.fetchRows(session, null, null);
            // Sends any rows still batched and closes each sink's insert statement.
            for (LocalRows rows : sinks)
                rows.flush();
        }
    }

    /**
     * Offers a query to the adapter's push-down hooks in their order: the filter, then the sort
     * and the row count, which only a query whose whole WHERE clause the adapter took may use. The
     * local SELECT does the grouping, the HAVING and the sort again in any case.
     */
    private static void offer(DataAdapter adapter, NestedQuery q, Source s, Expression filter, boolean whole)
    {
        // Returns at once when some WHERE term did not translate or the adapter turns the filter
        // down; a source with no terms still gets its sort or row count offered.
        if (filter != null && !adapter.supportsPredicate(q, filter) || !whole)
            return;
        // The sort is passed to supportsLocking; only without a sort is the row count passed to
        // applyRangeUpdate, as the range 0 to s.limit.
        if (s.sort.size() > 0)
            adapter.supportsLocking(q, s.sort);
        else if (s.limit != Integer.MAX_VALUE)
            adapter.applyRangeUpdate(q, 0, s.limit);
    }

    /**
     * A WHERE term as a filter of the adapter's query model, or null when it has a part the model
     * cannot say exactly.
     */
    private Expression translate(net.sf.jsqlparser.expression.Expression e, TableMetadata table, Object[] parameters)
    {
        e = unwrap(e);
        // An untranslatable side makes the whole AND or OR untranslatable, since dropping it would
        // change which rows match.
        if (e instanceof AndExpression || e instanceof OrExpression)
        {
            Expression l = translate(((BinaryExpression) e).getLeftExpression(), table, parameters);
            Expression r = translate(((BinaryExpression) e).getRightExpression(), table, parameters);
            if (l == null || r == null)
                return null;
            // AND becomes a conjunction and OR a CompoundExpression of both sides.
            return e instanceof AndExpression ? Expression.conjoin(l, r) : new CompoundExpression(l, r);
        }
        if (e instanceof NotExpression)
        {
            Expression inner = translate(((NotExpression) e).getExpression(), table, parameters);
            return inner == null ? null : new NotOperator(inner);
        }
        if (e instanceof IsNullExpression)
        {
            // IS NOT NULL becomes the IS NULL condition wrapped in a NotOperator.
            IsNullExpression isNull = (IsNullExpression) e;
            ColumnMeta c = columnOf(isNull.getLeftExpression(), table);
            if (c == null)
                return null;
            Expression test = new Condition(Expression.TYPE_IS_NULL, new ColumnOperand(c), null);
            return isNull.isNot() ? new NotOperator(test) : test;
        }
        if (e instanceof InExpression)
        {
            InExpression in = (InExpression) e;
            ColumnMeta c = columnOf(in.getLeftExpression(), table);
            // Only a literal list on the right is taken; a subquery or a non-column left side
            // gives null.
            if (c == null || !(in.getRightExpression() instanceof ExpressionList))
                return null;
            List<?> list = (ExpressionList<?>) in.getRightExpression();
            Object[] values = new Object[list.size()];
            for (int i = 0; i < values.length; i++)
                if ((values[i] = valueOf((net.sf.jsqlparser.expression.Expression) list.get(i), parameters)) == null)
                    return null;
            // The value type is taken from the first value; example: X IN (1, 2) gives the Long
            // type with values 1 and 2.
            Expression test = new TupleCondition(new ColumnOperand(c), new TypedValue(EngineSession.typeOf(values[0]), values));
            return in.isNot() ? new NotOperator(test) : test;
        }
        // Any other expression, such as LIKE or BETWEEN, is not translated.
        int type = comparison(e);
        if (type == 0)
            return null;
        BinaryExpression b = (BinaryExpression) e;
        // The column is first looked for on the left; the right side must then be a literal or
        // parameter.
        ColumnMeta c = columnOf(b.getLeftExpression(), table);
        Object value = valueOf(b.getRightExpression(), parameters);
        // Example: 5 < PRICE finds no column on the left, so it is read as PRICE > 5 through flip.
        if (c == null)
        {
            c = columnOf(b.getRightExpression(), table);
            value = valueOf(b.getLeftExpression(), parameters);
            type = flip(type);
        }
        // Column-to-column comparisons and comparisons with NULL give null here, as valueOf
        // returns null for them.
        if (c == null || value == null)
            return null;
        return new Condition(type, new ColumnOperand(c), new TypedValue(EngineSession.typeOf(value), value));
    }

    private static int comparison(net.sf.jsqlparser.expression.Expression e)
    {
        if (e instanceof EqualsTo)
            return Expression.TYPE_EQUAL;
        if (e instanceof NotEqualsTo)
            return Expression.TYPE_NOT_EQUAL;
        if (e instanceof GreaterThan)
            return Expression.TYPE_GREATER;
        if (e instanceof GreaterThanEquals)
            return Expression.TYPE_GREATER_EQUAL;
        if (e instanceof MinorThan)
            return Expression.TYPE_LESS;
        if (e instanceof MinorThanEquals)
            return Expression.TYPE_LESS_EQUAL;
        return 0;
    }

    /** The comparison with its operands swapped: a &lt; b is b &gt; a. */
    private static int flip(int type)
    {
        switch (type)
        {
        case Expression.TYPE_GREATER: return Expression.TYPE_LESS;
        case Expression.TYPE_GREATER_EQUAL: return Expression.TYPE_LESS_EQUAL;
        case Expression.TYPE_LESS: return Expression.TYPE_GREATER;
        case Expression.TYPE_LESS_EQUAL: return Expression.TYPE_GREATER_EQUAL;
        default: return type;
        }
    }

    private ColumnMeta columnOf(net.sf.jsqlparser.expression.Expression e, TableMetadata table)
    {
        e = unwrap(e);
        // Any qualifier is ignored; the column is found in table by name alone.
        return e instanceof Column ? column(table, ((Column) e).getColumnName()) : null;
    }

    /**
     * The value of a literal or a parameter, or null for anything else (NULL included).
     */
    private static Object valueOf(net.sf.jsqlparser.expression.Expression e, Object[] parameters)
    {
        e = unwrap(e);
        // JDBC parameter indexes start at 1, the array at 0.
        if (e instanceof JdbcParameter)
            return parameters[((JdbcParameter) e).getIndex() - 1];
        // Only a negated number is folded; a negated string or parameter of another type gives
        // null.
        if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-')
        {
            Object v = valueOf(((SignedExpression) e).getExpression(), parameters);
            if (v instanceof Long)
                return Long.valueOf(-((Long) v).longValue());
            if (v instanceof Double)
                return Double.valueOf(-((Double) v).doubleValue());
            return null;
        }
        if (e instanceof LongValue)
            return Long.valueOf(((LongValue) e).getValue());
        if (e instanceof DoubleValue)
            return Double.valueOf(((DoubleValue) e).getValue());
        // A doubled single quote in the literal becomes one quote.
        if (e instanceof StringValue)
            return ((StringValue) e).getValue().replace("''", "'");
        if (e instanceof BooleanValue)
            return Boolean.valueOf(((BooleanValue) e).getValue());
        // The pattern strips a leading optional brace, a keyword and the opening quote, and the
        // closing quote with an optional brace; example: DATE 'x' leaves x for DateTypeInfo.parse.
        if (e instanceof net.sf.jsqlparser.expression.DateValue || e instanceof net.sf.jsqlparser.expression.TimestampValue)
            return DateTypeInfo.parse(e.toString().replaceAll("^\\{?\\w+\\s*'|'\\}?$", ""));
        return null;
    }

    /**
     * Runs the SELECT over the loaded rows; maxRows above 0 limits the rows it returns.
     */
    ResultSet query(Object[] parameters, int maxRows) throws SQLException
    {
        PreparedStatement ps = bind(parameters);
        // A maxRows of 0 means no limit for JDBC, which is what changes passes.
        ps.setMaxRows(maxRows);
        return ps.executeQuery();
    }

    PreparedStatement bind(Object[] parameters) throws SQLException
    {
        // Only as many parameters as the local statement declares are bound, each converted by
        // EngineSession.toLocal.
        for (int i = 0; i < parameterMetadata.getColumnCount(); i++)
            local.setObject(i + 1, EngineSession.toLocal(parameters[i]));
        return local;
    }

    /**
     * The change of a mapped table as a batch for its adapter: the inserted rows, or the keys of
     * the rows to update (with their new values) or to delete. Null when no row changes.
     */
    ResultBatch changes(Object[] parameters) throws SQLException
    {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        ResultSet rs;
        // INSERT runs against the target's emptied local table and reads back every row in it,
        // which are only the inserted ones; UPDATE and DELETE run the key SELECT with no row
        // limit.
        if (kind == INSERT)
        {
            session.clear(target);
            bind(parameters).executeUpdate();
            rs = readBack.executeQuery();
        }
        else
            rs = query(parameters, 0);
        try
        {
            // Each value is converted back with EngineSession.toEngine.
            int count = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++)
                    row[i] = EngineSession.toEngine(rs.getObject(i + 1));
                rows.add(row);
            }
        }
        finally
        {
            // Clearing again in finally removes the inserted rows from the local table even when
            // reading them fails.
            rs.close();
            if (kind == INSERT)
                session.clear(target);
        }
        // A statement that matches no row gives no batch.
        if (rows.isEmpty())
            return null;
        ColumnMeta[] keys = target.getKeyColumns();
        // The batch carries columns as its column list: inserted, updated or key columns by kind.
        ResultBatch batch = new ResultBatch(kind == INSERT ? ResultBatch.TYPE_INSERT : kind == DELETE ? ResultBatch.TYPE_DELETE : ResultBatch.TYPE_UPDATE, target, columns, null, null, rows.size());
        for (Object[] row : rows)
        {
            // Both arrays span every column of the table by ordinal; columns the statement does
            // not touch stay null.
            Object[] keyValues = new Object[target.getColumnCount()];
            Object[] values = new Object[target.getColumnCount()];
            // Example: INSERT INTO T (B, A) with A at ordinal 0 reads back [b, a] and stores
            // values [a, b].
            if (kind == INSERT)
            {
                for (int i = 0; i < columns.length; i++)
                    values[columns[i].getOrdinal()] = row[i];
                batch.addRow(values);
                continue;
            }
            // UPDATE rows are keys then new values: with key ID and SET V, row [id, v] gives
            // keyValues[ID] = id and values[V] = v.
            for (int i = 0; i < keys.length; i++)
                keyValues[keys[i].getOrdinal()] = row[i];
            // For DELETE, columns are the keys, so values repeats the key values from the same
            // positions.
            for (int i = 0; i < columns.length; i++)
                values[columns[i].getOrdinal()] = kind == DELETE ? row[i] : row[keys.length + i];
            batch.addRowWithKeys(keyValues, values);
        }
        return batch;
    }

    /**
     * Runs a procedure of the adapters by name; its rows are the reply.
     */
    Result call(Object[] parameters)
    {
        SessionState adapters = session.getAdapters();
        // Adapters are searched in order and the first definition whose name matches the procedure
        // is run.
        for (int i = 0; i < adapters.size(); i++)
        {
            DataAdapter adapter = adapters.getAt(i);
            for (NamedDefinition d : adapter.getColumns())
            {
                if (!same(procedure, d.getName()))
                    continue;
                // Arguments go through valueOf, so anything other than a literal or a parameter is
                // passed as null.
                Object[] values = new Object[arguments.size()];
                for (int k = 0; k < values.length; k++)
                    values[k] = valueOf(arguments.get(k), parameters);
                // A definition without attributes is called with an empty attribute array.
                dratalix.mongodbcloud.adapter.metadata.ColumnDescriptor[] attributes =
                    new dratalix.mongodbcloud.adapter.metadata.ColumnDescriptor[d.hasAttributes() ? d.getAttributeCount() : 0];
                for (int k = 0; k < attributes.length; k++)
                    attributes[k] = d.getAttribute(k);
                return rows(adapter.bindAndExecute(d, attributes, values));
            }
        }
        // No adapter has a definition of that name: error 9270 with the procedure's name.
        throw ErrorFactory.fromCode(9270, new Object[] { "", procedure });
    }

    private static Result rows(BoundResult br)
    {
        // Each column's name serves as its label too.
        ResultMetadata meta = new ResultMetadata(br.getColumnCount());
        for (int i = 0; i < meta.getColumnCount(); i++)
        {
            meta.columnTypes[i] = SqlTypes.forJdbc(br.getColumnType(i), br.getPrecision(i), br.getScale(i));
            meta.names[i] = meta.labels[i] = br.getColumnName(i);
        }
        RowNavigator rows = new RowNavigator();
        // The result is reset before reading, so rows are collected from its first row.
        br.reset();
        while (br.next())
        {
            Object[] row = new Object[meta.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = br.getObject(i);
            rows.add(row);
        }
        return Result.newData(meta, rows);
    }

    void close() throws SQLException
    {
        // Both statements are checked for null, since CALL prepares neither and only INSERT
        // prepares readBack.
        if (local != null)
            local.close();
        if (readBack != null)
            readBack.close();
    }

    /**
     * The session's rows of a local table, filled from the adapter in batches.
     */
    private class LocalRows implements TableReference.RowSink
    {
        /**
         * The INSERT statement is prepared on the first row, with as many placeholders as that row
         * has values; count tracks rows added for batching.
         */
        private final TableMetadata table;
        private PreparedStatement insert;
        private int count;

        LocalRows(TableMetadata table)
        {
            this.table = table;
        }

        @Override
        public void insert(EngineSession conn, Object[] row, boolean replace)
        {
            try
            {
                if (insert == null)
                {
                    StringBuilder q = new StringBuilder("INSERT INTO ").append(CloudStore.qualifiedName(table)).append(" VALUES (");
                    // Example: a three-value row gives VALUES (?, ?, ?); later rows are expected
                    // to have the same length.
                    for (int i = 0; i < row.length; i++)
                        q.append(i == 0 ? "?" : ", ?");
                    // Prepared on the session's local connection from session.getLocal().
                    insert = session.getLocal().prepareStatement(q.append(')').toString());
                }
                for (int i = 0; i < row.length; i++)
                    insert.setObject(i + 1, EngineSession.toLocal(row[i]));
                insert.addBatch();
                // Every 1000 rows the batch is sent, keeping it bounded; the rest goes in flush.
                if (++count % 1000 == 0)
                    insert.executeBatch();
            }
            catch (SQLException e)
            {
                throw ErrorFactory.wrapException(e);
            }
        }

        @Override
        public void clear()
        {
            try
            {
                // Pending rows are sent before the clear, so none of them land in the table after
                // it.
                flush();
                session.clear(table);
            }
            catch (SQLException e)
            {
                throw ErrorFactory.wrapException(e);
            }
        }

        void flush() throws SQLException
        {
            if (insert != null)
            {
                // After sending, the statement is closed and dropped, so a later insert prepares a
                // new one.
                insert.executeBatch();
                insert.close();
                insert = null;
            }
        }
    }
}
