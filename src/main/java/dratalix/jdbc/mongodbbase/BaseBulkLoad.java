package dratalix.jdbc.mongodbbase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import dratalix.jdbc.extensions.DDBulkLoad;
import dratalix.mongodbutil.HexUtil;

/**
 * The bulk load of a connection: it loads the rows of a CSV file or of a ResultSet into a table,
 * and exports a table or a ResultSet to a CSV file. The configuration file beside a CSV file
 * (the file's name with .properties for its extension, unless one is set) names and types its
 * columns: export writes it, and load and validateTableFromFile read it. A driver runs the load
 * itself in executeBulkInsert, reading the rows from source and recording in the fields here the
 * rows it loaded and those it refused; the base writes the refused rows to the log and discard
 * files.
 */
public abstract class BaseBulkLoad implements DDBulkLoad
{
    static String revision = "$Revision: #1 $";

    /** The rows loaded and the rows read from the source by the running load. */
    protected long rowsLoaded;
    protected long rowsRead;

    /** The rows a load takes at most; 0 for all. */
    protected long maxRows;

    /** The rows that may fail before the load stops; -1 for any number. */
    protected long errorTolerance = -1;

    protected long failureCount;

    /** The rows of the source skipped before the first row loaded. */
    protected long rowOffset;

    /** The rows a batch takes at most; 0 for as many as the database takes. */
    protected long batchSizeLimit;

    protected String loadContext;

    /** The operation of the load; null for INSERT. */
    protected String bulkOperation;

    /**
     * Put into the SELECT text as it is, so it must already be a valid table name in SQL.
     */
    protected String targetTable;

    /** The source columns by name, (A, B, ...), or empty when the source does not name them. */
    protected String loadOptions = "";

    /** The numbers in the source of the rows that failed, from 1. */
    protected Collection<Long> failedRowNumbers = new TreeSet<Long>();

    /** The log file of the running load, or null. */
    protected Writer errorLog;

    protected WarningList warnings = new WarningList();

    /** The rows of the running load. */
    protected BaseRowReader source;

    /** The running load's context and exception factory. */
    protected LoadSession session;

    private final BaseConnection connection;
    private final ErrorHandler errors;
    private long timeout;
    private long characterThreshold;
    private long binaryThreshold;
    private long warningTolerance = -1;
    private String codePage;
    /**
     * In kilobytes: 2048 reads 2 MB at a time.
     */
    private long readBufferSize = 2048;
    private String logFile;
    private String discardFile;
    private String configFile;
    private String fieldDelimiter = ",";
    private String recordDelimiter;
    private boolean closed;
    /**
     * Set by begin; checkLimits measures the timeout from it.
     */
    private long started;

    /**
     * The context of one load, which names its source, and the exception factory of the
     * connection.
     */
    protected static class LoadSession
    {
        private final String loadContext;
        private final ErrorHandler exceptionFactory;

        LoadSession(String loadContext, ErrorHandler exceptionFactory)
        {
            this.loadContext = loadContext;
            this.exceptionFactory = exceptionFactory;
        }

        /** The name of the source (a file name or ResultSet), with no white space or quotes. */
        public String getLoadContext()
        {
            return loadContext;
        }

        public ErrorHandler getExceptionFactory()
        {
            return exceptionFactory;
        }
    }

    /** The batch size starts as the connection's bulkLoadBatchSize property. */
    protected BaseBulkLoad(BaseConnection connection)
    {
        this.connection = connection;
        this.errors = connection.getErrorHandler();
        String batchSize = connection.implementation.properties.get("bulkLoadBatchSize");
        // A blank property is ignored; a non-numeric one makes the constructor throw
        // NumberFormatException.
        if (batchSize != null && batchSize.trim().length() > 0)
            batchSizeLimit = Long.parseLong(batchSize.trim());
    }

    /**
     * Loads the rows of source into targetTable; returns the rows loaded.
     */
    protected abstract long executeBulkInsert() throws SQLException;

    public void close()
    {
        // Only marks the object closed: every later operation fails with 6234 in begin.
        closed = true;
    }

