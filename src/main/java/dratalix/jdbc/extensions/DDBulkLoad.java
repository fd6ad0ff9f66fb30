/*
 * Declares the operations of a bulk-load object: paired getters and setters for its settings
 * (table name, character and binary thresholds, error and warning tolerances, code page, read
 * buffer and batch sizes, start position and row count, log, discard and config files, a
 * Properties bundle, field and record delimiters), plus load and export entry points and
 * JDBC-style warning access. Implementations come from DDBulkLoadFactory.getInstance.
 */
package dratalix.jdbc.extensions;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

public interface DDBulkLoad
{
    public static final String	footprint = "$Revision: #1 $";

    /**
     * Unlike every other member, close declares no SQLException.
     */
    public void close();

    public long getTimeout() throws SQLException;
    /**
     * Per its parameter name, the timeout is in seconds.
     */
    public void setTimeout(long seconds) throws SQLException;

    public String getTableName() throws SQLException;
    public void setTableName(String value) throws SQLException;

    public long getCharacterThreshold() throws SQLException;
    public void setCharacterThreshold(long value) throws SQLException;

    public long getBinaryThreshold() throws SQLException;
    public void setBinaryThreshold(long value) throws SQLException;

    public long getErrorTolerance() throws SQLException;
    public void setErrorTolerance(long value) throws SQLException;

    public long getWarningTolerance() throws SQLException;
    public void setWarningTolerance(long value) throws SQLException;

    public String getCodePage() throws SQLException;
    public void setCodePage(String value) throws SQLException;

    public long getReadBufferSize() throws SQLException;
    public void setReadBufferSize(long value) throws SQLException;

    public long getBatchSize() throws SQLException;
    public void setBatchSize(long value) throws SQLException;

    public long getStartPosition() throws SQLException;
    public void setStartPosition(long value) throws SQLException;

    public long getNumRows() throws SQLException;
    public void setNumRows(long value) throws SQLException;

    public String getLogFile() throws SQLException;
    public void setLogFile(String value) throws SQLException;

    public String getDiscardFile() throws SQLException;
    public void setDiscardFile(String value) throws SQLException;

    public String getConfigFile() throws SQLException;
    public void setConfigFile(String value) throws SQLException;
    
    public Properties getProperties() throws SQLException;
    public void setProperties(Properties value) throws SQLException;

    /**
     * Each load overload takes a different source (a String, a File or an open ResultSet) and
     * returns a long.
     */
    public long load(String value) throws SQLException;
    public long load(File value) throws SQLException;
    public long load(ResultSet rs) throws SQLException;

    /**
     * Exports are given a String, a File, or a ResultSet together with a target File, and return a
     * long.
     */
    public long export(String value) throws SQLException;
    public long export(ResultSet rs, File file) throws SQLException;
    public long export(File file) throws SQLException;

    /**
     * Takes no argument and returns its findings as Properties.
     */
    public Properties validateTableFromFile() throws SQLException;

    /**
     * Follows the java.sql pattern of a SQLWarning chain that clearWarnings resets.
     */
    public SQLWarning getWarnings() throws SQLException;
    public void clearWarnings() throws SQLException;

    public void setBulkLoadFieldDelimiter(String value) throws SQLException;
    public String getBulkLoadFieldDelimiter() throws SQLException;

    public void setBulkLoadRecordDelimiter(String value) throws SQLException;
    public String getBulkLoadRecordDelimiter() throws SQLException;
}
