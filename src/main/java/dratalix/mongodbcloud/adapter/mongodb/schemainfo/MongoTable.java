package dratalix.mongodbcloud.adapter.mongodb.schemainfo;

import java.util.ArrayList;
import java.util.HashSet;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaSource;
import dratalix.mongodbcloud.adapter.schematool.Table;

/**
 * A collection, or a table derived from the arrays and sub-documents of a collection. A collection
 * table hands its sampled nested columns to MongoColumn, which builds the derived child tables.
 */
public class MongoTable extends Table {
	static String revision = "$Revision: #1 $";

	private boolean mapped = true; // maps a collection directly
	/**
	 * A table is not a key table until setKeyTable sets it.
	 */
	private boolean keyTable;
	private String sourcePath;
	private int tableKind; // 0 collection, 1 sub-document table, 2 array table

	public MongoTable(String nativeName, Schema schema, SchemaSource source, boolean upperCaseKey) {
		super(nativeName, schema, source, upperCaseKey);
	}

	public boolean isMapped() {
		return mapped;
	}

	public void setMapped(boolean mapped) {
		this.mapped = mapped;
	}

	public void setKeyTable(boolean keyTable) {
		this.keyTable = keyTable;
	}

	public boolean isKeyTable() {
		return keyTable;
	}

	public void setSourcePath(String path) {
		sourcePath = path;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setTableKind(int kind) {
		tableKind = kind;
	}

	public int getTableKind() {
		return tableKind;
	}

	/**
	 * A collection table adds the tables derived from each of its nested columns, down to level
	 * (-1 for no limit). Derived tables add nothing themselves.
	 */
	@Override
	public void collectFilteredTables(DataAdapter dap, Schema schema, int level, ArrayList<Table> tables) {
		// An unmapped table or a derived table returns without adding anything.
		if (!mapped || !isNativeTable())
			return;
		// One set is shared by every column of this call.
		HashSet<String> selectList = new HashSet<String>();
		// The loop iterates a copy, so columns added or removed while collecting cannot break the
		// iteration.
		for (Column column : new ArrayList<Column>(getColumns()))
			column.collectColumns(dap, schema, this, level, tables, selectList);
	}
}