    public long getTimeout() throws SQLException
    {
        return timeout;
    }

    /** A load or export that runs longer fails with 6231; 0 for no limit. */
    public void setTimeout(long seconds) throws SQLException
    {
        timeout = seconds;
    }

    public String getTableName() throws SQLException
    {
        return targetTable;
    }

    public void setTableName(String value) throws SQLException
    {
        targetTable = value;
    }

    public long getCharacterThreshold() throws SQLException
    {
        return characterThreshold;
    }

    public void setCharacterThreshold(long value) throws SQLException
    {
        characterThreshold = value;
    }

    public long getBinaryThreshold() throws SQLException
    {
        return binaryThreshold;
    }

    public void setBinaryThreshold(long value) throws SQLException
    {
        binaryThreshold = value;
    }

    public long getErrorTolerance() throws SQLException
    {
        return errorTolerance;
    }

    public void setErrorTolerance(long value) throws SQLException
    {
        errorTolerance = value;
    }

    public long getWarningTolerance() throws SQLException
    {
        return warningTolerance;
    }

    /** A load that gets more warnings fails with 6232; -1 for any number. */
    public void setWarningTolerance(long value) throws SQLException
    {
        warningTolerance = value;
    }

    public String getCodePage() throws SQLException
    {
        return codePage;
    }

    /** The character set of the CSV, log and discard files; UTF-8 when none is set. */
    public void setCodePage(String value) throws SQLException
    {
        codePage = value;
    }

    public long getReadBufferSize() throws SQLException
    {
        return readBufferSize;
    }

    /** The kilobytes read from a CSV file at a time. */
    public void setReadBufferSize(long value) throws SQLException
    {
        readBufferSize = value;
    }

    public long getBatchSize() throws SQLException
    {
        return batchSizeLimit;
    }

    public void setBatchSize(long value) throws SQLException
    {
        batchSizeLimit = value;
    }

    /** The number of the first row loaded, from 1. */
    public long getStartPosition() throws SQLException
    {
        return rowOffset + 1;
    }

    public void setStartPosition(long value) throws SQLException
    {
        // Values below 1 mean the first row: 0 and 1 both skip nothing, and 5 skips 4 rows.
        rowOffset = Math.max(value - 1, 0);
    }

    public long getNumRows() throws SQLException
    {
        return maxRows;
    }

    public void setNumRows(long value) throws SQLException
    {
        maxRows = value;
    }

    public String getLogFile() throws SQLException
    {
        return logFile;
    }

    /** The file a load writes its refused rows and its messages to; null for none. */
    public void setLogFile(String value) throws SQLException
    {
        logFile = value;
    }

    public String getDiscardFile() throws SQLException
    {
        return discardFile;
    }

    /** The file a load from a CSV file writes the records it refused to, in CSV; null for none. */
    public void setDiscardFile(String value) throws SQLException
    {
        discardFile = value;
    }

    public String getConfigFile() throws SQLException
    {
        return configFile;
    }

    public void setConfigFile(String value) throws SQLException
    {
        configFile = value;
    }

    public void setBulkLoadFieldDelimiter(String value) throws SQLException
    {
        fieldDelimiter = value;
    }

    public String getBulkLoadFieldDelimiter() throws SQLException
    {
        return fieldDelimiter;
    }

    /** The text that ends a record; null for a line end. */
    public void setBulkLoadRecordDelimiter(String value) throws SQLException
    {
        recordDelimiter = value;
    }

    public String getBulkLoadRecordDelimiter() throws SQLException
    {
        return recordDelimiter;
    }

    /** The settings by the names of their setters, without set. */
    public Properties getProperties() throws SQLException
    {
        Properties p = new Properties();
        put(p, "tableName", targetTable);
        put(p, "timeout", timeout);
        put(p, "characterThreshold", characterThreshold);
        put(p, "binaryThreshold", binaryThreshold);
        put(p, "errorTolerance", errorTolerance);
        put(p, "warningTolerance", warningTolerance);
        put(p, "codePage", codePage);
        put(p, "readBufferSize", readBufferSize);
        put(p, "batchSize", batchSizeLimit);
        put(p, "startPosition", getStartPosition());
        put(p, "numRows", maxRows);
        put(p, "logFile", logFile);
        put(p, "discardFile", discardFile);
        put(p, "configFile", configFile);
        put(p, "bulkLoadFieldDelimiter", fieldDelimiter);
        put(p, "bulkLoadRecordDelimiter", recordDelimiter);
        return p;
    }

