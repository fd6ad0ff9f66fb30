/*
 * Built from a table name, its owning PackageMetadata and a MetaObject; setColumns must be called
 * before any column lookup. getColumnIndex reports a column's ordinal rather than its array slot.
 * The flag methods combine the MetaObject's permissions into bit sets.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * Maps one MetaObject of a package to SQL columns, with lookups by name and by field, and key
 * columns ordered by getPosition().
 */
public class TableMetadata extends BaseTableMetadata
{
    static String revision = "$Revision: #1 $";
    
    final MetaObject table;
    final PackageMetadata pkg;
    private ColumnMeta[] columns;
    private HashMap<String, ColumnMeta> columnsByName;
    private HashMap<MetaField, ColumnMeta> columnsByKey;
    private ColumnMeta[] keyColumns;
    
    public TableMetadata(final String name, final PackageMetadata pkg, final MetaObject table) {
        super.name = name;
        this.pkg = pkg;
        this.table = table;
    }
    
    /**
     * Duplicate names or MetaFields leave the last such column in the maps. Each column whose
     * getPosition() is not -1 goes into keyColumns at that position, so positions must be distinct
     * and run from 0 to keyCount - 1. For example, positions -1, 1 and 0 give keyColumns {third
     * column, second column}.
     */
    public void setColumns(final ArrayList<ColumnMeta> cols) {
        int keyCount = 0;
        final int len = cols.size();
        this.columnsByName = new HashMap<String, ColumnMeta>(len + 10);
        this.columnsByKey = new HashMap<MetaField, ColumnMeta>(len + 10);
        this.columns = new ColumnMeta[len];
        cols.toArray(this.columns);
        for (int ix = 0; ix < len; ++ix) {
            final ColumnMeta colMeta = this.columns[ix];
            if (colMeta.getPosition() != -1) {
                ++keyCount;
            }
            this.columnsByName.put(colMeta.getName(), colMeta);
            this.columnsByKey.put(colMeta.getColumnDef(), colMeta);
        }
        this.keyColumns = new ColumnMeta[keyCount];
        for (int ix = 0; ix < len; ++ix) {
            final ColumnMeta colMeta = this.columns[ix];
            final int pos = colMeta.getPosition();
            if (pos != -1) {
                this.keyColumns[pos] = colMeta;
                // With a single key column nothing is left to place, so the scan stops early.
                if (this.keyColumns.length == 1) {
                    break;
                }
            }
        }
    }
    
    public SchemaMetadata getDatabase() {
        return this.pkg.owner;
    }
    
    public PackageMetadata getPackage() {
        return this.pkg;
    }
    
    public int getColumnCount() {
        return this.columns.length;
    }
    
    public ColumnMeta getColumn(final int index) {
        return this.columns[index];
    }
    
    public ColumnMeta getColumnByKey(final MetaField key) {
        return this.columnsByKey.get(key);
    }
    
    public ColumnMeta getColumnByName(final String colName) {
        return this.columnsByName.get(colName);
    }
    
    @Override
    public int getColumnIndex(final String colName) throws SqlException {
        final ColumnMeta colMeta = this.getColumnByName(colName);
        if (colMeta == null) {
            // An unknown name raises error 421, the same code AbstractTable uses.
            throw ErrorFactory.forCode(421, colName);
        }
        return colMeta.getOrdinal();
    }
    
    public ColumnMeta[] getKeyColumns() {
        return this.keyColumns;
    }
    
    /**
     * Bit 1 is set when the table can be queried. For an updateable field, bit 8 is added when the
     * table can update and bit 4 when it can insert, so a non-updateable field only ever gets 1 or
     * 0. A queryable, insertable but not updatable table gives 5 for an updateable field.
     */
    public int getColumnFlags(final int index) {
        final MetaField fld = this.columns[index].getColumnDef();
        int value = 0;
        if (this.table.canQuery()) {
            value = 1;
        }
        if (fld.isUpdateable()) {
            if (this.table.canUpdate()) {
                value |= 0x8;
            }
            if (this.table.canInsert()) {
                value |= 0x4;
            }
        }
        return value;
    }
    
    /**
     * Table-level bits, the same as for columns plus 2 for delete; a table with all four
     * permissions gives 15.
     */
    public int getFlags() {
        int value = 0;
        if (this.table.canQuery()) {
            value = 1;
        }
        if (this.table.canDelete()) {
            value |= 0x2;
        }
        if (this.table.canUpdate()) {
            value |= 0x8;
        }
        if (this.table.canInsert()) {
            value |= 0x4;
        }
        return value;
    }
    
    public MetaObject getTable() {
        return this.table;
    }
    
    public MetaObject getMetaObject() {
        return this.table;
    }
    
    @Override
    public String getTableName() {
        return this.table.getName();
    }
    
    @Override
    public NativeMetadata getOptions() {
        return this.pkg.owner.getModel();
    }
    
    /**
     * Two tables match when their names, MetaObject names and column counts agree and each column
     * pair at the same index passes isSameColumn, so column order matters.
     */
    public boolean matches(final TableMetadata other) {
        if (!this.name.equals(other.name) || !this.table.name.equals(other.table.name) || this.columns.length != other.columns.length) {
            return false;
        }
        for (int ix = 0; ix < this.columns.length; ++ix) {
            if (!this.columns[ix].isSameColumn(other.columns[ix])) {
                return false;
            }
        }
        return true;
    }
}
