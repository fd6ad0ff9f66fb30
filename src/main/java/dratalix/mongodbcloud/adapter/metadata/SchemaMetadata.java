package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dratalix.mongodbcloud.adapter.ConnectionOptions;

/**
 * Cached metadata model.
 */
public class SchemaMetadata extends MetadataElement {

	static String revision = "$Revision: #6 $";
	static final int version = 1;

	final NativeMetadata database;
	final ConnectionOptions xmlWriter;
	final MetaDatabase catalog;
	/**
	 * Set through setObjects; the getters that read it fail before that call.
	 */
	PackageMetadata objects[];
	HashMap<String, PackageMetadata> objectsByName;
	private HashMap<MetaPackage, PackageMetadata> objectsByDef;
	private RelationshipInfo[] relations;
	private HashMap<String, RelationshipInfo> relationsByName;
	private MapDefinition mapDefinition;

	SchemaMetadata(MetaDatabase catalog, NativeMetadata database, ConnectionOptions xmlWriter) {
		this.catalog = catalog;
		this.mapDefinition = catalog.mapConfig;
		this.name = mapDefinition.name;
		this.database = database;
		this.xmlWriter = xmlWriter;
	}

	public MetaDatabase getCatalog() {
		return catalog;
	}

	public NativeMetadata getModel() {
		return database;
	}

	public NativeMetadata getNativeMetadata() {
		return database;
	}

	/**
	 * Valid only after setObjects has been called.
	 */
	public int getObjectCount() {
		return objects.length;
	}

	public PackageMetadata getObject(int ndx) {
		return objects[ndx];
	}

	public PackageMetadata getObjectByName(String name) {
		return objectsByName.get(name);
	}

	public PackageMetadata getObjectByDef(MetaPackage source) {
		return objectsByDef.get(source);
	}

