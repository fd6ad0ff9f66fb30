package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.lib.NamedList;
import dratalix.mongodbcloud.sql.navigator.NavigatorSlot;

/**
 * A range that a statement's names resolve against: named columns (ColumnSpecs by name) under
 * an optional range name. SessionContext builds one over the session's variables (kind 4) and
 * reads their row through the navigator it makes.
 */
public class StatementTemplate
{
    static String revision = "$Revision: #1 $";

    /**
     * Columns are looked up by name through the NamedList.
     */
    final NamedList columns;
    final ColumnDescriptor.ColumnKey name;
    final boolean variables;
    final int kind;

    /**
     * @param name the range's name, or null
     * @param variables true when the columns are variables rather than table columns
     * @param kind the kind of range, 4 for the session's variables
     */
    public StatementTemplate(NamedList columns, ColumnDescriptor.ColumnKey name, boolean variables, int kind)
    {
        this.columns = columns;
        this.name = name;
        this.variables = variables;
        this.kind = kind;
    }

    /**
     * A navigator over the range's one row of values, the session's variables.
     */
    public NavigatorSlot createNavigator(EngineSession session)
    {
        // This is always a SessionNavigator, whatever the range's kind or columns, so the row it
        // reads is always the session's variables row.
        return new SessionNavigator(session);
    }
}
