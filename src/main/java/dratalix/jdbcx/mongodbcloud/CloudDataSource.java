/*
 * Holds the connection settings of a cloud data source and carries them through JNDI. The
 * constructor sets each default, and each string setter puts its default back when given null.
 * implAddProperties writes the settings into a Reference that CloudDataSourceFactory reads back,
 * and implGetPropertyNameValuePairs renders the same names as a semicolon-separated string through
 * append. initializeLogging joins logConfigFile with the database name the subclass reports to
 * build spy attributes before the base class sets up logging.
 */
package dratalix.jdbcx.mongodbcloud;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import dratalix.jdbc.mongodbcloud.CloudConnection;
import dratalix.jdbcx.mongodbbase.BaseDataSource;

public abstract class CloudDataSource extends BaseDataSource
{
  private static final long serialVersionUID = 1L;

  public CloudDataSource()
  {
    // stmtCallLimit copies defaultStmtCallLimit once, here; both property writers leave the limit
    // out while the two stay equal.
    defaultStmtCallLimit = 0;
    stmtCallLimit = defaultStmtCallLimit;
    stmtCallLimitBehavior = "ErrorAlways";
    configOptions = "";
    createMap = "NotExist";
    fetchSize = CloudConnection.defaultFetchSize;
    transactionMode = "NoTransactions";
    logConfigFile = "ddlogging.properties";
    // fetchSize 100, refreshDirtyCache 1 and resultMemorySize -1 are the values implAddProperties and
    // implGetPropertyNameValuePairs leave out, so these must match those checks.
    refreshDirtyCache = 1;
    resultMemorySize = -1;
    schemaMap = "";
  }

  /**
   * Subclasses supply the name passed into the logger spec; within this class only
   * initializeLogging calls it.
   */
  protected abstract String getActualDatabaseName();

  @Override
  protected void initializeLogging()
  {
    String databaseName = getActualDatabaseName();
    // A built spec is applied only when no spy attributes were set, so an explicit
    // setSpyAttributes call wins; the base logging setup then runs with whichever value is set.
    String finalSpy = CloudConnection.buildLoggerSpec(logConfigFile, databaseName);
    if(finalSpy != null && getSpyAttributes() == null)
      setSpyAttributes(finalSpy);
    super.initializeLogging();
  }

  public void setStmtCallLimit(int newValue)
  {
    // No range check is made; any int is stored and later written out unless it equals the
    // default.
    stmtCallLimit = newValue;
  }

  public int getStmtCallLimit()
  {
    return stmtCallLimit;
  }

