/*
 * Combines one ChildRelation with its ParentRelation into a table-level link. The constructor maps
 * both ends' owning objects to TableMetadata through the catalog. It pairs each key part with the
 * child table's column and takes the parent table's key columns. It then derives a navigation mode
 * from the two navigable flags and builds the name by concatenation. Parent and child attribute
 * arrays are afterwards read by index, paired by position.
 */
package dratalix.mongodbcloud.adapter.metadata;

public class RelationshipInfo extends MetadataElement
{
	static String			revision		= "$Revision: #3 $";

	private final static int	BOTH_NAVIGABLE			= 1;
	private final static int	NOT_NAVIGABLE			= 2;
	private final static int	PARENT_NAVIGABLE_ONLY	= 3;

	// Parent references

	final SchemaMetadata		catalog;
	private TableMetadata		parentDefinition;
	private ColumnMeta[]		parentAttributes;

	// Child references

	private TableMetadata		childDefinition;
	private ColumnMeta[]		childAttributes;

	final ParentRelation		parentRef;
	final ChildRelation		relationship;
	private int					navigationMode;

	RelationshipInfo(SchemaMetadata catalog, ChildRelation relationship,
			ParentRelation parent, StringBuilder tempString)
	{
		this.catalog = catalog;
		this.relationship = relationship;
		this.parentRef = parent;

		//
		// Link in the parent and child nodes
		//

		parentDefinition = this.catalog.findTableByDef(relationship.owner);
		childDefinition = this.catalog.findTableByDef(parent.owner);

		int keyParts = parent.getKeyPartCount();
		childAttributes = new ColumnMeta[keyParts];
		for (int i = 0; i < keyParts; i++)
		{
			childAttributes[i] = childDefinition.getColumnByKey(parent
					.getKeyPart(i));
		}

		// Takes the parent table's key columns, and the name loop below needs at least keyParts of
		// them whenever any exist.
		parentAttributes = parentDefinition.getKeyColumns();

		// Both ends navigable gives BOTH_NAVIGABLE, only the parent end gives
		// PARENT_NAVIGABLE_ONLY, and a non-navigable parent end gives NOT_NAVIGABLE whatever the
		// other flag says.
		if (parent.isNavigable() && relationship.isNavigable())
		{
			navigationMode = BOTH_NAVIGABLE;
		}
		else if (parent.isNavigable())
		{
			navigationMode = PARENT_NAVIGABLE_ONLY;
		}
		else
		{
			navigationMode = NOT_NAVIGABLE;
		}

		//
		// Generate a unique name
		//

		tempString.setLength(0);

		// The caller's buffer is cleared and reused, and the parts are joined with no separators,
		// e.g. package P, table A, key id, then package P, table B, column aid gives PAidPBaid.
		tempString.append(parentDefinition.pkg.name);
		tempString.append(parentDefinition.name);
		if (parentAttributes != null && parentAttributes.length > 0)
		{
			for (int i = 0; i < keyParts; i++)
			{
				tempString.append(parentAttributes[i].name);
			}
		}

		tempString.append(childDefinition.pkg.name);
		tempString.append(childDefinition.name);
		if (childAttributes != null && childAttributes.length > 0)
		{
			for (int i = 0; i < keyParts; i++)
			{
				tempString.append(childAttributes[i].name);
			}
		}

		name = tempString.toString();
	}

	public int getParentAttributeCount()
	{
		return parentAttributes.length;
	}

	public TableMetadata getParentDefinition()
	{
		return parentDefinition;
	}

	public ColumnMeta getParentAttribute(int index)
	{
		return parentAttributes[index];
	}

	public ColumnMeta getFirstParentAttribute()
	{
		return parentAttributes[0];
	}

	public TableMetadata getChildDefinition()
	{
		return childDefinition;
	}

	public int indexOfAttributePair(ColumnMeta parent,
			ColumnMeta child)
	{
		int nAttributes = parentAttributes.length;
		for (int i = 0; i < nAttributes; i++)
		{
			// Compares by identity and requires both members of the pair at the same index,
			// returning -1 otherwise.
			if (parent == parentAttributes[i]
					&& child == childAttributes[i])
			{
				return i;
			}
		}

		return -1;
	}

	public ColumnMeta getChildAttribute(int index)
	{
		return childAttributes[index];
	}

	public ColumnMeta getFirstChildAttribute()
	{
		return childAttributes[0];
	}

	public boolean isMultiValued()
	{
		// Reports the ChildRelation's cascade-delete flag.
		return relationship.isCascadeDelete();
	}

	public ChildRelation getRelationship()
	{
		return relationship;
	}

	public ParentRelation getParentRef()
	{
		return parentRef;
	}

	public ParentRelation getParentRelation()
	{
		return parentRef;
	}

	public boolean isNavigableToChild()
	{
		// True in every mode except PARENT_NAVIGABLE_ONLY.
		return navigationMode != PARENT_NAVIGABLE_ONLY;
	}

	public boolean isNavigableToParent()
	{
		// True in every mode except NOT_NAVIGABLE.
		return navigationMode != NOT_NAVIGABLE;
	}

	public PackageMetadata getChildPackage()
	{
		return childDefinition.pkg;
	}

	public PackageMetadata getParentPackage()
	{
		return parentDefinition.pkg;
	}
}
