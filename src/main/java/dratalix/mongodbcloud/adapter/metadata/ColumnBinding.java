/*
 * Holds an immutable pairing of a relationship constraint with one column it binds;
 * ColumnBindingMap stores these keyed by column so that a table's bound columns can be looked up.
 */
package dratalix.mongodbcloud.adapter.metadata;

/**
 *	Generic column binding (relationship source) pair
 */
public class ColumnBinding {
	static String revision = "$Revision: #1 $";
    private final RelationshipInfo constraint;
    private final ColumnMeta column;
    
    public ColumnBinding(RelationshipInfo constraint, ColumnMeta column) {
        this.constraint = constraint;
        this.column = column;
    }
    
    public ColumnMeta getColumn() {
        return column;
    }
    
    public RelationshipInfo getConstraint() {
        return constraint;
    }
    

}
