package dratalix.mongodbcloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 *	Set of all child-to-parent relationships (as column bindings) for a single table
 */
public class ColumnBindingMap
{
	static String revision = "$Revision: #1 $";
    private final TableMetadata table;
    private final HashMap<ColumnMeta, ColumnBinding> bindings = new HashMap<ColumnMeta, ColumnBinding>();
    private int[] columnIds;
    
    
    public ColumnBindingMap(TableMetadata table) {
        this.table = table;
    }
    
    /** Adds a binding for a column to this column binding set. 
     * 
     * @param column Column the binding applies to.
     * @param binding Column binding to add.
     * 
     */
    public void put(ColumnMeta column, ColumnBinding binding) {
        // Clears the cached ordinal array so the next getColumnIds rebuilds it with the new
        // column.
        columnIds = null;
        bindings.put(column, binding);
    }
    
    public ColumnBinding get(ColumnMeta column) {
        return bindings.get(column);
    }
    
    /**
     * Finds the binding (if any) that applies to a specified column
     * 
     * @param columnId Zero-based ordinal within the set of all columns in the table
     * @return The binding of the column, or null if the column is not bound
     */
    public ColumnBinding getByOrdinal(int columnId) {
        // The ordinal must be a valid column position for the table; an unbound column yields
        // null.
        ColumnMeta column = table.getColumn(columnId);
        return bindings.get(column);
    }
    
    /** Builds (on demand) and returns an array of column identifiers that are 
     * load-bound to one or more parent objects.  If there are no bound columns, an
     * empty array of length 0 is returned.  
     * 
     * @return Array containing the ordinal column identifiers of all bound columns in this table.
     */
    public int[] getColumnIds() {
    	// Built lazily and reused until the next put; the array is returned directly, so callers
    	// share it.
    	if (columnIds == null) {
    		// Collect the ordinals of the bound columns
    		Set keys = bindings.keySet();
    		columnIds = new int[keys.size()];
    		int ndx = 0;
    		// Order follows HashMap iteration, not column ordinal, so the ids are not sorted.
    		for (ColumnMeta column : (Set<ColumnMeta>) keys) {
    			columnIds[ndx++] = column.getOrdinal();
    		}
    	}
       return columnIds;
    }
    
    /**
     * Gets the count of all columns that are bound.
     * 
     * @return Count of all columns that have a binding.
     */
    public int size() {
        return bindings.size();
    }
    
}
