package dratalix.mongodbcloud.sql;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;

/**
 * A parent table reference and a child table reference that the statement joins through a
 * relationship of the map, so the child is read as a block nested in the parent's.
 */
public class TableNesting
{
    static String revision = "$Revision: #1 $";

    public final TableReference parentTable;
    public final TableReference childTable;
    public final RelationshipInfo relationship;

    public TableNesting(TableReference parentTable, TableReference childTable, RelationshipInfo relationship)
    {
        this.parentTable = parentTable;
        this.childTable = childTable;
        this.relationship = relationship;
    }

    /**
     * The first nesting of the list whose parent is parent, or null; with remove it is taken
     * out of the list, so repeated calls walk all of them.
     */
    public static TableNesting findNext(ArrayList<TableNesting> list, TableReference parent, boolean remove)
    {
        // The list is scanned in order, so the earliest matching nesting is returned first.
        for (int i = 0; i < list.size(); i++)
        {
            TableNesting n = list.get(i);
            // The parent is matched by identity, not by name or alias, so two references to the
            // same table stay apart.
            if (n.parentTable == parent)
            {
                if (remove)
                    list.remove(i);
                return n;
            }
        }
        return null;
    }
}
