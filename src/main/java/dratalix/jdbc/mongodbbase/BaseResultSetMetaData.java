/*
 * Answers JDBC column-metadata questions for a result by reading a list of column descriptors held
 * since construction. Each per-column method first goes through column(), which checks the 1-based
 * index against the descriptor count and raises an error when it is out of range, then reads that
 * descriptor's fields. Descriptors that are EngineColumn instances supply table, schema and
 * catalog names and flags such as auto-increment, case sensitivity and writability; for other
 * descriptors those methods give fixed answers (empty names, read-only, searchable). Display size,
 * signedness and Java class name are derived from the java.sql.Types code by switch tables.
 */
package dratalix.jdbc.mongodbbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import dratalix.jdbc.mongodbcloud.EngineColumn;

/**
 * The java.sql.ResultSetMetaData of a result: what its column descriptors say. Where a column
 * comes from and what may be done with it is known for the engine's columns ({@link EngineColumn});
 * other descriptors answer with what their type implies.
 */
public class BaseResultSetMetaData implements ResultSetMetaData
{
    static String revision = "$Revision: #1 $";

    /**
     * One handler shared by all instances builds both the out-of-range error and the unwrap error.
     */
    private static final ErrorHandler errors = new ErrorHandler();

    private final DescriptorList columns;

    public BaseResultSetMetaData(DescriptorList columns)
    {
        this.columns = columns;
    }

    /** The descriptor of column (from 1); 6005 when there is no such column. */
    private ColumnDescriptor column(int column) throws SQLException
    {
        // Valid indexes run from 1 to the count, so with three columns both 0 and 4 throw, and
        // with no columns every index throws; the bad index goes into the message as text.
        if (column < 1 || column > columns.getCount(1))
            throw errors.createException(6005, new String[] { Integer.toString(column) }, errors.getMessages().getSqlState(6005));
        return columns.get(column);
    }

    /** The engine's descriptor of column, or null for another kind. */
    private EngineColumn engineColumn(int column) throws SQLException
    {
        ColumnDescriptor c = column(column);
        // Callers read a null result as a descriptor of another kind and fall back to their
        // default answer.
        return c instanceof EngineColumn ? (EngineColumn) c : null;
    }

    /**
     * Turns a null name into an empty string, so the name getters never return null.
     */
    private static String text(String s)
    {
        return s == null ? "" : s;
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return columns.getCount(1);
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c != null && c.autoIncrement;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c != null && c.caseSensitive;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        // Other descriptors always count as searchable, while an engine column counts only when
        // its searchable value is above 1, so 0 and 1 give false.
        return c == null || c.searchable > 1;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        // The call only validates the index, so a bad column throws here even though the answer is
        // constant.
        column(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        return column(column).nullable;
    }

    /** As the engine says for its columns; otherwise the numeric types are signed. */
    @Override
    public boolean isSigned(int column) throws SQLException
    {
        ColumnDescriptor c = column(column);
        if (c instanceof EngineColumn)
            return ((EngineColumn) c).signed;
        return isSignedType(c.sqlType);
    }

    /** True for the number types. */
    static boolean isSignedType(int sqlType)
    {
        // BIT, BOOLEAN, character, date and binary types all fall to the default and are unsigned.
        switch (sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }

    /** The characters of the longest text that getString gives for the column. */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        ColumnDescriptor c = column(column);
        switch (c.sqlType)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            // Five characters fit the longer word, "false".
            return 5;
        case Types.TINYINT:
            // The widest values include the sign: "-128" is 4, "-32768" is 6, "-2147483648" is 11
            // and "-9223372036854775808" is 20.
            return 4;
        case Types.SMALLINT:
            return 6;
        case Types.INTEGER:
            return 11;
        case Types.BIGINT:
            return 20;
        case Types.REAL:
            return 15;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 24;
        case Types.NUMERIC:
        case Types.DECIMAL:
            // The digits plus a sign, plus a decimal point when there is a scale: precision 10 and
            // scale 2 give 12, precision 5 and scale 0 give 6.
            return c.precision + (c.scale > 0 ? 2 : 1);
        case Types.DATE:
            return 10;
        case Types.TIME:
            // a fraction is written with nine digits
            return c.scale > 0 ? 18 : 8;
        case Types.TIMESTAMP:
            // Twenty characters cover date, time and the point, and at least one fraction digit is
            // counted: scale 0 gives 21, scale 3 gives 23.
            return 20 + Math.max(c.scale, 1);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            // Each byte takes two characters, so precision 8 with length 0 gives 16.
            return 2 * Math.max(c.precision, c.length);
        default:
            // Character and other types use whichever of precision and length is larger.
            return Math.max(c.precision, c.length);
        }
    }

    /** The label, or the name when the column has no label. */
    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        ColumnDescriptor c = column(column);
        // An empty label is treated like a missing one, and when the name is also null the result
        // is "".
        return c.label == null || c.label.length() == 0 ? text(c.name) : c.label;
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return text(column(column).name);
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c == null ? "" : text(c.schemaName);
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return column(column).precision;
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return column(column).scale;
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c == null ? "" : text(c.tableName);
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c == null ? "" : text(c.catalogName);
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return column(column).sqlType;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return text(column(column).typeName);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        // Other descriptors are read-only and, below, not writable; only an engine column can
        // report otherwise.
        return c == null || c.readOnly;
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        EngineColumn c = engineColumn(column);
        return c != null && c.writable;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        column(column);
        // Never definitely writable, though the index is still checked first.
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        return className(column(column).sqlType);
    }

    /** The class of what getObject gives for a value of the java.sql.Types type. */
    static String className(int sqlType)
    {
        switch (sqlType)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return Boolean.class.getName();
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            // TINYINT and SMALLINT share Integer rather than having classes of their own.
            return Integer.class.getName();
        case Types.BIGINT:
            return Long.class.getName();
        case Types.REAL:
            return Float.class.getName();
        case Types.FLOAT:
        case Types.DOUBLE:
            return Double.class.getName();
        case Types.NUMERIC:
        case Types.DECIMAL:
            return java.math.BigDecimal.class.getName();
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return String.class.getName();
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return byte[].class.getName();
        case Types.DATE:
            return java.sql.Date.class.getName();
        case Types.TIME:
            return java.sql.Time.class.getName();
        case Types.TIMESTAMP:
            return java.sql.Timestamp.class.getName();
        default:
            // Any type not listed, such as OTHER or a vendor code, maps to Object.
            return Object.class.getName();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Succeeds only for a class or interface this object itself is an instance of; no other
        // object is unwrapped.
        if (iface.isInstance(this))
            return iface.cast(this);
        // SQLState 0A000 marks the unwrap request as an unsupported feature.
        throw errors.createException(6011, new String[] { "unwrap(" + iface.getName() + ")" }, "0A000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