    private static void put(Properties p, String name, Object value)
    {
        // Null settings are left out, so passing the result to setProperties leaves them as they
        // are.
        if (value != null)
            p.setProperty(name, value.toString());
    }

    /** Sets the settings value names, as getProperties names them; others keep their values. */
    public void setProperties(Properties value) throws SQLException
    {
        // Unknown names are ignored. A non-numeric value for a number setting throws
        // NumberFormatException, and the settings applied before it stay.
        for (String name : value.stringPropertyNames())
        {
            String v = value.getProperty(name);
            switch (name)
            {
            case "tableName": setTableName(v); break;
            case "timeout": setTimeout(Long.parseLong(v)); break;
            case "characterThreshold": setCharacterThreshold(Long.parseLong(v)); break;
            case "binaryThreshold": setBinaryThreshold(Long.parseLong(v)); break;
            case "errorTolerance": setErrorTolerance(Long.parseLong(v)); break;
            case "warningTolerance": setWarningTolerance(Long.parseLong(v)); break;
            case "codePage": setCodePage(v); break;
            case "readBufferSize": setReadBufferSize(Long.parseLong(v)); break;
            case "batchSize": setBatchSize(Long.parseLong(v)); break;
            case "startPosition": setStartPosition(Long.parseLong(v)); break;
            case "numRows": setNumRows(Long.parseLong(v)); break;
            case "logFile": setLogFile(v); break;
            case "discardFile": setDiscardFile(v); break;
            case "configFile": setConfigFile(v); break;
            case "bulkLoadFieldDelimiter": setBulkLoadFieldDelimiter(v); break;
            case "bulkLoadRecordDelimiter": setBulkLoadRecordDelimiter(v); break;
            }
        }
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return warnings.getFirst();
    }

    public void clearWarnings() throws SQLException
    {
        warnings.clear();
    }

    public long load(String value) throws SQLException
    {
        return load(new File(value));
    }

    /**
     * Loads the records of a CSV file from the start position; the configuration file, when
     * there is one, names the table columns they fill.
     */
    public long load(File value) throws SQLException
    {
        begin();
        requireTable();
        Properties config = readConfig(configFor(value), false);
        StringBuilder names = new StringBuilder();
        // The names follow the file's column order, for example (A, "first name").
        for (int i = 1; config != null && i <= columnCount(config); i++)
            names.append(i == 1 ? "(" : ", ").append(identifier(config.getProperty("column." + i + ".name")));
        // With no configuration file, the source does not name its columns.
        loadOptions = names.length() == 0 ? "" : names.append(')').toString();
        return run(openCsv(value), value.getName(), value);
    }

