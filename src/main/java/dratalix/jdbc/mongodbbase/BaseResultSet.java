/*
 * Serves query results to JDBC callers: every getter goes through value, which checks that the set
 * is open, that the column is in range and that a row is current, records wasNull and returns the
 * holder whose BaseValue conversion the getter then calls. Label getters first turn the label into
 * an index through findColumn. A forward-only set moves the cursor one row per next, tracking the
 * row number and whether it stands on a row or past the end. A scroll-insensitive set reads rows
 * on demand through fetch into duplicated holders, and its positioning methods first read the
 * whole cursor through scroll. close closes the cursor and tells the statement.
 */
package dratalix.jdbc.mongodbbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.ResultSet of the driver: it moves a {@link ResultCursor} and reads the value
 * holders of the cursor's rows through the conversions of {@link BaseValue}. A
 * TYPE_SCROLL_INSENSITIVE result set keeps copies of the rows it has read, so that it can go back
 * and to any row; any other type is forward only. It is read only: updates raise 6011.
 */
public class BaseResultSet implements ResultSet
{
    static String revision = "$Revision: #1 $";

    /**
     * Used to reach the connection's error handler, the cursor name, the holdability and the close
     * notice.
     */
    private final BaseStatement statement;

    private final ResultCursor cursor;

    private final DescriptorList columns;

    /**
     * Fixed at construction; value checks column numbers against it, and fetch copies this many
     * holders for each row.
     */
    private final int columnCount;

    private final int type;

    /**
     * Taken from the connection once, so every error of this set is built by the same handler.
     */
    private final ErrorHandler errors;

    /**
     * Once this is set, checkClosed makes most methods raise 6004; isClosed and close itself still
     * answer.
     */
    private boolean closed;

    /**
     * Set by each value call before conversion, so it tells about the last column read even when
     * that column's getter then failed.
     */
    private boolean wasNull;

    private int fetchSize;

    private int fetchDirection = FETCH_FORWARD;

    /** Forward only: the number of the current row, counted from 1. */
    private int row;

    /** Forward only: the cursor stands on a row. */
    private boolean onRow;

    /** Forward only: the cursor has no more rows. */
    private boolean afterLast;

    /** Scrollable: copies of the holders of the rows read so far; null when forward only. */
    private ArrayList<BaseValue[]> rows;

    /** Scrollable: every row of the cursor is in rows. */
    private boolean complete;

    /** Scrollable: the current row in rows; -1 before the first, rows.size() after the last. */
    private int position = -1;

    /**
     * The rows of cursor, whose columns are described by columns. Whatever concurrency the
     * statement asked for, the result set is read only.
     */
    public BaseResultSet(BaseStatement statement, ResultCursor cursor, DescriptorList columns, int type,
        int concurrency)
    {
        this.statement = statement;
        this.cursor = cursor;
        this.columns = columns;
        this.columnCount = columns.getCount(1);
        this.type = type;
        this.errors = statement.connection.getErrorHandler();
        // A non-null rows list is how every method below tells a scrollable set from a
        // forward-only one.
        if (type == TYPE_SCROLL_INSENSITIVE)
            rows = new ArrayList<BaseValue[]>();
    }

    private void checkClosed() throws SQLException
    {
        if (closed)
            throw errors.createException(6004);
    }

    private SQLException error(int code, String arg)
    {
        // The argument fills the message, and the SQL state is looked up by the same code.
        return errors.createException(code, new String[] { arg }, errors.getMessages().getSqlState(code));
    }

    private SQLException notSupported(String what)
    {
        // Carries SQLState 0A000 and vendor code 6011, with what naming the missing feature.
        return new SQLFeatureNotSupportedException(errors.getMessages().getMessage(6011, new String[] { what }, true),
            "0A000", 6011);
    }

    private SQLException readOnly()
    {
        return notSupported("Updating a result set");
    }

    /** Throws 6010 when the result set is forward only; otherwise reads all the rows. */
    private void scroll() throws SQLException
    {
        // Every positioning method except next reads the whole cursor into memory first, so
        // absolute(1) on a large result still copies every row.
        checkClosed();
        if (rows == null)
            throw errors.createException(6010);
        while (fetch())
            ;
    }

    /** Copies the next row of the cursor into rows; false when the cursor has no more. */
    private boolean fetch() throws SQLException
    {
        // Once the cursor has reported its end, it is not advanced again.
        if (complete)
            return false;
        if (!cursor.advance(1))
        {
            complete = true;
            return false;
        }
        BaseValue[] values = new BaseValue[columnCount];
        for (int i = 0; i < columnCount; i++)
            values[i] = ((BaseValue) cursor.getAccessor(i + 1, 0)).duplicate();
        rows.add(values);
        return true;
    }

