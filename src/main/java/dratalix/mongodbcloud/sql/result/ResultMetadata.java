/*
 * Describes the columns of a result or the parameters of a statement as parallel arrays that share
 * an index: entry i of columnTypes, names, labels, modes and properties all belong to the same
 * column. The constructor sizes every array to the column count and leaves types, names and labels
 * null and modes 0, for callers to fill in by index. Each column gets a default ColumnProperties
 * that callers may replace.
 */
package dratalix.mongodbcloud.sql.result;

import java.io.Serializable;

import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * The columns of a result, or the parameters of a statement: their types, names and labels, the
 * parameter modes, and where each result column comes from.
 */
public class ResultMetadata implements Serializable {
    static String revision = "$Revision: #1 $";

    /**
     * All five arrays have the length given to the constructor, and Java arrays cannot be resized,
     * so they stay aligned.
     */
    public final SqlType[] columnTypes;

    public final String[] names;

    public final String[] labels;

    /** The java.sql.ParameterMetaData mode of each parameter. */
    public final byte[] modes;

    public final ColumnProperties[] properties;

    public ResultMetadata(int columnCount) {
        columnTypes = new SqlType[columnCount];
        names = new String[columnCount];
        labels = new String[columnCount];
        modes = new byte[columnCount];
        properties = new ColumnProperties[columnCount];
        // Filling every slot means a column no caller describes still has an entry, with null
        // table, schema and catalog and all four flags false.
        for (int i = 0; i < columnCount; i++)
            properties[i] = new ColumnProperties(null, null, null, false, false, false, false);
    }

    public int getColumnCount() {
        // Taken from columnTypes, which always has the same length as the other arrays.
        return columnTypes.length;
    }

    public SqlType[] getTypes() {
        // Hands out the array itself, not a copy, so writing to it changes this metadata.
        return columnTypes;
    }

    /**
     * Where a result column comes from and what may be done with it.
     */
    public static class ColumnProperties implements Serializable {
        /**
         * Set only by the constructor and exposed only through getters, so an instance never
         * changes once built.
         */
        private final String tableName;
        private final String schemaName;
        private final String catalogName;
        private final boolean readOnly;
        private final boolean autoIncrement;
        private final boolean signed;
        private final boolean searchable;

        public ColumnProperties(String tableName, String schemaName, String catalogName, boolean readOnly,
                boolean autoIncrement, boolean signed, boolean searchable) {
            this.tableName = tableName;
            this.schemaName = schemaName;
            this.catalogName = catalogName;
            this.readOnly = readOnly;
            this.autoIncrement = autoIncrement;
            this.signed = signed;
            this.searchable = searchable;
        }

        public String getTableName() {
            return tableName;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getCatalogName() {
            return catalogName;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isAutoIncrement() {
            return autoIncrement;
        }

        public boolean isSigned() {
            return signed;
        }

        public boolean isSearchable() {
            return searchable;
        }
    }
}
