package dratalix.mongodbcloud.adapter.metadata;

/**
 * Column of a TableMetadata, pairing the name it is exposed under with the MetaField it was built from
 * and its position among the table's kept columns.
 */
public class ColumnMeta extends MetadataElement {

	static String revision = "$Revision: #2 $";
	private final TableMetadata table; // containing table
	private final MetaField columnDef; // column definition
	/**
	 * Counts only fields that were not skipped when the table was built, so it can differ from the
	 * field's index in its MetaObject.
	 */
	private final int ordinal; // position in the table

	ColumnMeta(String name, TableMetadata table, MetaField columnDef, int ordinal) {
		super.name = name;
		this.table = table;
		this.columnDef = columnDef;
		this.ordinal = ordinal;
	}

	public int getDataType() {
		return columnDef.getHsqlTypeCode();
	}

	public boolean hasSize() {
		return (columnDef.getPrimaryKeyOrdinal() != -1);
	}

	public MetaField getColumnDef() {
		return columnDef;
	}

	public MetaField getField() {
		return columnDef;
	}

	public TableMetadata getTable() {
		return table;
	}

	public boolean isNullable() {
		return columnDef.isNullable();
	}

	public int getScale() {
		return columnDef.getScale();
	}

	public int getPrecision() {
		return columnDef.getPrecision();
	}

	public int getWidth() {
		return columnDef.getLength();
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getColumnName() {
		return columnDef.getName();
	}

	public String getTypeName() {
		return columnDef.getNativeTypeName();
	}

	public int getJdbcType() {
		return columnDef.getJdbcType();
	}

	public boolean isPrimaryKey() {
		return columnDef.getPrimaryKeyOrdinal() != -1;
	}

	public boolean isAutoIncrement() {
		return columnDef.isExternalId();
	}

	public boolean isReadOnly() {
		return columnDef.isGenerated();
	}

	public String getComment() {
		return columnDef.getLabel();
	}

	public int getPosition() {
		return columnDef.getPrimaryKeyOrdinal();
	}

	public String getDefaultValue() {
		return columnDef.getDefaultValue();
	}

	/**
	 * Tests if this column matches filter option
	 * 
	 * @param flag
	 *            filter flag
	 * @return true if this column should be accepted by this filter
	 */
	public boolean isAccepted(int flag) {
		return columnDef.hasFilterFlag(flag);
	}

	/**
	 * Tests if this column was marked with the specified filter flag
	 * 
	 * @param flag
	 *            Column filter constant
	 * @return true if the column has the flag set
	 */
	public boolean hasFlag(int flag) {
		return columnDef.isFilterableBy(flag);
	}

	/**
	 * True only when both the exposed name and the underlying field definition match; a column
	 * renamed over the same field is not the same column.
	 */
	public boolean isSameColumn(ColumnMeta def) {
		if (super.name.equals(def.name) && columnDef.isSameAs(def.columnDef)) {
			return true;
		}
		return false;
	}
}
