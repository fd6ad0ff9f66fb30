package dratalix.jdbc.mongodbbase;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import dratalix.mongodbutil.HexUtil;

/**
 * The rows a bulk load reads, one at a time: next() moves to the next row, and the getters read
 * its columns, numbered from 0. The base reads each value from the column's text, as a CSV file
 * holds it; the reader over a ResultSet reads the values of their types.
 */
public abstract class BaseRowReader
{
    static String revision = "$Revision: #1 $";

    protected final ErrorHandler errors;

    /** The number of the current row in the source, from 1; 0 before the first. */
    protected long rowNumber;

    /** The load reading the rows; its limits are checked before each row. Null for none. */
    BaseBulkLoad load;

    protected BaseRowReader(ErrorHandler errors)
    {
        this.errors = errors;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() throws SQLException
    {
        // The load's limits are checked before each move, including the one that finds no row
        // left.
        if (load != null)
            load.checkLimits();
        return advance();
    }

    /** Moves to the next row of the source, with no checks. */
    protected abstract boolean advance() throws SQLException;

    public abstract boolean isNull(int column) throws SQLException;

    public abstract String getString(int column) throws SQLException;

    public void close() throws SQLException
    {
    }

    public int getInt(int column) throws SQLException
    {
        String text = getString(column);
        try
        {
            // Spaces around the digits are dropped. A value outside the int range fails to parse
            // and raises 6233 like any other bad text.
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw invalid(column, text, "INTEGER");
        }
    }

    public long getLong(int column) throws SQLException
    {
        String text = getString(column);
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw invalid(column, text, "BIGINT");
        }
    }

