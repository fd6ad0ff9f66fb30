/*
 * Keeps an ordered list of column Command objects for a table, keyed by each command's SQL text,
 * and answers lookups by index, by exact name and by name ignoring case. getColumnIndex meets the
 * BaseTableMetadata contract by throwing error 421 for an unknown name. execute always fails with
 * error 9073 unless a subclass overrides it.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.adapter.metadata.BaseTableMetadata;
import dratalix.mongodbcloud.sql.ColumnDescriptor;
import dratalix.mongodbcloud.sql.ExecutionContext;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.lib.NamedList;

public abstract  class AbstractTable extends BaseTableMetadata
{
    static String revision = "$Revision: #2 $";
    
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    
    private ColumnDescriptor.ColumnRefSource listener;
    private NamedList columns = new NamedList();
    
    public void setListener(final ColumnDescriptor.ColumnRefSource rl) {
        this.listener = rl;
    }
    
    public ColumnDescriptor.ColumnRefSource getListener() {
        return this.listener;
    }
    
    @Override
    public void setName(final String name) {
        super.name = name;
    }
    
    public int getColumnCount() {
        return this.columns.size();
    }
    
    public Command getColumn(final int index) {
        return (Command)this.columns.get(index);
    }
    
    public Command getColumnByName(final String name) {
        return (Command)this.columns.get(name);
    }
    
    public void addColumn(final Command colDef) {
        // The key is the command's SQL text, so getColumnByName, getColumnIndex and findColumn
        // must be given that same text.
        this.columns.put(colDef.getSqlText(), colDef);
    }
    
    @Override
    public int getColumnIndex(final String columnName) throws SqlException {
        // An exact match is required here; findColumn offers the search that ignores case.
        final int index = this.columns.indexOf(columnName);
        if (index == -1) {
        	throw ErrorFactory.forCode(421, columnName);
        }
        return index;
    }
    
    public Command findColumn(String name, final boolean allowCaseLess) {
        int index = this.columns.indexOf(name);
        // Only when the exact lookup fails and caseless matching is requested does this scan every
        // column in order. It returns the first column whose SQL text equals the name ignoring
        // case, so "ID" finds a column stored as "id", or null when none matches.
        if (index == -1 && allowCaseLess) {
            for (int t = this.columns.size(), i = 0; i < t; ++i) {
                final Command col = (Command)this.columns.get(i);
                if (name.equalsIgnoreCase(col.getSqlText())) {
                    return col;
                }
            }
            return null;
        }
        return (Command)this.columns.get(index);
    }
    
    public void execute(final DataAdapter client, final ExecutionContext context) throws SqlException {
        throw ErrorFactory.forCode(9073);
    }
}
