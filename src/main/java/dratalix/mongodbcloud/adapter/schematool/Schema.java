/*
 * Holds one schema's tables, loaded lazily from a SchemaSource on the first getTables and dropped
 * again by initialize or a failed checkAccess. Tables can also come from XML through
 * readTablesFromXml and go back out through writeXml, with each Table handling its own columns.
 * applyMapping, applyToTables and resolveTables adjust visibility, level and derived tables across
 * the list, and copyWithProgress builds a deep copy of the schema, its tables and their column
 * trees through the DatabaseAdapter factory methods. Selection, naming and level flags set on the
 * schema are pushed to each loaded table and from there to its flat column list.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JProgressBar;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.metadata.NameMapper;
import dratalix.mongodbcloud.adapter.metadata.XmlWriterBase;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbcloud.sql.SqlKeywords;

public class Schema extends SchemaNode {
	static String revision = "$Revision: #9 $";

	/**
	 * Supplies the table list; when null, loading yields an empty list instead of querying
	 * anything.
	 */
	SchemaSource source;
	/**
	 * Null means not loaded yet; getTables, addTable and readTablesFromXml create the list on
	 * demand.
	 */
	ArrayList<Table> tables;

	public Schema(String nativeName, SchemaSource source, boolean isCaseSensitive) {
		super(nativeName, isCaseSensitive);
		this.source = source;
	}   
	
	/**
	 * Replaces any current list with the source's tables and then renames clashing mapped names;
	 * if the source throws, the field is not assigned and the previous list stays.
	 */
	public void loadTables() throws AdapterException {
		if (source == null) {
			tables= new ArrayList<Table>();
			return;
		}
		tables = source.listTables(this);
		assignUniqueNames(tables);
	}

	/**
	 * Set by checkAccess to true with level 2 after a successful load, or to false with level 0
	 * after a failure; initialize resets both.
	 */
	boolean authorized;
	int accessLevel;
	/**
	 * Guards loadTables(dap, level) so that applyMapping runs at most once between calls to
	 * initialize.
	 */
	private boolean mapped;

	/**
	 * Loads the tables once and then adds the tables derived from their columns down to the given
	 * nesting level (-1 means no limit). Later calls leave the schema as it is.
	 */
	public void loadTables(DataAdapter dap, int level) throws AdapterException {
		// The list is loaded first so applyMapping works on a populated schema; this load also
		// happens on later calls that skip the mapping.
		getTables();
		if (mapped) return;
		mapped = true;
		applyMapping(dap, level);
	}

	/** True once the table list has been loaded from the source. */
	public boolean isCached() {
		return null != tables;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAccessLevel(int level) {
		accessLevel = level;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	/**
	 * Tries to load the tables through the source: on success the schema is authorized with full
	 * access (2); a failure leaves it unauthorized with no access and no table list.
	 */
	public boolean checkAccess(DataAdapter dap) {
		try {
			// loadTables always queries the source again, so each check also refreshes the table
			// list.
			loadTables();
			authorized = true;
			accessLevel = 2;
		} catch (AdapterException e) {
			// Clearing the list makes the next getTables try the source again.
			tables = null;
			authorized = false;
			accessLevel = 0;
		}
		return authorized;
	}

	/** Forgets the loaded tables and the access state, so the next use loads afresh. */
	public void initialize() {
		tables = null;
		mapped = false;
		authorized = false;
		accessLevel = 0;
	}
	
	/**
	 * Add a new table to this schema.
	 * 
	 * @param t a table
	 */
	public void addTable(Table t) {
		if (null == tables) {
			tables = new ArrayList<Table>();
		}
		tables.add(t);
		// The rename runs over the whole list on every add, so an added table whose mapped name
		// clashes with one already present may get a new mapped name here.
		assignUniqueNames(tables);
	}

	/**
	 * Remove a table from this schema.
	 * 
	 * @param t a table
	 */
	public void removeTable(Table t) {
		// Nothing is renamed on removal; the remaining mapped names stay as they are.
		if (null == tables) return;
		tables.remove(t);
	}

	public void setSelected(boolean sel) {
		// Visibility cascades to each loaded table and its flat columns; with no list loaded, only
		// the schema's own flag changes and nothing is fetched.
		setVisible(sel);
		if (null == tables) return;
		for (Table table : tables) {
			table.setSelectedRecursive(sel);
		}
	 }
	
	public void setChecked(boolean check) {
		// Same cascade as setSelected, but for the use-native-name flag.
		setUseNativeName(check);
		if (null == tables) return;
		for (Table table : tables) {
			table.setCheckedRecursive(check);
		}	
	}
	
	public void setLevel(int kind) {
		setKind(kind);
		if (null == tables) return;
		for (Table table : tables) {
			table.setLevelRecursive(kind);
		}	
	}
	
	/**
	 * The first call loads from the source; later calls return the same list object, which callers
	 * such as applyMapping iterate and extend.
	 */
	public ArrayList<Table> getTables() throws AdapterException {
		if (null == tables) {
			loadTables();
		}
		return tables;
	}
	
	/**
	 * Find a table with a specified name.
	 * 
	 * @param name the name
	 * @param inNativeName if true, use native name (default)
	 * @return the table, or null if not found
	 */
	public Table findTable(String name, boolean inNativeName)  throws AdapterException {
		getTables();
		for (Table table : tables) {
			// Native names are compared by default, mapped names otherwise; tables lacking the
			// chosen name are skipped.
			String tname = inNativeName ? table.getNativeName() : table.getLookupKey();
			if (null == tname) continue;
			if (tname.equals(name)) return table; 
		}
		return null;
	}
	
	public Table findVisibleTable(String tname) throws AdapterException {
		getTables();
		for (Table table : tables) {
			// Only native tables are candidates, so a derived table that shares the native name is
			// never returned.
			if (!table.isNativeTable()) continue;
			if (tname.equals(table.getNativeName())) { 
				return table;
			}
		}
		return null;
	}
	
	public void readTablesFromXml(XMLStreamReader reader, DatabaseAdapter dap) throws javax.xml.stream.XMLStreamException, AdapterException {
	// Tables read here are appended to any already present and do not pass through
	// assignUniqueNames, so mapped names from the file are kept verbatim.
	if (null == tables) {
		tables = new ArrayList<Table>();
	}
	visible = readBooleanAttribute(reader, null, "visible", true);
	
	// The loop ends at the first END_ELEMENT, which must be the schema element's own end tag; this
	// holds only while readColumnsFromXml consumes each Table element up to its end tag.
	for (int event = reader.next();  event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
		switch (event) {
		case XMLStreamConstants.START_ELEMENT:
			requireElement(reader, "Table");
			String mappedName = reader.getAttributeValue(null, "mappedName");
			String nativeName = StringInterner.intern(reader.getAttributeValue(null, "nativeName"));
			Table table = dap.createSchemaContext(nativeName, this, null, upperCaseKey);
			// The first table read with a given native name is marked native and later ones with
			// that name are not; readColumnsFromXml then sets the flag again from the type
			// attribute.
			table.setNativeTable(!hasNativeName(nativeName));
			table.setLookupKey(mappedName);
			table.readColumnsFromXml(reader, dap);
			tables.add(table);
		}
	}
}

	/**
	 * Linear scan of the tables read so far; tables with a null native name are skipped.
	 */
	private final boolean hasNativeName(String nativeName) {
		for (Table table:tables) {
			String originalName = null;
			if (null != (originalName = table.getNativeName()) && 0 == originalName.compareTo(nativeName)) {
				return true;
			}
		}
		return false;
	}

	public void writeXml(XmlWriterBase xmlSaver) throws javax.xml.stream.XMLStreamException, AdapterException {
		xmlSaver.startElement("MappedSchema");
		xmlSaver.addAttribute("name", getNativeName());
		xmlSaver.addBooleanAttribute("visible", visible);
		writeExtraAttributes(xmlSaver);
		// getTables may load from the source here if no list was loaded or read yet.
		if (null != getTables()) {
			for (Table table : tables) {
				table.writeXml(xmlSaver);
			}
		}
		xmlSaver.endIndentedElement();
	}

	public void writeExtraAttributes(XmlWriterBase xmlSaver) throws XMLStreamException {

	}
	
	@Override
	public void copyFields(SchemaNode source) {
		super.copyFields(source);
	}

	/**
	 * When the schema is visible, each table contributes derived tables, down to level (-1 for no
	 * limit), into a separate list that is appended afterwards, so the loop over tables never sees
	 * its own additions. A hidden schema instead hides every table and its columns. Either way,
	 * the list ends sorted in Table's natural order.
	 */
	public void applyMapping(DataAdapter dap, int level) {
		setUseNativeName(false);
		ArrayList<Table> tables = getTables();
		if (null != tables) {
			if (isVisible()) {
				ArrayList<Table> flatTables = new ArrayList<Table>();
				for (Table table : tables) {
					table.collectFilteredTables(dap, this, level, flatTables);
				}
				for (Table table : flatTables) {
					// Each derived table is set to level 2 before addTable renames it against the
					// whole list.
					table.setLevelRecursive(2);
					addTable(table);
				}
			} else {
				for (Table table : tables) {
					table.setUseNativeName(false);
					table.setSelectedRecursive(false);
				}
			}
		}
		if (tables != null && !tables.isEmpty()) {
			// Sorting the same list object that the schema holds reorders the schema's tables,
			// including the ones just appended.
			Collections.sort(tables);
		}
	}
	
   	/**
   	 * Makes a new schema on the same source with copied fields, then one copy per table in list
   	 * order. Progress is progressCount / totalCount * 100, truncated to an int, so 3 of 12 gives
   	 * 25. The increment applies to this method's own Integer reference, so the caller's counter
   	 * does not move.
   	 */
   	public Schema copyWithProgress(DatabaseAdapter dap, JProgressBar pbBusy, Integer progressCount, Integer totalCount) {
   		Schema schema = new Schema(getNativeName(), source, upperCaseKey);
  		schema.copyFields(this);
   		schema.setUseNativeName(true);
   		ArrayList<Table> tbls = getTables();
   		for (Table tbl : tbls) {
   			Table table = null;
   			if (pbBusy != null) {
   				double progress_percent = ((double) progressCount++ / (double) totalCount) * ((double) 100.0);
   				pbBusy.setValue((int) progress_percent);
   				pbBusy.setStringPainted(true);
   				pbBusy.setString("Processing Schema: " + this.getName() + "            "
   						+ String.valueOf((int) progress_percent) + "% Complete");
   			}
   			table = copyTable( dap, source, upperCaseKey,  tbl,  schema);
   			schema.addTable(table);
   		}
   		return schema;
   	}
   	
   	/**
   	 * Copies a table and its column tree through the adapter's factories and marks each copy to
   	 * use native names; nested children go through copyColumns, while addColumn renames clashing
   	 * mapped names as each top-level column arrives.
   	 */
   	private final Table copyTable(DatabaseAdapter dap, SchemaSource source, boolean upperCaseKey, Table tbl, Schema schema) {
   		Table table = dap.createSchemaContext(tbl.getNativeName(), schema, source, upperCaseKey);
 		table.copyFields(tbl);
 		table.setUseNativeName(true);
 		ArrayList<Column> columns = tbl.getColumns();
 		for (Column column : columns) {
 			Column col = null;
 			col = dap.loadSchemaTool(column.getNativeName(), column.getSimpleNameLabel(), upperCaseKey);
 			col.copyFrom(column, true);
 			col.setUseNativeName(true);
 			table.addColumn(col);
 			List<Column> cs = column.getChildren();
 			if (cs.isEmpty()) continue;
 			copyColumns(dap, col, cs);
 		}
 		return table;
   	}
   	
   	/**
   	 * Depth-first: each copy is linked both ways, added to its parent's children and given that
   	 * parent as its own, before its own children are copied.
   	 */
   	private final void copyColumns(DatabaseAdapter dap, Column parentColumn, List<Column> tbl_cols) throws AdapterException {
   		for (Column column : tbl_cols) {
   			Column col = dap.loadSchemaTool(column.getNativeName(), column.getSimpleNameLabel(), upperCaseKey);
 			col.copyFrom(column, true);
 			col.setUseNativeName(true);
 			parentColumn.addChild(col);
 			col.attachParent(parentColumn);
 			List<Column> cs = column.getChildren();
 			if (cs.isEmpty()) continue;
 			copyColumns(dap, col, cs);
 		}
   	}
	
	/**
	 * Only native tables feed derived ones. Simple tables are selected to match the schema's
	 * visibility, set to level 2 and expanded with no depth limit; the others go through
	 * collectTables. The results are gathered separately and appended afterwards at level 2.
	 */
	public void applyToTables(DataAdapter dap) {
		ArrayList<Table> tables = getTables();
		ArrayList<Table> flatTables = new ArrayList<Table>();
		if (null != tables) {
			for (Table table : tables) {
				if (!table.isNativeTable()) continue;
				if (table.isSimple()) {
					table.setSelectedRecursive(isVisible());
					table.setLevelRecursive(2);
					table.collectFilteredTables(dap, this, -1, flatTables);
				} else {
					table.collectTables(dap, this, flatTables);
				}
			}
			for (Table table : flatTables) {
				table.setLevelRecursive(2);
				addTable(table);
			}
		}
	}
	
	/**
	 * Simple tables are fully selected at level 2; for the others, updateColumnFlags decides
	 * column by column.
	 */
	public void resolveTables() {
		ArrayList<Table> tables = getTables();
		for (Table table : tables) {
			if (table.isSimple()) {
				table.setSelectedRecursive(true);
				table.setLevelRecursive(2);
			} else {
				table.updateColumnFlags();
			}
		}
	}
	
	// Makes the mapped names of the tables unique within this schema.
	private final void assignUniqueNames(ArrayList<Table> tables) {
		// First pass: collect the mapped names that equal their native names; those tables keep
		// their names, and the rest must avoid them.
		HashSet<String> mappedNames = new HashSet<String>();
		for (Table table : tables) {
			String postFix = SchemaCatalog.getDefaultSchema();
			String qualifierTemp =  postFix;
			if(qualifierTemp != ""){
				// A reserved SQL word in the native name gets the default-schema suffix appended
				// to its mapped name once; every addTable runs this again, so a mapped name that
				// already ends with the suffix is left.
				if (SqlKeywords.isReserved(table.getNativeName()) && !table.getLookupKey().endsWith(qualifierTemp)) {
					table.setLookupKey(table.getLookupKey().concat(qualifierTemp));
				}
			}
			if (table.getLookupKey().equals(table.getNativeName())) {
				mappedNames.add(table.getLookupKey());
			}
		}
		// Second pass: a remaining mapped name that clashes with a collected one gets a new name
		// from NameMapper.uniqueName and the table is flagged modified; otherwise the name is
		// claimed so that later tables avoid it. Example: tables with native names orders and
		// ORDERS are both mapped to orders; the first is kept in the first pass and the second is
		// renamed here.
		for (Table table : tables) {
			if (!table.getLookupKey().equals(table.getNativeName())) {
				if (mappedNames.contains(table.getLookupKey())) {
					String mapped = NameMapper.uniqueName(table.getLookupKey(), mappedNames);
					table.setLookupKey(mapped);
					table.modified = true;
					mappedNames.add(mapped);
				} else {
					mappedNames.add(table.lookupKey);
				}
			}
		}
	}
}