    public double getDouble(int column) throws SQLException
    {
        String text = getString(column);
        try
        {
            // Double.parseDouble also reads NaN, Infinity and a trailing f or d, so "1.5f" loads
            // as 1.5.
            return Double.parseDouble(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw invalid(column, text, "DOUBLE");
        }
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        String text = getString(column);
        try
        {
            // The scale is kept as written: "1.50" reads with scale 2, and "1E3" reads as 1000
            // with scale -3.
            return new BigDecimal(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw invalid(column, text, "DECIMAL");
        }
    }

    /** true or 1, false or 0, in any case. */
    public boolean getBoolean(int column) throws SQLException
    {
        String text = getString(column).trim();
        // Only the words are matched in any case; "1" and "0" must be exact, so "yes" or "01"
        // raises 6233.
        if (text.equalsIgnoreCase("true") || text.equals("1"))
            return true;
        if (text.equalsIgnoreCase("false") || text.equals("0"))
            return false;
        throw invalid(column, text, "BOOLEAN");
    }

    /** The bytes written as hexadecimal digits, two for each byte. */
    public byte[] getBytes(int column) throws SQLException
    {
        String text = getString(column).trim();
        // HexUtil.parse gives null for text it cannot read as hexadecimal, and that is turned into
        // 6233.
        byte[] bytes = HexUtil.parse(text);
        if (bytes == null)
            throw invalid(column, text, "BINARY");
        return bytes;
    }

    /**
     * A timestamp (yyyy-mm-dd hh:mm:ss[.fffffffff]), a date (yyyy-mm-dd, at midnight) or a time
     * (hh:mm:ss, on 1970-01-01), in the default time zone.
     */
    public BaseTimestamp getDateTime(int column) throws SQLException
    {
        String text = getString(column).trim();
        try
        {
            // The form is picked by its separators: no ':' means a date and no '-' means a time of
            // day. Only text with both is read as a timestamp, with a 'T' between date and time
            // taken as a space.
            if (text.indexOf(':') < 0)
                return timestamp(LocalDate.parse(text).atStartOfDay());
            if (text.indexOf('-') < 0)
                return timestamp(LocalTime.parse(text).atDate(LocalDate.of(1970, 1, 1)));
            return timestamp(Timestamp.valueOf(text.replace('T', ' ')).toLocalDateTime());
        }
        catch (DateTimeParseException | IllegalArgumentException e)
        {
            throw invalid(column, text, "TIMESTAMP");
        }
    }

    static BaseTimestamp timestamp(LocalDateTime t)
    {
        // BaseTimestamp takes the month from 0, as Calendar does. A null calendar means the
        // default zone.
        return new BaseTimestamp(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
            t.getSecond(), t.getNano(), null);
    }

    private SQLException invalid(int column, String text, String type)
    {
        // The row and the column are both reported from 1. 22018 is the SQLSTATE of an invalid
        // character value for a cast.
        return errors.createException(6233, new String[] { String.valueOf(rowNumber), String.valueOf(column + 1), text, type },
            "22018");
    }

    /**
     * The rows of a ResultSet, from its current position on; a column of the source is the
     * column of the same position in the result.
     */
    static class ResultSetReader extends BaseRowReader
    {
        private final ResultSet rows;

        ResultSetReader(ResultSet rows, ErrorHandler errors)
        {
            super(errors);
            this.rows = rows;
        }

        @Override
        protected boolean advance() throws SQLException
        {
            // The count moves before the source does, so after the last row rowNumber is one past
            // it.
            rowNumber++;
            return rows.next();
        }

        @Override
        public boolean isNull(int column) throws SQLException
        {
            // JDBC numbers columns from 1, so every getter here adds 1.
            return rows.getObject(column + 1) == null;
        }

        @Override
        public String getString(int column) throws SQLException
        {
            return rows.getString(column + 1);
        }

        @Override
        public int getInt(int column) throws SQLException
        {
            // The ResultSet's own typed getters are used, so a SQL NULL reads as 0 or false. The
            // text rules of the base getters do not apply.
            return rows.getInt(column + 1);
        }

        @Override
        public long getLong(int column) throws SQLException
        {
            return rows.getLong(column + 1);
        }

        @Override
        public double getDouble(int column) throws SQLException
        {
            return rows.getDouble(column + 1);
        }

        @Override
        public BigDecimal getBigDecimal(int column) throws SQLException
        {
            return rows.getBigDecimal(column + 1);
        }

        @Override
        public boolean getBoolean(int column) throws SQLException
        {
            return rows.getBoolean(column + 1);
        }

        @Override
        public byte[] getBytes(int column) throws SQLException
        {
            return rows.getBytes(column + 1);
        }

        /** A DATE column is read at midnight, a TIME column on 1970-01-01. */
        @Override
        public BaseTimestamp getDateTime(int column) throws SQLException
        {
            // The column's SQL type picks the reading; every type but DATE and TIME is read as a
            // timestamp.
            switch (rows.getMetaData().getColumnType(column + 1))
            {
            case Types.DATE:
                return timestamp(rows.getDate(column + 1).toLocalDate().atStartOfDay());
            case Types.TIME:
                return timestamp(rows.getTime(column + 1).toLocalTime().atDate(LocalDate.of(1970, 1, 1)));
            default:
                return timestamp(rows.getTimestamp(column + 1).toLocalDateTime());
            }
        }
    }

    /**
     * The records of a CSV file: fields separated by the field delimiter, records by the record
     * delimiter (a line end, \n, \r\n or \r, when none is given). A field in double quotes may
     * hold delimiters, and "" in it stands for one quote. An empty field is null; "" is the empty
     * string.
     */
    static class CsvReader extends BaseRowReader
    {
        private final Reader in;
        private final String fieldDelimiter;
        private final String recordDelimiter;
        private final char[] buffer;
        private int position;
        private int length;
        private boolean atEnd;
        private final ArrayList<String> fields = new ArrayList<String>();

        CsvReader(Reader in, int bufferSize, String fieldDelimiter, String recordDelimiter, ErrorHandler errors)
        {
            super(errors);
            this.in = in;
            this.fieldDelimiter = fieldDelimiter;
            this.recordDelimiter = recordDelimiter;
            // fill can only look ahead as many characters as the buffer holds, so a delimiter
            // cannot be longer than the buffer. The buffer is never smaller than 64.
            this.buffer = new char[Math.max(bufferSize, 64)];
        }

        @Override
        protected boolean advance() throws SQLException
        {
            // Cleared first, so after the end of the input every getString raises 6238.
            fields.clear();
            // At the end of the input there is no row and rowNumber stays put. A line end after
            // the last record therefore does not make an empty row.
            if (!fill(1))
                return false;
            rowNumber++;
            StringBuilder field = new StringBuilder();
            boolean quoted = false;
            boolean wasQuoted = false;
            int end;
            while (fill(1))
            {
                // Inside quotes the delimiters are ordinary text. A quote followed by a quote is
                // one quote, and a lone quote closes the field.
                if (quoted)
                {
                    char c = buffer[position++];
                    if (c != '"')
                        field.append(c);
                    else if (fill(1) && buffer[position] == '"')
                        field.append(buffer[position++]);
                    else
                        quoted = false;
                }
                else if (at(fieldDelimiter))
                {
                    position += fieldDelimiter.length();
                    // wasQuoted tells "" (the empty string) from an empty field (null).
                    fields.add(field.length() == 0 && !wasQuoted ? null : field.toString());
                    field.setLength(0);
                    wasQuoted = false;
                }
                else if ((end = recordEnd()) > 0)
                {
                    position += end;
                    break;
                }
                else if (buffer[position] == '"' && field.length() == 0 && !wasQuoted)
                {
                    position++;
                    quoted = wasQuoted = true;
                }
                else
                    field.append(buffer[position++]);
            }
            // The last field is added however the record ended, so an empty line gives one null
            // field. For example, a,,"" gives a, null and the empty string.
            fields.add(field.length() == 0 && !wasQuoted ? null : field.toString());
            return true;
        }

        /** The length of the record delimiter at the position, 0 when there is none. */
        private int recordEnd() throws SQLException
        {
            if (recordDelimiter != null)
                return at(recordDelimiter) ? recordDelimiter.length() : 0;
            // \r\n is tested before \r, so a CRLF ends one record and does not also make an empty
            // one.
            return at("\r\n") ? 2 : at("\n") || at("\r") ? 1 : 0;
        }

        private boolean at(String text) throws SQLException
        {
            // fill comes first so that the compared characters are ones read from the input, not
            // old contents of the buffer.
            return fill(text.length()) && new String(buffer, position, text.length()).equals(text);
        }

        /** Whether n characters can be read at the position, reading more when there are fewer. */
        private boolean fill(int n) throws SQLException
        {
            try
            {
                // The unread characters are moved to the front before each read, so position
                // changes. No index into the buffer may be kept across a call.
                while (length - position < n && !atEnd)
                {
                    System.arraycopy(buffer, position, buffer, 0, length - position);
                    length -= position;
                    position = 0;
                    // A read of 0 characters just loops again; only -1 marks the end.
                    int count = in.read(buffer, length, buffer.length - length);
                    if (count < 0)
                        atEnd = true;
                    else
                        length += count;
                }
                return length - position >= n;
            }
            catch (IOException e)
            {
                throw errors.wrap(e);
            }
        }

        @Override
        public boolean isNull(int column) throws SQLException
        {
            return getString(column) == null;
        }

        @Override
        public String getString(int column) throws SQLException
        {
            // A column past the fields of this record raises 6238, with the row and the column
            // from 1.
            if (column >= fields.size())
                throw errors.createException(6238, new String[] { String.valueOf(rowNumber), String.valueOf(column + 1) },
                    "HY000");
            return fields.get(column);
        }

        /** The fields of the current record. */
        String[] getRecord()
        {
            // A new array each call, nulls included.
            return fields.toArray(new String[fields.size()]);
        }

        @Override
        public void close() throws SQLException
        {
            try
            {
                // Closing the reader closes the Reader it was given.
                in.close();
            }
            catch (IOException e)
            {
                throw errors.wrap(e);
            }
        }
    }
}