    private boolean onRow()
    {
        // Scrollable example: with three rows read, position 3 is after the last row and -1 is
        // before the first, and both are off a row.
        return rows == null ? onRow : position >= 0 && position < rows.size();
    }

    /** The holder of column (from 1) in the current row; wasNull then tells whether it is NULL. */
    private BaseValue value(int column) throws SQLException
    {
        checkClosed();
        // The checks come in this order: a closed set raises 6004, a column outside 1 to
        // columnCount raises 6005 with its number, and a missing current row raises 6007.
        if (column < 1 || column > columnCount)
            throw error(6005, Integer.toString(column));
        if (!onRow())
            throw errors.createException(6007);
        // Forward-only sets read the cursor's holder in place; scrollable sets read the stored
        // copy.
        BaseValue value = rows == null ? (BaseValue) cursor.getAccessor(column, 0) : rows.get(position)[column - 1];
        wasNull = value.isNull;
        return value;
    }

    @Override
    public boolean next() throws SQLException
    {
        checkClosed();
        if (rows != null)
        {
            // The next row comes from the rows already read or else from one more fetch; at the
            // end, position rests at rows.size(), so further calls stay after the last row. With
            // two rows, both read, at position 1, next moves to 2 and returns false.
            if (position + 1 < rows.size() || fetch())
                position++;
            else
                position = rows.size();
            return onRow();
        }
        // After the end, the cursor is not advanced again.
        if (afterLast)
            return false;
        // row counts only rows actually reached, so it stays 0 for an empty result.
        onRow = cursor.advance(1);
        if (onRow)
            row++;
        else
            afterLast = true;
        return onRow;
    }

    /** Closes the cursor; the statement is told, so that it may close on completion. */
    @Override
    public void close() throws SQLException
    {
        // A second close does nothing.
        if (closed)
            return;
        closed = true;
        // The stored copies are released at once; the methods that read rows check the closed
        // state first.
        rows = null;
        // The finally makes sure the statement hears of the close even when closing the cursor
        // throws.
        try
        {
            cursor.close();
        }
        finally
        {
            statement.resultSetClosed(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Answers without checkClosed, so it works after close.
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkClosed();
        return wasNull;
    }

    /** The column whose label (its name when it has none) or else whose name is label, in any case. */
    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        // Labels are searched before names, so a label on a later column beats a name on an
        // earlier one: with column 1 named "a" and labelled "x", and column 2 labelled "a",
        // findColumn("a") gives 2. A null label matches nothing and raises 6006.
        checkClosed();
        for (int i = 1; i <= columnCount; i++)
        {
            ColumnDescriptor c = columns.get(i);
            // An empty label falls back to the column's name.
            String label = c.label == null || c.label.length() == 0 ? c.name : c.label;
            if (label != null && label.equalsIgnoreCase(columnLabel))
                return i;
        }
        for (int i = 1; i <= columnCount; i++)
        {
            String name = columns.get(i).name;
            if (name != null && name.equalsIgnoreCase(columnLabel))
                return i;
        }
        throw error(6006, columnLabel);
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        // The -1 and null arguments here and below are what the plain JDBC forms pass to
        // BaseValue.
        return value(columnIndex).getString(-1, errors);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBoolean(errors);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        return value(columnIndex).getByte(errors);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        return value(columnIndex).getShort(errors);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        return value(columnIndex).getInt(errors);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        return value(columnIndex).getLong(errors);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        return value(columnIndex).getFloat(errors);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        return value(columnIndex).getDouble(errors);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        // The deprecated form passes its scale on, while the current form passes -1.
        return value(columnIndex).getBigDecimal(scale, errors);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBigDecimal(-1, errors);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return value(columnIndex).getBytes(-1, errors);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return value(columnIndex).getDate(null, errors);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        return value(columnIndex).getDate(cal, errors);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return value(columnIndex).getTime(-1, errors);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        return value(columnIndex).getTimeForCalendar(-1, cal, errors);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return value(columnIndex).getTimestamp(-1, errors);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        return value(columnIndex).getTimestampForCalendar(-1, cal, errors);
    }

    /** The object of the column's type, as ResultSetMetaData.getColumnClassName names it. */
    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        BaseValue value = value(columnIndex);
        // NULL is answered here, so getObjectValue is only asked for non-NULL values.
        return value.isNull ? null : value.getObjectValue();
    }