	/**
	 * Returns the first package in load order whose cached flag is set, or null if none is.
	 */
	public PackageMetadata getRootObject() {
		// Iterate elements until the 1st that is specifically cached
		for (int i = 0; i < objects.length; i++) {
			PackageMetadata obj = objects[i];
			if (obj.cached) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * The first package holding the table wins, since packages are searched in load order.
	 */
	public TableMetadata findTableByDef(MetaObject table) {
		// Search each package for a table with this definition
		for (int i = 0; i < objects.length; i++) {
			TableMetadata obj = objects[i].getTableByKey(table);
			if (obj != null) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Fetches a table using full package/dot/table-name (as used typically in SQL)
	 *
	 * @param schemaName
	 *            Name of the schema
	 * @param unquotedName
	 *            Table name (unquoted)
	 *
	 * @return A single table definition, or NULL if not found
	 */
	public TableMetadata findTable(String schemaName, String unquotedName) {
		TableMetadata def = null;
		PackageMetadata schema = getObjectByName(schemaName);
		if (schema != null) {
			def = schema.getTableByName(unquotedName);
		}
		return def;
	}

	/**
	 * The array keeps load order, while the maps index by name and source definition; with
	 * duplicate names, the last package wins in the name map.
	 */
	public void setObjects(ArrayList<PackageMetadata> objects) {
		// Build index maps to enable fast object lookup
		objectsByName = new HashMap<String, PackageMetadata>();
		objectsByDef = new HashMap<MetaPackage, PackageMetadata>();
		this.objects = new PackageMetadata[objects.size()];
		objects.toArray(this.objects);
		for (int i = 0; i < this.objects.length; i++) {
			PackageMetadata obj = this.objects[i];
			objectsByName.put(obj.getName(), obj);
			objectsByDef.put(obj.settings, obj);
		}
	}

	public void setRelations(ArrayList<RelationshipInfo> rels) {
		final int count = rels.size();
		this.relations = new RelationshipInfo[count];
		rels.toArray(this.relations);

		// Index constraints by name
		relationsByName = new HashMap<String, RelationshipInfo>(count + 30);
		for (int i = 0; i < this.relations.length; i++) {
			RelationshipInfo def = this.relations[i];
			relationsByName.put(def.getName(), def);
		}
	}

	/**
	 * Index must be below getRelationCount; relations are set only by setRelations.
	 */
	public RelationshipInfo getRelation(int i) {
		return relations[i];
	}

	public int getRelationCount() {
		return relations.length;
	}

	public RelationshipInfo getRelationByName(String name) {
		return relationsByName.get(name);
	}

	/**
	 * Retrieves the set of all relational constraints (if any) between any 2 tables
	 *
	 * @param srcTable
	 *            Source Table for the relationship(s)
	 * @param dstTable
	 *            Destination (and target) Table for the relationship
	 *
	 * @return An array compiled with all defined constraints between the two tables, or NULL if none
	 *
	 */
	public ArrayList<RelationshipInfo> getRelationsBetween(TableMetadata srcTable, TableMetadata dstTable) {
		ArrayList<RelationshipInfo> matches = null;
		for (int i = 0; i < relations.length; i++) {
			RelationshipInfo def = relations[i];
			// Check for a bidirectional relationship match
			TableMetadata child = def.getParentDefinition();
			TableMetadata parent = def.getChildDefinition();
			if ((child == srcTable && parent == dstTable) || (parent == srcTable && child == dstTable)) {
				if (matches == null) {
					matches = new ArrayList<RelationshipInfo>();
				}
				matches.add(def);
			}
		}
		return matches;
	}

	/**
	 * Retrieves the set of all relational constraints (if any) between a parent and child column
	 *
	 * @param srcTable
	 *            Table used as the source table by the relationship(s)
	 * @param srcCol
	 *            Column of the referencing table
	 * @param dstTable
	 *            Table related using the constraint(s)
	 * @param dstCol
	 *            Column in the dstTable that matches the column in the srcTable
	 *
	 * @return An array compiled with all defined constraints between the two tables, or NULL if none
	 */
	public ArrayList<RelationshipInfo> getRelationsBetweenColumns(TableMetadata srcTable, ColumnMeta srcCol, TableMetadata dstTable,
			ColumnMeta dstCol) {
		ArrayList<RelationshipInfo> matches = null;
		for (int i = 0; i < relations.length; i++) {
			RelationshipInfo def = relations[i];
			// Check for a bidirectional relationship match
			TableMetadata parent = def.getParentDefinition();
			TableMetadata child = def.getChildDefinition();
			if (parent == srcTable && child == dstTable) {
				// Check columns and order for a match
				if (-1 != def.indexOfAttributePair(srcCol, dstCol)) {
					// Match, so add to the list of all matching relationships found
					if (matches == null) {
						matches = new ArrayList<RelationshipInfo>();
					}
					matches.add(def);
				}
			}
			// Else check for swapped table match
			else if (child == srcTable && parent == dstTable) {
				// Check columns and order for a match (with opposite order)
				if (-1 != def.indexOfAttributePair(dstCol, srcCol)) {
					// Match, so add to the list of all matching relationships found
					if (matches == null) {
						matches = new ArrayList<RelationshipInfo>();
					}
					matches.add(def);
				}
			}
		}
		return matches;
	}

	/**
	 * Finds all constraints (if any) in which the specified column is the first child attribute of its table
	 *
	 * @param column
	 *            Column definition to search for
	 *
	 * @return Collection of all constraints that involve the column
	 */
	public List<RelationshipInfo> getReferencingRelations(ColumnMeta column) {
		TableMetadata table = column.getTable();
		List<RelationshipInfo> set = new ArrayList<RelationshipInfo>();
		for (int i = 0; i < relations.length; i++) {
			RelationshipInfo def = relations[i];
			// Compared by identity, so the column must be the same instance held by the
			// relationship.
			if (def.getFirstChildAttribute() == column && def.getChildDefinition() == table) {
				set.add(def);
			}
		}
		return set;
	}

	public String getSessionOptions() {
		return mapDefinition.getSessionOptions();
	}

	public String getConfigOptions() {
		return mapDefinition.getConfigOptions();
	}

	public ConnectionOptions getXmlWriter() {
		return xmlWriter;
	}

	public String getType() {
		return mapDefinition.getType();
	}

}