  public void setFetchSize(int newValue)
  {
    fetchSize = newValue;
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  public int getRefreshDirtyCache()
  {
    return refreshDirtyCache;
  }

  public void setRefreshDirtyCache(int newValue)
  {
    refreshDirtyCache = newValue;
  }

  public void setStmtCallLimitBehavior(String newValue)
  {
    // Mapping null back to the constructor default keeps this field non-null when it is set
    // through the setter, and the other string setters below do the same.
    if(newValue == null)
      stmtCallLimitBehavior = "ErrorAlways";
    else
      stmtCallLimitBehavior = newValue;
  }

  public String getStmtCallLimitBehavior()
  {
    return stmtCallLimitBehavior;
  }

  public boolean getReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public String getConfigOptions()
  {
    return configOptions;
  }

  public void setConfigOptions(String configOptions)
  {
    if(configOptions == null)
      this.configOptions = "";
    else
      this.configOptions = configOptions;
  }

  public String getCreateDb()
  {
    // createDb is another name for createMap; both reach the one field, and the Reference carries
    // it only as createmap.
    return getCreateMap();
  }

  public void setCreateDb(String newValue)
  {
    setCreateMap(newValue);
  }

  public String getCreateMap()
  {
    return createMap;
  }

  public void setCreateMap(String newValue)
  {
    if(newValue == null)
      createMap = "NotExist";
    else
      createMap = newValue;
  }

  public String getTransactionMode()
  {
    return transactionMode;
  }

  public void setTransactionMode(String newValue)
  {
    if(newValue == null)
      transactionMode = "NoTransactions";
    else
      transactionMode = newValue;
  }

  public String getLogConfigFile()
  {
    return logConfigFile;
  }

  public void setLogConfigFile(String newValue)
  {
    if(newValue == null)
      logConfigFile = "ddlogging.properties";
    else
      logConfigFile = newValue;
  }

  public int getResultMemorySize()
  {
    return resultMemorySize;
  }

  public void setResultMemorySize(int newValue)
  {
    resultMemorySize = newValue;
  }

  public void setSchemaMap(String newValue)
  {
    if(newValue == null)
      schemaMap = "";
    else
      schemaMap = newValue;
  }

  public String getSchemaMap()
  {
    return schemaMap;
  }

  public String getSchemaDefinition()
  {
    // schemaDefinition reaches schemaMap the same way, and only schemamap is written out.
    return getSchemaMap();
  }

  public void setSchemaDefinition(String newValue)
  {
    setSchemaMap(newValue);
  }

  /**
   * Integer values equal to their defaults are skipped, so a factory reading the reference keeps
   * the constructor default.
   */
  @Override
  protected void implAddProperties(Reference ref)
  {
    if(stmtCallLimit != defaultStmtCallLimit)
      ref.add(new StringRefAddr("stmtcalllimit", Integer.toString(stmtCallLimit)));
    // String settings and readonly are always written, readonly as true or false.
    ref.add(new StringRefAddr("stmtcalllimitbehavior", stmtCallLimitBehavior));
    ref.add(new StringRefAddr("readonly", Boolean.toString(readOnly)));
    ref.add(new StringRefAddr("configoptions", configOptions));
    ref.add(new StringRefAddr("createmap", createMap));
    // fetchSize is compared with the connection class's default rather than a field of this class.
    if(fetchSize != CloudConnection.defaultFetchSize)
      ref.add(new StringRefAddr("fetchsize", Integer.toString(fetchSize)));
    if(refreshDirtyCache != 1)
      ref.add(new StringRefAddr("refreshdirtycache", Integer.toString(refreshDirtyCache)));
    if(resultMemorySize != -1)
      ref.add(new StringRefAddr("resultmemorysize", Integer.toString(resultMemorySize)));
    ref.add(new StringRefAddr("transactionmode", transactionMode));
    ref.add(new StringRefAddr("logconfigfile", logConfigFile));
    ref.add(new StringRefAddr("schemamap", schemaMap));
  }

  @Override
  protected String implGetPropertyNameValuePairs()
      throws SQLException
  {
    // Names and order match implAddProperties, so both forms carry the same settings.
    StringBuffer buildtmp = new StringBuffer();
    if(stmtCallLimit != defaultStmtCallLimit)
      append(buildtmp, "stmtcalllimit", Integer.toString(stmtCallLimit));
    append(buildtmp, "stmtcalllimitbehavior", stmtCallLimitBehavior);
    append(buildtmp, "readonly", Boolean.toString(readOnly));
    append(buildtmp, "configoptions", configOptions);
    append(buildtmp, "createmap", createMap);
    if(fetchSize != CloudConnection.defaultFetchSize)
      append(buildtmp, "fetchsize", Integer.toString(fetchSize));
    if(refreshDirtyCache != 1)
      append(buildtmp, "refreshdirtycache", Integer.toString(refreshDirtyCache));
    if(resultMemorySize != -1)
      append(buildtmp, "resultmemorysize", Integer.toString(resultMemorySize));
    append(buildtmp, "transactionmode", transactionMode);
    append(buildtmp, "logconfigfile", logConfigFile);
    append(buildtmp, "schemamap", schemaMap);
    return buildtmp.toString();
  }

  /**
   * Joins pairs as name=value separated by ';', so "a=1" followed by b,2 becomes "a=1;b=2"; a value
   * holding ';', '=' or a quote goes in double quotes with each '"' doubled, as the driver reads a
   * URL.
   */
  protected static void append(StringBuffer buildtmp, String name, String value)
  {
    // The separator goes only between pairs, so the first pair has no leading ';'.
    if(buildtmp.length() > 0)
      buildtmp.append(";");
    // A value with a single quote is quoted too, though only double quotes are doubled:
    // configoptions x=1 becomes configoptions="x=1", and a"b becomes "a""b".
    if(value.indexOf(';') < 0 && value.indexOf('=') < 0 && value.indexOf('"') < 0 && value.indexOf('\'') < 0)
      buildtmp.append(name + "=" + value);
    else
      buildtmp.append(name + "=\"" + value.replace("\"", "\"\"") + "\"");
  }

  private static String revision = "$Revision: #7 $";
  protected int defaultStmtCallLimit;
  int stmtCallLimit;
  String stmtCallLimitBehavior;
  boolean readOnly;
  String configOptions;
  String createMap;
  int fetchSize;
  String transactionMode;
  String logConfigFile;
  int refreshDirtyCache;
  int resultMemorySize;
  public String schemaMap;
}
