/*
 * Models a table whose columns load lazily from a SchemaSource and form a tree, with a cached
 * pre-order flat list used for XML output and for pushing selection, naming and level flags to
 * every column. readColumnsFromXml and writeXml handle the Table element inside the schema XML
 * that Schema reads and writes. computeRowSize derives a size from column bucket positions, taken
 * either from this table's own _id column or, for a non-native table, from the native table of the
 * same name in the owning schema. Mapped column names are made unique within the table whenever
 * columns load or are added.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.metadata.NameMapper;
import dratalix.mongodbcloud.adapter.metadata.XmlWriterBase;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbcloud.sql.SqlKeywords;

public class Table extends SchemaNode {
	static String revision = "$Revision: #15 $";
	private SchemaSource source;
	public Schema schema;
	/**
	 * Top-level columns; null until getColumns, readColumnsFromXml or addColumn creates the list.
	 */
	ArrayList<Column> columns;
	/**
	 * Cache of the column tree in pre-order; null until getFlatColumns builds it, and addColumn
	 * extends it once built.
	 */
	ArrayList<Column> flatColumns;
	/**
	 * Null until computeRowSize stores a result; the -1 returns for a missing _id column, namesake
	 * table or array column leave it null, so those cases are tried again.
	 */
	protected Integer cachedRowSize = null;
	protected String label = "";
	boolean nativeTable;

	public Table(String nativeName, Schema schema, SchemaSource source, boolean isCaseSensitive) {
		super(nativeName, isCaseSensitive);
		this.source = source;
		this.schema = schema;
		// New tables start as native; XML reading and mapping change the flag afterwards.
		this.nativeTable = true;
	}

	public String getLabel() {
		return label;
	}

	public String getSchemaName() {
		return schema.getNativeName();
	}
	
	public String getSchemaMappedName() {
		return schema.getLookupKey();
	}
	
	public void setNativeTable(boolean isNativeTable) {
		this.nativeTable = isNativeTable;
	}
	
	public boolean isNativeTable() {
		return nativeTable;
	}
	
	@Override
	public void copyFields(SchemaNode source) {
		super.copyFields(source);
	}
	
	public ArrayList<Column> getColumns() throws AdapterException {
		// Loads only once: with no source the list is empty; otherwise the source's columns get
		// unique mapped names. Later calls return the same list.
		if (null == columns) {
			if (source == null) {
				columns = new ArrayList<Column>();
				return columns;
			}
			columns = source.listColumns(this);
			assignUniqueColumnNames(columns);
		}
		return columns;
	}
	
	public ArrayList<Column> getFlatColumns() throws AdapterException {
		if (this.flatColumns != null) {
			return flatColumns;
		}
		if (null == columns) {
			getColumns(); // load from DAP
		}
		// Pre-order: a leaf is added as is, and a column with children is added before its
		// descendants. Example: a, b{c, d{e}} gives a, b, c, d, e.
		this.flatColumns = new ArrayList<Column>();
		for (Column column : columns) {
			if (column.getChildren().isEmpty()) {
				this.flatColumns.add(column);
			} else {
				flattenColumn(column);
			}
		}
		return flatColumns;
	}
	
	public void setFlatColumns(ArrayList<Column>cols) {
		this.flatColumns = cols;
	}
	
	public void setColumns(ArrayList<Column>cols) {
		this.columns = cols;
	}
	
	
	private final void flattenColumn(Column column) {
		flatColumns.add(column);
		List<Column> children = column.getChildren();
		for (Column childColumn:children) {
			if (childColumn.getChildren().isEmpty()) {
				flatColumns.add(childColumn);
			} else {
				flattenColumn(childColumn);
			}	
		}
	}

	public Column getColumnByNativeName(String name) throws AdapterException {
		return findColumn(name, true);
	}
	
	/**
	 * Find a columns with a specified name.
	 * 
	 * @param name the name
	 * @param inNativeName if true, use native name (default)
	 * @return the column, or null if not found
	 */
	public Column findColumn(String name, boolean inNativeName) throws AdapterException {
		// Searches top-level columns and descends into a column's children only when its
		// startsWith check matches the name; the first match in list order wins.
		getColumns();
		for (Column column:columns) {
			if (inNativeName) {
				if (name.equals(column.getNativeName())) { 
					return column;
				}
				if (column.hasChildren() && column.startsWithNativeName(name)) {
					Column found = column.findChildBy(name, inNativeName);
					if (null != found) {
						return found;
					}
				}
			} else {
				if (name.equals(column.getLookupKey())) { 
					return column;
				}
				if (column.hasChildren() && column.startsWithMappedName(name)) {
					Column found = column.findChildBy(name, inNativeName);
					if (null != found) {
						return found;
					}
				}
			}
		}
		return null;
	}
	
    public void addColumn(Column column) throws AdapterException {
        if (this.columns == null) {
            this.columns = new ArrayList<>();
            this.columns.add(column);
        } else {
            this.columns.add(column);
        }
        if (this.flatColumns != null) {
            // The column is appended to an already built flat list with its descendants, in the
            // same pre-order as getFlatColumns.
            flattenColumn(column);
        }
        // The whole-list rename runs on every add, so the new column may receive a new mapped
        // name.
        assignUniqueColumnNames(this.columns);
    }
	
	public void writeExtraElements(XmlWriterBase xmlSaver) throws XMLStreamException {
		
	}
	
	public void writeXml(XmlWriterBase xmlSaver) throws javax.xml.stream.XMLStreamException, AdapterException {
		xmlSaver.startElement("Table");
		// readColumnsFromXml reads this attribute back to restore nativeTable.
		xmlSaver.addAttribute("type", nativeTable ? "NATIVE" : "USER_DEFINED");
		if (null != super.lookupKey) {
			xmlSaver.addAttribute("mappedName", super.lookupKey);
		}
		xmlSaver.addAttribute("nativeName", super.nativeName);
		xmlSaver.addBooleanAttribute("visible", visible);
		writeExtraElements(xmlSaver);
		// Columns are written from the flat list, so child columns appear as sibling Column
		// elements, and readColumnsFromXml adds each one straight to the top-level list.
		if (this.flatColumns == null) getFlatColumns();
		for (Column column : flatColumns) {
			column.writeXml(xmlSaver);
		}
		xmlSaver.endIndentedElement();
	}
	
	public void readExtraAttributes(XMLStreamReader reader) throws XMLStreamException {
	}

    public void readColumnsFromXml(XMLStreamReader reader, DatabaseAdapter adapter)
            throws XMLStreamException, AdapterException {
        if (null == this.columns) {
            this.columns = new ArrayList<>();
        }
        this.visible = readBooleanAttribute(reader, null, "visible", true);
        // A type of NATIVE marks the table native; any other value marks it not native.
        this.nativeTable = 0 == StringInterner.intern(reader.getAttributeValue(null, "type")).compareTo("NATIVE");
        readExtraAttributes(reader);
        int event = reader.next();
        // Stops at the first END_ELEMENT, the Table's own end tag, without reading past it; this
        // requires Column.readXml to consume each Column element in full.
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                requireElement(reader, "Column");
                String name = reader.getAttributeValue(null, "mappedName");
                Column column = adapter.loadSchemaTool(
                        StringInterner.intern(reader.getAttributeValue(null, "nativeName")),
                        StringInterner.intern(reader.getAttributeValue(null, "simpleName")), this.upperCaseKey);
                column.setLookupKey(name);
                column.readXml(reader);
                this.columns.add(column);
            }
            event = reader.next();
        }
    }

    /**
     * Returns the cached value when present. A table without columns has size 0. A native table
     * sums its _id buckets. A non-native table either sums the buckets of a native namesake's
     * array column or takes that namesake's size. -1 means the size cannot be computed.
     */
    public int computeRowSize() throws AdapterException {
        if (this.cachedRowSize != null) {
            return this.cachedRowSize;
        }
        if (getColumns().isEmpty()) {
            this.cachedRowSize = 0;
            return this.cachedRowSize;
        }
        if (isNativeTable()) {
            int rowSize = 0;
            // Native case: the size is the sum of each non-null bucket's position in the _id
            // column, so positions 10, null and 32 give 42. Without an _id column the result is
            // -1.
            Column idCol = getColumnByNativeName("_id");
            if (idCol == null) {
                return -1;
            }
            int bc = idCol.getBucketCount();
            for (int j = 0; j < bc; j++) {
                if (null == idCol.buckets[j])
                    continue;
                rowSize += idCol.buckets[j].position;
            }
            this.cachedRowSize = rowSize;
            return this.cachedRowSize;
        }
        List<Column> cols = getColumns();
        boolean hasDenormalizedObject = false;
        String nativeArrayName = null;
        for (Column col : cols) {
            // The first top-level column with no fkTable that is flagged normalizedArray selects
            // the array-based case.
            if ((col.fkTable == null) && (col.normalizedArray)) {
                hasDenormalizedObject = true;
                nativeArrayName = col.getNativeName();
                break;
            }
        }
        if (hasDenormalizedObject) {
            // Finds the native table with the same native name in the owning schema, then sums
            // bucket positions over all children of its array column.
            List<Table> tables = this.schema.getTables();
            Table parent = null;
            for (Table t : tables) {
                if ((!t.isNativeTable()) || (!t.getNativeName().equals(getNativeName()))) {
                    continue;
                }
                parent = t;
                break;
            }
            if (parent == null) {
                return -1;
            }
            Column colTemp = parent.getColumnByNativeName(nativeArrayName);
            // If that native table lacks the array column, the size is not computable.
            if (colTemp == null) {
                return -1;
            }
            List<Column> children = colTemp.getChildren();
            int rowSize = 0;
            for (Column col : children) {
                int bc = col.getBucketCount();
                for (int j = 0; j < bc; j++) {
                    if (null == col.buckets[j])
                        continue;
                    rowSize += col.buckets[j].position;
                }
            }
            this.cachedRowSize = rowSize;
            return this.cachedRowSize;
        }
        // Otherwise the size is the native namesake's own computeRowSize, which is stored here
        // even when it is -1; with no namesake the result is -1.
        List<Table> tables = this.schema.getTables();
        for (Table t : tables) {
            if ((!t.isNativeTable()) || (!t.getNativeName().equals(getNativeName()))) {
                continue;
            }
            this.cachedRowSize = t.computeRowSize();
            return this.cachedRowSize;
        }
        return -1;
    }

	/**
	 * Adds nothing to tables in this class; Schema calls it to gather derived tables into the list
	 * passed in.
	 */
	public void collectFilteredTables(DataAdapter dap, Schema schema, int level, ArrayList<Table> tables) {
		
	}

	/*
	 * Update the visible flag of all columns to match the SIMPLE option.
	 */
	public void updateColumnFlags() {
		ArrayList<Column> columns = getFlatColumns();
		for (Column column : columns) {
			if (column.isSimple()) {
				boolean isActive = true;
				Column aColumn = column.getParent();
				// A simple column stays unchanged if any ancestor is both hidden and not simple;
				// otherwise it is made visible at level 2.
				while (null != aColumn) {
					if ( ! aColumn.isVisible() && ! aColumn.isSimple()) {
						isActive = false;
						break;
					}
					aColumn = aColumn.getParent();
				}
				if (isActive) {
					column.setVisible(true);
					column.setKind(2);
				}
			}
		}
	}
	
	public void setSelectedRecursive(boolean sel) {
		// Columns are touched only if already loaded, so no load from the source is triggered.
		setVisible(sel);
		if (null == columns) return;
		ArrayList<Column> flatColumns = getFlatColumns();
		if (null == flatColumns) return;
		for (Column column : flatColumns) {
			column.setVisible(sel);
		}
	}
	
	public void setCheckedRecursive(boolean check) {
		setUseNativeName(check);
		if (null == columns) return;
		ArrayList<Column> flatColumns = getFlatColumns();
		if (null == flatColumns) return;
		for (Column column : flatColumns) {
			column.setUseNativeName(check);
		}
	}
	
	public void setLevelRecursive(int kind) {
		setKind(kind);
		if (null == columns) return;
		ArrayList<Column> flatColumns = getFlatColumns();
		if (null == flatColumns) return;
		for (Column column : flatColumns) {
			column.setKind(kind);
		}
	}
	
	public void collectTables(DataAdapter dap, Schema schema, ArrayList<Table> tables) {
		
	}

	/**
	 * Find a columns with a specified resolv name by owner.
	 * 
	 * @param name the name
	 * @param owner the owner
	 * @return the column, or null if not found
	 */
	public Column findColumnByOwner(String name, Table owner) throws AdapterException {
		getColumns();
		for (Column column:columns) {
			// Compares each top-level column's name as resolved for owner; children are not
			// searched.
			String nname = column.resolveName(owner);
			if (nname.equals(name)) {
				return column;
			}
		}
		return null;
	}

	public String makeUniqueColumnName(String name) throws AdapterException {
 		// Checks mapped names: a free name is returned unchanged; otherwise __ plus a counter
 		// starting at 1 is appended until free, so with price and price__1 taken the result is
 		// price__2.
 		if (null == findColumn(name, false)) {
 			return name;
 		}
 		name += "__";
 		for (int i = 1; ; i++) {
			if (null == findColumn(name + i, false)) {
				return name + i;
			}
		}
	}
	
		// Makes the mapped names of the columns unique within this table.
		public void assignUniqueColumnNames(ArrayList<Column> tables) {
			// Same two passes as Schema.assignUniqueNames, over mapped column names: a reserved
			// mapped name gets the default-schema suffix appended, names equal to native names are
			// claimed first, and other clashing names are replaced through NameMapper.uniqueName
			// and flagged modified.
			HashSet<String> mappedNames = new HashSet<String>();
			for (Column table : tables) {
				String postFix = SchemaCatalog.getDefaultSchema();
				String qualifierTemp =  postFix;
				if(qualifierTemp != ""){
					if (SqlKeywords.isReserved(table.getLookupKey())) {
						table.setLookupKey(table.getLookupKey().concat(qualifierTemp));
					}
				}
				if (table.getLookupKey().equals(table.getNativeName())) {
					mappedNames.add(table.getLookupKey());
				}
			}
			for (Column table : tables) {
				if (!table.getLookupKey().equals(table.getNativeName())) {
					if (mappedNames.contains(table.getLookupKey())) {
						if (table.getLookupKey().equals(table.getNativeName())) {
							continue;
						}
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