    /** Loads the rows of rs from the start position into the columns of the same names. */
    public long load(ResultSet rs) throws SQLException
    {
        begin();
        requireTable();
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder names = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++)
            names.append(i == 1 ? "(" : ", ").append(identifier(md.getColumnLabel(i)));
        loadOptions = names.append(')').toString();
        return run(new BaseRowReader.ResultSetReader(rs, errors), "ResultSet", null);
    }

    /** A column name as SQL names it: as it is when it is a plain identifier, else quoted. */
    private static String identifier(String name)
    {
        // For example, order_id stays as it is and a"b becomes "a""b".
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Runs the load over reader: the rows before the start position are skipped, refused rows
     * are logged, and those of a CSV file copied to the discard file.
     */
    private long run(BaseRowReader reader, String context, File csv) throws SQLException
    {
        // Spaces and quotes become underscores, so my file.csv gives my_file.csv.
        session = new LoadSession(context.replaceAll("[\\s\"]", "_"), errors);
        source = reader;
        // Reset for each load, so failures from an earlier load are not counted or discarded
        // again.
        failureCount = 0;
        failedRowNumbers = new TreeSet<Long>();
        try
        {
            // The log file is overwritten, not appended to, by each load.
            errorLog = logFile == null ? null : writer(new File(logFile));
            // Skipping stops early if the source has fewer rows than the offset.
            for (long i = 0; i < rowOffset && reader.advance(); i++)
            {
            }
            reader.load = this;
            return executeBulkInsert();
        }
        finally
        {
            // The finally blocks are nested so that the log is closed and source cleared even when
            // closing the reader or writing the discards fails. A failure to close the log
            // replaces any earlier exception.
            try
            {
                reader.close();
                // Only a CSV load has discards: the file is read again to copy the refused
                // records.
                if (csv != null && discardFile != null)
                    writeDiscards(csv);
            }
            finally
            {
                source = null;
                if (errorLog != null)
                {
                    Writer log = errorLog;
                    errorLog = null;
                    try
                    {
                        log.close();
                    }
                    catch (IOException e)
                    {
                        throw errors.wrap(e);
                    }
                }
            }
        }
    }

    /** Copies the records of csv whose numbers failedRowNumbers has to the discard file. */
    private void writeDiscards(File csv) throws SQLException
    {
        BaseRowReader.CsvReader in = openCsv(csv);
        try
        {
            Writer out = writer(new File(discardFile));
            try
            {
                Iterator<Long> failed = failedRowNumbers.iterator();
                // run makes the collection a TreeSet, so numbers come in ascending order, the
                // order the file is re-read in; 0 means none are left.
                long wanted = failed.hasNext() ? failed.next().longValue() : 0;
                while (wanted > 0 && in.advance())
                    if (in.rowNumber == wanted)
                    {
                        writeRecord(out, in.getRecord());
                        wanted = failed.hasNext() ? failed.next().longValue() : 0;
                    }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
        finally
        {
            in.close();
        }
    }

    public long export(String value) throws SQLException
    {
        return export(new File(value));
    }

    /** Writes the rows of the table to a CSV file, and its configuration file beside it. */
    public long export(File file) throws SQLException
    {
        begin();
        requireTable();
        Statement st = connection.createStatement();
        try
        {
            // Uses the connection's own statement, closed below; targetTable goes into the SQL as
            // it is.
            return write(st.executeQuery("SELECT * FROM " + targetTable), file);
        }
        finally
        {
            st.close();
        }
    }

    /** Writes the rows of rs to a CSV file, and its configuration file beside it. */
    public long export(ResultSet rs, File file) throws SQLException
    {
        begin();
        // Needs no table name, and rs is left open.
        return write(rs, file);
    }

    /**
     * Writes the rows of rs as CSV records: binary values in hexadecimal, dates, times and
     * timestamps as JDBC escapes write them, nulls as empty fields. Returns the rows written.
     */
    private long write(ResultSet rs, File file) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        Properties config = new Properties();
        // Written as columns=N, then column.i.name, .type, .precision and .scale for i from 1 to
        // N; load and validateTableFromFile read this format back.
        config.setProperty("columns", String.valueOf(count));
        for (int i = 1; i <= count; i++)
        {
            config.setProperty("column." + i + ".name", md.getColumnLabel(i));
            config.setProperty("column." + i + ".type", typeName(md.getColumnType(i)));
            config.setProperty("column." + i + ".precision", String.valueOf(md.getPrecision(i)));
            config.setProperty("column." + i + ".scale", String.valueOf(md.getScale(i)));
        }
        long rows = 0;
        try
        {
            // Written before the data and overwritten if it exists; when a configuration file is
            // set, it is written there.
            OutputStream configOut = new FileOutputStream(configFor(file));
            try
            {
                config.store(configOut, null);
            }
            finally
            {
                configOut.close();
            }
            Writer out = writer(file);
            try
            {
                // One array serves every row; each field is overwritten for each row.
                String[] values = new String[count];
                while (rs.next())
                {
                    // Checked before each row, so a long export stops once it exceeds the timeout
                    // or warning tolerance.
                    checkLimits();
                    for (int i = 1; i <= count; i++)
                    {
                        Object value;
                        switch (md.getColumnType(i))
                        {
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.BLOB:
                            byte[] bytes = rs.getBytes(i);
                            value = bytes == null ? null : HexUtil.toHexString(bytes, bytes.length);
                            break;
                        case Types.DATE:
                            value = rs.getDate(i);
                            break;
                        case Types.TIME:
                            value = rs.getTime(i);
                            break;
                        case Types.TIMESTAMP:
                            value = rs.getTimestamp(i);
                            break;
                        default:
                            value = rs.getString(i);
                        }
                        // Date, Time and Timestamp print as yyyy-mm-dd, hh:mm:ss and yyyy-mm-dd
                        // hh:mm:ss.fffffffff.
                        values[i - 1] = value == null ? null : value.toString();
                    }
                    writeRecord(out, values);
                    rows++;
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
        return rows;
    }

    /**
     * One CSV record: a field that holds a delimiter, a quote or a line end, and the empty
     * string, in double quotes; null as an empty field.
     */
    private void writeRecord(Writer out, String[] values) throws IOException
    {
        // Records end in "\n" unless a record delimiter is set.
        String end = recordDelimiter == null ? "\n" : recordDelimiter;
        for (int i = 0; i < values.length; i++)
        {
            String v = values[i];
            if (i > 0)
                out.write(fieldDelimiter);
            if (v == null)
                continue;
            // Quoting the empty string keeps it apart from null. With the comma as delimiter,
            // {"1", null, "", "a,b"} gives 1,,"","a,b", and say "x" gives "say ""x""".
            if (v.isEmpty() || v.contains(fieldDelimiter) || v.contains(end) || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0
                    || v.indexOf('\r') >= 0)
                out.write('"' + v.replace("\"", "\"\"") + '"');
            else
                out.write(v);
        }
        out.write(end);
    }

    /**
     * Compares the columns of the configuration file that is set with those of the table. The
     * result has an entry for each column of the file that the table lacks, or whose type is of
     * another kind (character, number, date and time, binary, boolean) in the table: the
     * column's name and what is wrong. It is empty when the file fits the table.
     */
    public Properties validateTableFromFile() throws SQLException
    {
        begin();
        requireTable();
        // Validation needs a configuration file that has been set; it does not use the name
        // derived from the CSV file.
        if (configFile == null)
            throw errors.createException(6235);
        // Required here, so a missing file fails instead of giving an empty result.
        Properties config = readConfig(new File(configFile), true);
        HashMap<String, Integer> types = new HashMap<String, Integer>();
        PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + targetTable);
        try
        {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                types.put(md.getColumnName(i).toUpperCase(), Integer.valueOf(md.getColumnType(i)));
        }
        finally
        {
            ps.close();
        }
        Properties result = new Properties();
        BaseMessages messages = errors.getMessages();
        for (int i = 1; i <= columnCount(config); i++)
        {
            String name = config.getProperty("column." + i + ".name");
            String typeName = config.getProperty("column." + i + ".type");
            // The type may be a Types code or a JDBCType name, as export writes it; an unknown
            // name throws IllegalArgumentException.
            int type = typeName.matches("-?[0-9]+") ? Integer.parseInt(typeName) : JDBCType.valueOf(typeName).getVendorTypeNumber();
            Integer tableType = types.get(name.toUpperCase());
            if (tableType == null)
                result.setProperty(name, messages.getMessage(6236, new String[] { name, targetTable }, false));
            else if (kind(type) != kind(tableType.intValue()))
                result.setProperty(name, messages.getMessage(6237, new String[] { name, typeName, typeName(tableType.intValue()) },
                    false));
        }
        return result;
    }

    /** The name of a java.sql.Types code, or the code when it has none. */
    private static String typeName(int type)
    {
        try
        {
            return JDBCType.valueOf(type).getName();
        }
        catch (IllegalArgumentException e)
        {
            return String.valueOf(type);
        }
    }

    /** The kind of a java.sql.Types code: character, number, date and time, binary or boolean. */
    private static int kind(int type)
    {
        switch (type)
        {
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
        case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
            return 1;
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT:
        case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            return 2;
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
            return 3;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return 4;
        case Types.BIT: case Types.BOOLEAN:
            return 5;
        default:
            // Other codes are their own kind, so they match only the same code.
            return type;
        }
    }

    /**
     * The configuration file beside a CSV file: the one set, or the CSV file's name with
     * .properties for its extension.
     */
    private File configFor(File csv)
    {
        if (configFile != null)
            return new File(configFile);
        String name = csv.getName();
        int dot = name.lastIndexOf('.');
        // data.csv gives data.properties and a.b.csv gives a.b.properties, in the same directory;
        // with the dot first, .hidden gives .hidden.properties.
        return new File(csv.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".properties");
    }

    /** The configuration in file; null when there is no such file and it is not required. */
    private Properties readConfig(File file, boolean required) throws SQLException
    {
        // A required file that is missing fails when it is opened, and that failure is wrapped.
        if (!file.isFile() && !required)
            return null;
        Properties config = new Properties();
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                config.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
        // columns must be digits only; otherwise the file is refused with 6240, naming its path.
        if (!config.getProperty("columns", "").matches("[0-9]+"))
            throw errors.createException(6240, new String[] { file.getPath() }, "HY000");
        return config;
    }

    private static int columnCount(Properties config)
    {
        return Integer.parseInt(config.getProperty("columns"));
    }

    private BaseRowReader.CsvReader openCsv(File file) throws SQLException
    {
        try
        {
            // Kilobytes become characters and are capped at Integer.MAX_VALUE: the default 2048
            // gives 2097152.
            return new BaseRowReader.CsvReader(new InputStreamReader(new FileInputStream(file), charset()),
                (int) Math.min(readBufferSize * 1024, Integer.MAX_VALUE), fieldDelimiter, recordDelimiter, errors);
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
    }

    private Writer writer(File file) throws SQLException
    {
        try
        {
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset()));
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
    }

    private Charset charset()
    {
        // An unknown name makes Charset.forName throw an unchecked exception.
        return codePage == null ? StandardCharsets.UTF_8 : Charset.forName(codePage);
    }

    /** Starts an operation: the object and the connection must be open; warnings are cleared. */
    private void begin() throws SQLException
    {
        if (closed)
            throw errors.createException(6234);
        connection.checkClosed();
        warnings.clear();
        // Each operation restarts the timeout clock.
        started = System.currentTimeMillis();
    }

    private void requireTable() throws SQLException
    {
        if (targetTable == null)
            throw errors.createException(6239);
    }

    /** Fails when the operation has run past the timeout, or has more warnings than the tolerance. */
    void checkLimits() throws SQLException
    {
        // The timeout is in seconds: 30 fails once more than 30000 ms have passed.
        if (timeout > 0 && System.currentTimeMillis() - started > timeout * 1000)
            throw errors.createException(6231);
        if (warningTolerance >= 0)
        {
            long count = 0;
            // The chain is counted again on each call.
            for (SQLWarning w = warnings.getFirst(); w != null; w = w.getNextWarning())
                count++;
            // A tolerance of 0 fails at the first warning.
            if (count > warningTolerance)
            {
                // Logged before the exception is thrown, so the log records why the load stopped.
                logMessage("Warning tolerance limit exceeded.\n", null);
                throw errors.createException(6232);
            }
        }
    }

    /** Writes message to the log file; args, which the callers leave null, is not used. */
    protected void logMessage(String message, String[] args) throws SQLException
    {
        if (errorLog == null)
            return;
        try
        {
            errorLog.write(message);
        }
        catch (IOException e)
        {
            throw errors.wrap(e);
        }
    }

    /** Writes the code, SQL state and message of e to the log file. */
    protected void logException(SQLException e) throws SQLException
    {
        // Each field is on its own line, ended by \r\n.
        logMessage("Error code=" + e.getErrorCode() + "\r\nSQL state=" + e.getSQLState() + "\r\nMessage=" + e.getMessage()
            + "\r\n", null);
    }
}
