package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.adapter.query.Expression;

/**
 * One mapped table as a statement reads it: the table's metadata, its alias, which of its columns
 * the statement uses, the filter on it as an expression tree, whether it is the optional side of
 * an outer join, and the sink that receives the rows read for it (the engine's local copy of the
 * table).
 */
public class TableReference
{
    static String revision = "$Revision: #1 $";

    /**
     * Receives the rows read for a table reference, laid out like the mapped table.
     */
    public interface RowSink
    {
        void insert(EngineSession session, Object[] row, boolean replace);

        void clear();
    }

    private final TableMetadata mapping;
    private final String alias;
    private final boolean[] usedColumns;
    private final Expression condition;
    private final boolean outerJoin;
    private final RowSink sink;

    public TableReference(TableMetadata mapping, String alias, boolean[] usedColumns, Expression condition,
            boolean outerJoin, RowSink sink)
    {
        this.mapping = mapping;
        this.alias = alias;
        this.usedColumns = usedColumns;
        this.condition = condition;
        this.outerJoin = outerJoin;
        this.sink = sink;
    }

    public TableMetadata getMapping()
    {
        return mapping;
    }

    public String getAlias()
    {
        return alias;
    }

    /**
     * One flag per column of the mapped table: true when the statement uses the column.
     */
    public boolean[] getFlags()
    {
        // This is the array itself, shared with the caller; entry i belongs to column i of the
        // mapping.
        return usedColumns;
    }

    /**
     * The filter on this table, or null.
     */
    public Expression getInitialCondition()
    {
        return condition;
    }

    public boolean isOuterJoin()
    {
        return outerJoin;
    }

    /**
     * This reference when it is the table named name (any when null) and aliased alias (any when
     * null); otherwise null. Names compare without case.
     */
    public TableReference findTable(String name, String alias)
    {
        // A null argument matches anything, so with both null this reference always matches.
        if (name != null && !name.equalsIgnoreCase(mapping.getName()))
            return null;
        // When this reference has no alias, any non-null alias misses, since
        // equalsIgnoreCase(null) is false.
        if (alias != null && !alias.equalsIgnoreCase(this.alias))
            return null;
        return this;
    }

    /**
     * Hands one row to the sink.
     */
    public void execute(EngineSession session, Object[] row, boolean replace)
    {
        // replace goes to the sink unchanged, and the sink decides what it means.
        sink.insert(session, row, replace);
    }

    /**
     * Drops the rows handed over so far.
     */
    public void reset()
    {
        // This clears the sink, so every row handed over by earlier calls to execute is dropped.
        sink.clear();
    }
}