    /** With no type map given, as getObject(int); type maps are not supported. */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        // A null or empty map is accepted and ignored.
        if (map != null && !map.isEmpty())
            throw notSupported("A type map");
        return getObject(columnIndex);
    }

    /** The value converted by the getter of type; the java.time classes from Date, Time and Timestamp. */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        BaseValue value = value(columnIndex);
        // NULL gives null for every class, the wrappers of primitives included.
        if (value.isNull)
            return null;
        Object o;
        if (type == String.class)
            o = value.getString(-1, errors);
        else if (type == Boolean.class)
            o = value.getBoolean(errors);
        else if (type == Byte.class)
            o = value.getByte(errors);
        else if (type == Short.class)
            o = value.getShort(errors);
        else if (type == Integer.class)
            o = value.getInt(errors);
        else if (type == Long.class)
            o = value.getLong(errors);
        else if (type == Float.class)
            o = value.getFloat(errors);
        else if (type == Double.class)
            o = value.getDouble(errors);
        else if (type == BigDecimal.class)
            o = value.getBigDecimal(-1, errors);
        else if (type == byte[].class)
            o = value.getBytes(-1, errors);
        else if (type == Date.class)
            o = value.getDate(null, errors);
        else if (type == Time.class)
            o = value.getTime(-1, errors);
        else if (type == Timestamp.class)
            o = value.getTimestamp(-1, errors);
        else if (type == LocalDate.class)
            o = value.getDate(null, errors).toLocalDate();
        else if (type == LocalTime.class)
            o = value.getTime(-1, errors).toLocalTime();
        else if (type == LocalDateTime.class)
            o = value.getTimestamp(-1, errors).toLocalDateTime();
        else
            o = value.getObjectValue();
        // A value of another class raises 6024: an Integer value asked for as Number passes, but a
        // String value asked for as Character does not.
        if (!type.isInstance(o))
            throw errors.createException(6024);
        return type.cast(o);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        // The whole value is held in memory; String.getBytes encodes characters outside ASCII as
        // '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw notSupported("getUnicodeStream");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] b = getBytes(columnIndex);
        // The stream wraps the bytes that getBytes returned.
        return b == null ? null : new ByteArrayInputStream(b);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String s = getString(columnIndex);
        return s == null ? null : new StringReader(s);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        // The national forms read the same as the plain ones.
        return getCharacterStream(columnIndex);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
        // Unsupported getters throw 6011 before the set's state or the column is checked, so they
        // do so even on a closed set.
        throw notSupported("getRef");
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
        throw notSupported("getBlob");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
        throw notSupported("getClob");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
        throw notSupported("getArray");
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
        throw notSupported("getURL");
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw notSupported("getRowId");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw notSupported("getNClob");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw notSupported("getSQLXML");
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        // Each label getter searches the columns anew through findColumn; an unknown label raises
        // 6006 before any getter runs.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        // findColumn runs first, so an unknown label gives 6006 rather than the 6011 of the
        // unsupported getter; getRef and the other unsupported label forms below work the same
        // way.
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException
    {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(columnLabel));
    }

    /** The result set keeps no warnings of its own: those of the execution are the statement's. */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkClosed();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // There are no warnings to clear; the call only checks that the set is open.
        checkClosed();
    }

    /** The name the database gives the cursor of the statement; 6011 when it names none. */
    @Override
    public String getCursorName() throws SQLException
    {
        checkClosed();
        // The name comes from the statement's impl; without one, the call raises 6011.
        String name = statement.impl.getCursorName();
        if (name == null)
            throw notSupported("getCursorName");
        return name;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        // Each call builds new metadata over the same column descriptors.
        return new BaseResultSetMetaData(columns);
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkClosed();
        return statement;
    }

    /** There are rows and none has been read yet; 6010 when the result set is forward only. */
    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkClosed();
        // Raises 6010 on a forward-only set, even though forward-only sets do answer isAfterLast
        // and isFirst.
        if (rows == null)
            throw errors.createException(6010);
        // When no row has been read yet, one is fetched to learn whether any row exists; an empty
        // result gives false.
        return position == -1 && (!rows.isEmpty() || fetch());
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkClosed();
        // An empty result is never after the last row: on no rows, next returning false sets
        // afterLast but leaves row at 0.
        if (rows == null)
            return afterLast && row > 0;
        // position > 0 keeps an empty scrollable set, where position 0 equals size 0, from
        // counting as after the last row.
        return position == rows.size() && position > 0;
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkClosed();
        // True only while the set stands on the first row.
        if (rows == null)
            return onRow && row == 1;
        return onRow() && position == 0;
    }

    /** Reads one row ahead when the current row is the last one read. */
    @Override
    public boolean isLast() throws SQLException
    {
        checkClosed();
        if (rows == null)
            throw errors.createException(6010);
        // Reads one row ahead: if the fetch succeeds, a row is added and the answer is false; the
        // current row is the last one only when the cursor has no more rows.
        return onRow() && position == rows.size() - 1 && !fetch();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        // The whole cursor is read even though the position only goes back to -1.
        scroll();
        position = -1;
    }

    @Override
    public void afterLast() throws SQLException
    {
        scroll();
        // On an empty set this gives position 0, which isAfterLast still reports as false.
        position = rows.size();
    }

    @Override
    public boolean first() throws SQLException
    {
        // first and last go through absolute, so on a forward-only set they raise 6010 through
        // scroll.
        return absolute(1);
    }

    @Override
    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    @Override
    public int getRow() throws SQLException
    {
        checkClosed();
        // Gives 0 before the first row and after the last.
        if (rows == null)
            return onRow ? row : 0;
        return onRow() ? position + 1 : 0;
    }

    /** Row number from the start, or from the end when negative; 0 is before the first row. */
    @Override
    public boolean absolute(int rowNumber) throws SQLException
    {
        // With five rows, absolute(3) gives position 2; absolute(9) clamps to 5, after the last
        // row, and returns false; absolute(-1) gives 4, the last row; absolute(-7) clamps to -1,
        // before the first.
        scroll();
        int size = rows.size();
        if (rowNumber > 0)
            position = Math.min(rowNumber - 1, size);
        else if (rowNumber < 0)
            position = Math.max(size + rowNumber, -1);
        else
            position = -1;
        return onRow();
    }

    @Override
    public boolean relative(int rowCount) throws SQLException
    {
        scroll();
        // The sum is taken as a long so that a huge rowCount cannot overflow before clamping. With
        // five rows at position 2, relative(-4) gives -1, before the first row, and relative(1)
        // from -1 reaches the first row.
        position = (int) Math.max(-1, Math.min((long) position + rowCount, rows.size()));
        return onRow();
    }

    @Override
    public boolean previous() throws SQLException
    {
        // From after the last row, previous reaches the last row.
        return relative(-1);
    }

    /** Only FETCH_FORWARD on a forward-only result set. */
    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkClosed();
        // The value is checked before the type, so an unknown direction raises 6130 even on a
        // forward-only set.
        if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN)
            throw error(6130, Integer.toString(direction));
        // FETCH_REVERSE and FETCH_UNKNOWN raise 6010 on forward-only sets.
        if (rows == null && direction != FETCH_FORWARD)
            throw errors.createException(6010);
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkClosed();
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkClosed();
        // A negative size raises 6130; 0 is accepted.
        if (rows < 0)
            throw error(6130, Integer.toString(rows));
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkClosed();
        return fetchSize;
    }

    @Override
    public int getType() throws SQLException
    {
        checkClosed();
        return type;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkClosed();
        // The concurrency the statement asked for never changes this answer.
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkClosed();
        // Holdability is read from the connection's implementation on each call.
        return statement.connection.implementation.getResultSetProperties().holdability;
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        checkClosed();
        // No row can change through this set, so rowUpdated, rowInserted and rowDeleted all answer
        // false.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        checkClosed();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        checkClosed();
        return false;
    }

    @Override
    public void refreshRow() throws SQLException
    {
        // refreshRow raises 6011 like the other unsupported calls.
        throw notSupported("refreshRow");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only the set itself can be unwrapped; any other interface raises 6011.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw notSupported("unwrap(" + iface.getName() + ")");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        // Every update method throws 6011 from readOnly with no closed or column check, so even a
        // closed set reports the missing feature.
        throw readOnly();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
    {
        throw readOnly();
    }

    /**
     * Stream updates fail before their stream is read, so the stream is left untouched.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    /**
     * The long-length and lengthless stream forms fail the same way.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    /**
     * insertRow, updateRow, deleteRow, cancelRowUpdates and both insert-row moves fail alike, so
     * the insert row can never be reached.
     */
    @Override
    public void insertRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw readOnly();
    }
}
