/*
 * Abstract JDBC connection that builds, owns and drives a CloudSession engine, with subclasses
 * supplying message texts. open() copies the adapter, connection string, user, create and
 * persistence options into a PersistentProperties. resolveConfigPath and validateConfigPath turn
 * the schema map and database name into a config path, which is returned without its ".config"
 * suffix. applyConnectionProperties then parses the remaining options into fields and opens the
 * engine, so every method that dereferences engine needs open() to have succeeded and close() not
 * to have run. The transaction methods act according to transactionMode, turn EngineException and
 * DriverCheckedException into SQLException chains, and copy engine warnings into this.warnings
 * after each successful engine call.
 */
package dratalix.jdbc.mongodbcloud;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.mongodbbase.BaseBulkLoad;
import dratalix.jdbc.mongodbbase.BaseConnectionImpl;
import dratalix.jdbc.mongodbbase.BaseDatabaseMetaData;
import dratalix.jdbc.mongodbbase.BaseSqlDialect;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ColumnTypeInfo;
import dratalix.jdbc.mongodbbase.ConnectionProperties;
import dratalix.jdbc.mongodbbase.PropertyDescriptorList;
import dratalix.jdbc.mongodbbase.StatementResult;
import dratalix.jdbc.mongodbbase.WarningList;
import dratalix.mongodbcloud.sql.CloudSession;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.DriverCheckedException;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbutil.BsonException;
import dratalix.mongodbutil.FileLocator;
import dratalix.mongodbutil.PathUtil;
import dratalix.mongodbutil.ResourceProperties;

public abstract class CloudConnection extends BaseConnectionImpl {
  static String revision = "$Revision: #28 $";

  /**
   * Property keys for this.properties; stringProperty treats an empty value like a missing one,
   * but direct get calls do not.
   */
  public static final String propTransactionMode = "transactionmode";

  public static final String propStatementCallLimit = "stmtcalllimit";

  public static final String propStatementCallLimitBehavior = "stmtcalllimitbehavior";

  public static final String propReadOnly = "readonly";

  public static final String propConfigOptions = "configoptions";

  public static final String propCreateDatabase = "createdb";

  public static final String propCreateMap = "createmap";

  public static final String propFetchSize = "fetchsize";

  public static final String propLogConfigFile = "logconfigfile";

  public static final String propEnableScrollableResultSets = "enablescrollableresultsets";

  public static final String propResultMemoryRows = "resultmemoryrows";

  public static final String propQueryEvaluationMode = "queryevaluationmode";

  public static final String propAsyncQueueSize = "asyncqueuesize";

  public static final String propResultMemorySize = "resultmemorysize";

  public static final String propFetchMemorySize = "fetchmemorysize";

  public static final String propSqlEngineMode = "sqlenginemode";

  public static final String propServerPortNumber = "serverportnumber";

  public static final String propServerHostName = "serverHostName";

  public static final String propPersistenceInfo = "persistenceInfo";

  public static final String propPersistenceId = "persistenceID";

  public static final String propDisableFeatures = "disableFeatures";

  public static final String propClientTimezone = "clientTimezone";

  public static final String propAppWorkarounds = "appworkarounds";

  public static final String propEnableStreaming = "enablestreaming";

  public static final String propSchemaMap = "schemamap";

  public static final String propSchemaDefinition = "schemadefinition";

  public static final String propAllowRelativeSchemaMap = "allowrelativeschemamap";

  public static final String propAllowRelativeSchemaDefinition = "allowrelativeschemadefinition";


  /**
   * applyConnectionProperties matches these names ignoring case and maps direct to 0, server to 1,
   * directserial to 2 and broker to 3; any other value fails the connection.
   */
  public static final String sqlEngineServer = "server";

  public static final String sqlEngineDirect = "direct";

  public static final String sqlEngineDirectSerial = "directserial";

  public static final String sqlEngineBroker = "broker";

  public static final String defaultSqlEngineMode = sqlEngineDirect;

  /**
   * Text form of the same 9001 that applyConnectionProperties uses when serverportnumber is
   * missing or not numeric.
   */
  public static final String defaultServerPort = Integer.toString(9001);

  public static final String defaultServerHost = "localhost";



  /**
   * ReturnResults becomes limit behavior 2; ErrorAlways and every unrecognized value become
   * defaultLimitBehavior, 1.
   */
  public static final String behaviorReturnResults = "ReturnResults";

  public static final String behaviorErrorAlways = "ErrorAlways";


  /**
   * Matched ignoring case; a value that is neither BatchEmulated nor Ignore, including a
   * misspelling, becomes the NoTransactions code.
   */
  public static final String transactionModeBatchEmulated = "BatchEmulated";

  public static final String transactionModeIgnore = "Ignore";

  public static final String transactionModeNoTransactions = "NoTransactions";

  public static final String defaultTransactionMode = transactionModeNoTransactions;

  static final int transactionBatchEmulatedCode = 0;

  static final int transactionIgnoreCode = 1;

  static final int transactionNoneCode = 2;


  /**
   * Only these two values of enablescrollableresultsets are accepted; only scrollableMode makes
   * supportsScrollableResultSets return true.
   */
  static final int scrollForwardOnly = 1;

  static final int scrollableMode = 3;

  public static final String emptyString = "";

  public static final String notExistOption = "NotExist";

  public static final int defaultFetchSize = 100;

  public static final int defaultLimitBehavior = 1;

  /**
   * Null until applyConnectionProperties opens the session and again after close().
   */
  CloudSession engine;

  /**
   * Makes close() run its work once; the finalizer and an explicit close can both call it.
   */
  boolean closed;

  /**
   * Set from fetchsize in applyConnectionProperties; never negative once that method returns.
   */
  private int fetchSize;

  private int transactionMode;



  /**
   * Stays forward-only unless enablescrollableresultsets is given.
   */
  private int scrollableModeValue = scrollForwardOnly;

  /**
   * Also the default text shown for stmtcalllimit in addUrlProperties and the fallback passed to
   * the engine.
   */
  protected int statementCallLimit = 0;

  /**
   * Created lazily by getCalendar unless setCalendarTimeZone ran first.
   */
  private Calendar calendar;

  /**
   * Engine mode code 0 to 3 as chosen in applyConnectionProperties; passed to CloudSession.open.
   */
  int sqlEngine;



  /**
   * Written by resolveConfigPath and read by validateConfigPath, so validating a relative path
   * directly without resolving first sees the previous or default value.
   */
  public boolean relativeSchemaAllowed;

  /**
   * Closes the engine if the connection is collected while still open; any SQLException is dropped
   * because finalize cannot report it.
   */
  @Override
  protected void finalize() {
    try {
      close();
    } catch (SQLException exception) {
    }
  }

  // Builds the logging writer spec for the given logging configuration; null when FINER logging is off
  public static String buildLoggerSpec(String filespec, String loggingDir) {

    // Logging is prepared before the check, so it happens even when null is returned. The logger
    // name ends in the last element of the resolved directory, for example a directory resolving
    // to /var/logs/app gives datadirect.jdbc.cloud.app.
    EngineSession.prepareLogging(filespec, loggingDir);
    File f = FileLocator.resolve(loggingDir);
    String fileName = f.getName();


    String loggerName = "datadirect.jdbc.cloud." + fileName;


    Logger l = Logger.getLogger(loggerName);

    if (!l.isLoggable(Level.FINER)) {

      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("(log=(generic)dratalix.jdbc.mongodbcloud.CloudCommonLoggingWriter:").append(loggerName);
    // With FINEST enabled the result is
    // "(log=(generic)dratalix.jdbc.mongodbcloud.CloudCommonLoggingWriter:<logger>;logIS=yes)";
    // with only FINER it lacks ";logIS=yes".
    if (l.isLoggable(Level.FINEST)) {
      sb.append(";logIS=yes");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * open() passes this empty name to resolveConfigPath, so wherever the catalog is appended it
   * adds nothing.
   */
  @Override
  protected String getCatalogName() throws SQLException {

    return emptyString;
  }

  @Override
  public void close() throws SQLException {

    if (closed)
      return;
    if (engine != null) {
      engine.close();
    }
    engine = null;
    closed = true;
  }

  @Override
  public boolean supportsBatchExecution() {
    return true;
  }

  @Override
  protected boolean supportsPreparedStatements() {
    return true;
  }

  @Override
  protected BaseDatabaseMetaData createDatabaseMetaData() throws SQLException {
    return new CloudDatabaseMetaData(this);
  }

  /**
   * Both arguments are ignored; scrolling is decided by supportsScrollableResultSets instead.
   */
  @Override
  protected StatementResult createStatementResult(int resultSetType, int resultSetConcurrency) throws SQLException {
    return new MongoStatementResult(this);
  }

  @Override
  public BaseSqlDialect createDialect() throws SQLException {

    return new SqlDialect(this);
  }

  @Override
  public BaseBulkLoad createBulkLoad() {

    return new BulkInsert(this);
  }


  @Override
  protected void addUrlProperties(PropertyDescriptorList urlProps) {
    // Choice list for the boolean readonly property.
    String options[] = new String[] { "false", "true" };

    urlProps.add("user", "user ID", "", null, true);


    urlProps.add("password", "Password", "", null, true);


    urlProps.add("databaseName", "Database Name", "", null, false);


    // The default text is taken from statementCallLimit when this runs, "0" unless a subclass
    // changed the field first.
    urlProps.add(propStatementCallLimit, "Statement Call Limit", Integer.toString(statementCallLimit), null, false);


    urlProps.add(propStatementCallLimitBehavior, "Statement Call Limit Behavior", behaviorErrorAlways,
        new String[] { behaviorReturnResults, behaviorErrorAlways }, false);


    urlProps.add(propReadOnly, "Read Only", "false", options, false);

    urlProps.add(propConfigOptions, "Config Options", "", null, false);

    urlProps.add(propCreateDatabase, "Create Database", notExistOption, new String[] { notExistOption, "ForceNew", "No" }, false);


    // createmap is empty when not given: createdb, the same setting, then decides
    urlProps.add(propCreateMap, "Create Map", emptyString, new String[] { notExistOption, "ForceNew", "No" }, false);


    urlProps.add(propFetchSize, "Fetch Size", Integer.toString(defaultFetchSize), null, false);


    urlProps.add(propTransactionMode, "Transaction Mode", defaultTransactionMode,
        new String[] { transactionModeBatchEmulated, transactionModeNoTransactions, transactionModeIgnore }, false);


    urlProps.add(propLogConfigFile, "Log Config File", "ddlogging.properties", null, false);

    urlProps.add(propSchemaMap, "Schema Map Location", "", null, false);
    // bulkLoadBatchSize is only advertised here; nothing in this class reads it.
    urlProps.add("bulkLoadBatchSize", "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", "10000", null, false);
  }

  @Override
  public void open() throws SQLException {
      PersistentProperties userProperties = new PersistentProperties();
      // Both values are read raw, so a missing one reaches the engine as null.
      String cloudAdapter = this.properties.get("cloudAdapter");
      String cloudConnStr = this.properties.get("cloudconnectionstring");

      userProperties.setProperty(CloudSession.ADAPTER_KEY, cloudAdapter);
      userProperties.setProperty(CloudSession.CONNECTION_STRING_KEY, cloudConnStr);
      // The map is named after its adapter, so every user of the same location opens the same map;
      // the user is named by the identifier extractUserName makes of the user ID.
      userProperties.setProperty(CloudSession.SCHEMA_KEY, cloudAdapter);
      userProperties.setProperty(CloudSession.USER_KEY, extractUserName(this.properties.get("user")));
      userProperties.setProperty(CloudSession.CONFIG_OPTIONS_KEY, stringProperty(propConfigOptions, emptyString));
      userProperties.setProperty(CloudSession.CREATE_DB_KEY, stringProperty(propCreateDatabase, notExistOption));
      userProperties.setProperty(CloudSession.CREATE_MAP_KEY, stringProperty(propCreateMap, emptyString));
      // With a persistence location the engine keeps its files in that database, under the ID.
      String persistenceInfo = this.properties.get(propPersistenceInfo);
      if (persistenceInfo != null && persistenceInfo.length() > 0) {
          userProperties.setProperty(CloudSession.PERSISTENCE_INFO_KEY, persistenceInfo);
          userProperties.setProperty(CloudSession.PERSISTENCE_ID_KEY, stringProperty(propPersistenceId, emptyString));
      }

      // Schema map and database name must be resolved before the engine is opened, because a bad
      // path throws before any session exists.
      applyConnectionProperties(userProperties, resolveConfigPath(this.properties.get("databaseName"), getCatalogName()));
  }
  /**
   * Returns primary unless it is null or empty, for example ("", "b") gives "b" and ("a", "b")
   * gives "a".
   */
  public static String firstNonEmpty(String primary, String secondary) {
      return (primary != null && primary.length() != 0) ? primary : secondary;
  }
  /**
   * schemamap wins over schemadefinition; the result can still be null or empty when neither is
   * set.
   */
  public static String schemaMapLocation(ConnectionProperties urlProperties) {
      String location = urlProperties.get(propSchemaMap);
      if (location == null || location.length() == 0) {
          location = urlProperties.get(propSchemaDefinition);
      }
      return location;
  }
  /**
   * parseBoolean gives false for null and for anything other than "true" in any case, so relative
   * paths are refused by default.
   */
  public static Boolean isRelativeSchemaAllowed(ConnectionProperties urlProperties) {
      String value = urlProperties.get(propAllowRelativeSchemaMap);
      if (null == value || 0 == value.length())
          value = urlProperties.get(propAllowRelativeSchemaDefinition);
      return Boolean.parseBoolean(value);
  }

  /**
   * Four cases. With no schema map and no database name, the base directory of the base connection
   * location plus catalog is used. With no map, an absolute database name is used as is and a
   * relative one goes under PathUtil.baseDirectory(null). A map ending in the separator gets the
   * database name, or else the catalog, appended; for example "/maps/" plus "sales" gives
   * "/maps/sales". Any other map is used unchanged and the database name is ignored.
   */
  public String resolveConfigPath(String databaseName, String catalog) throws SQLException {
    String overrideLocation = schemaMapLocation(this.properties);
    this.relativeSchemaAllowed = isRelativeSchemaAllowed(this.properties);

    if ((overrideLocation == null || overrideLocation.length() == 0) && (databaseName == null || databaseName.length() == 0)) {
      overrideLocation = PathUtil.baseDirectory(this.baseConnection.location) + catalog;
    } else if ((overrideLocation == null || overrideLocation.length() == 0) && databaseName != null) {
      File databaseNameFile = new File(databaseName);
      if (databaseNameFile.isAbsolute()) {
        overrideLocation = databaseNameFile.getAbsolutePath();
      } else {
        overrideLocation = PathUtil.baseDirectory(null) + databaseName;
      }
    } else if (overrideLocation != null && overrideLocation.length() > 0 && overrideLocation.endsWith(File.separator)) {
      if (databaseName != null && databaseName.length() != 0) {
        overrideLocation = overrideLocation + databaseName;
      } else {
        overrideLocation = overrideLocation + catalog;
      }
    }
    return validateConfigPath(overrideLocation);
  }


  /**
   * The ".config" suffix is added only to check the file and is stripped again, so "x" and
   * "x.config" both return "x". The file checks run only when no persistence info is set. Relative
   * paths are refused unless allowed, an existing directory is refused, and a missing parent
   * directory is created.
   */
  public String validateConfigPath(String configPath) throws SQLException {
      if (configPath == null || configPath.length() == 0) {
          throw this.exceptionFactory.createException(7010, "08001");
      }

      if (!configPath.endsWith(".config")) {
          configPath += ".config";
      }

      String persistenceInfo = this.properties.get(propPersistenceInfo);
      if (persistenceInfo == null || persistenceInfo.length() == 0) {
          File configFile = FileLocator.resolve(configPath);
          if (relativeSchemaAllowed || configFile.isAbsolute()) {
              if (configFile.exists()) {
                  if (configFile.isDirectory()) {
                      throw this.exceptionFactory.createException(7007, "08001");
                  }
              } else {
                  File parentDir = configFile.getParentFile();
                  if (null != parentDir) {
                      if (parentDir.exists()) {
                          if (!parentDir.isDirectory()) {
                              throw this.exceptionFactory.createException(7008, new String[]{parentDir.getPath()}, "08001");
                          }
                      } else {
                          boolean created;
                          try {
                              created = parentDir.mkdirs();
                          } catch (Exception ex) {
                              throw this.exceptionFactory.createException(7009, new String[]{parentDir.getPath()}, "08001");
                          }
                          // mkdirs can return false when the directory already exists, for example
                          // when it was created meanwhile, so a false result fails only if there
                          // is still no directory.
                          if (!created && !parentDir.isDirectory()) {
                              throw this.exceptionFactory.createException(7009, new String[]{parentDir.getPath()}, "08001");
                          }
                      }
                  }
              }
          } else {
              throw this.exceptionFactory.createException(7006, "08001");
          }
      }
      return configPath.substring(0, configPath.length() - ".config".length());
  }

   // Appends "name=value;", quoting the value when it contains quotes, '=' or ';'
   protected static void appendProperty(StringBuilder sbProps, String name, String value)
    {
      // A null value writes nothing, not even the name.
      if (value != null) {
        sbProps.append(name);
        sbProps.append("=");

        boolean sawSingle = false;
        boolean sawDouble = false;
        if (value.indexOf('\'') != -1) sawSingle = true;
        if (value.indexOf('"') != -1) sawDouble = true;
        // Examples: a=b becomes name="a=b"; it's becomes name="it's"; say "hi" becomes name='say
        // "hi"'; a value holding both quote kinds is wrapped in single quotes with each single
        // quote doubled, so it's "x" becomes 'it''s "x"'.
        if ((!sawSingle) && (!sawDouble) && (value.indexOf('=') == -1) && (value.indexOf(';') == -1)) {
          sbProps.append(value);
        } else if (!sawDouble) {
          sbProps.append('"');
          sbProps.append(value);
          sbProps.append('"');
        } else if (!sawSingle) {
          sbProps.append('\'');
          sbProps.append(value);
          sbProps.append('\'');
        } else {
          sbProps.append('\'');
          int len = value.length();
          for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            if (ch == '\'')
              sbProps.append("''");
            else
              sbProps.append(ch);
          }
          sbProps.append('\'');
        }
        sbProps.append(";");
      }
    }

  // Builds a Java-identifier-like name from the part of the user before '@'
  public static String extractUserName(String user) {
    // Only the text before the first '@' is used. Leading characters that cannot start a Java
    // identifier are skipped, then non-identifier characters are dropped, so ab.cd@host gives
    // abcd. If nothing survives, "USER" is prefixed to the identifier-part characters, so 123@host
    // gives USER123.
    if (user == null || user.length() == 0) {
      return "";
    }

    int atDex;
    StringBuilder userName = new StringBuilder();

    atDex = user.indexOf('@');
    if (atDex == -1) {
      atDex = user.length();
    }

    boolean first = true;
    for (int i = 0; i < atDex; i++) {
      char c = user.charAt(i);

      if (first) {
        if (Character.isJavaIdentifierStart(c)) {
          userName.append(c);
          first = false;
        }
      } else if (Character.isJavaIdentifierPart(c)) {
        userName.append(c);
      }
    }
    if (userName.length() == 0) {
      userName.append("USER");


      for (int i = 0; i < atDex; i++) {
        char c = user.charAt(i);
        if (Character.isJavaIdentifierPart(c)) {
          userName.append(c);
        }
      }
    }
    return userName.toString();
  }

  @Override
  public String getEncoding() {
      return "utf-8";
  }

  @Override
  public boolean isUnicode() {
    return true;
  }

  /**
   * All options are parsed and checked before CloudSession.open, so an invalid option fails the
   * connection without opening an engine.
   */
  public void applyConnectionProperties(PersistentProperties userProperties, String configPath) throws SQLException {

    String szFetchSize = this.properties.get(propFetchSize);
    try {
      // A missing fetchsize makes parseInt throw NumberFormatException, so it fails with the same
      // error as a non-numeric or negative value.
      this.fetchSize = Integer.parseInt(szFetchSize);
      if (this.fetchSize < 0) {
        throw this.exceptionFactory.createException(7005, new String[]{propFetchSize}, "08001");
      }
    } catch (NumberFormatException nfe) {
      throw this.exceptionFactory.createException(7005, new String[]{propFetchSize}, "08001");
    }

    String szTransactionMode = stringProperty(propTransactionMode, defaultTransactionMode);
    if (szTransactionMode.equalsIgnoreCase(transactionModeBatchEmulated)) {
      this.transactionMode = transactionBatchEmulatedCode;
    } else if (szTransactionMode.equalsIgnoreCase(transactionModeIgnore)) {
      this.transactionMode = transactionIgnoreCode;
    } else {
      this.transactionMode = transactionNoneCode;
    }


    String szScrollable = this.properties.get(propEnableScrollableResultSets);
    if (szScrollable != null) {
      try {
        // A non-numeric value and an integer other than 1 or 3 both end with error 7005 naming
        // enablescrollableresultsets.
        this.scrollableModeValue = Integer.parseInt(szScrollable);
        if ((this.scrollableModeValue != scrollForwardOnly) &&
            (this.scrollableModeValue != scrollableMode)) {
          throw this.exceptionFactory.createException(7005, new String[]{propEnableScrollableResultSets}, "08001");
        }
      } catch (Exception ex) {
        throw this.exceptionFactory.createException(7005, new String[]{propEnableScrollableResultSets}, "08001");
      }
    }


    // intProperty drops parse errors, so a non-numeric stmtcalllimit quietly keeps the field
    // value.
    int iCallLimit = intProperty(propStatementCallLimit, this.statementCallLimit);
    String szCallLimitBehavior = stringProperty(propStatementCallLimitBehavior, behaviorErrorAlways);
    int iCallLimitBehavior;
    if (szCallLimitBehavior.equalsIgnoreCase(behaviorReturnResults)) {
      iCallLimitBehavior = 2;
    } else {
      iCallLimitBehavior = defaultLimitBehavior;
    }

    boolean readOnly = this.properties.getBoolean(propReadOnly);


    // Sent as an engine setting with every connection.
    userProperties.setBoolean("shutdown", true);


    String szPersistenceInfo = this.properties.get("persistenceInfo");
    if ((szPersistenceInfo != null) && (szPersistenceInfo.length() > 0))
    {
      // Passed only when persistence info is given.
      userProperties.setProperty("hsqldb.lock_file", "false");
    }

    // These tuning values go to the engine as raw text under "cloud"-prefixed keys; they are not
    // checked here.
    String szResultMemoryRows = this.properties.get("resultmemoryrows");
    if (szResultMemoryRows != null)
    {
      userProperties.setProperty("cloudresultmemoryrows", szResultMemoryRows);
    }
    String szAsyncQueueSize = this.properties.get("asyncqueuesize");
    if (szAsyncQueueSize != null) {
      userProperties.setProperty("cloudasyncqueuesize", szAsyncQueueSize);
    }
    String szResultMemorySize = this.properties.get("resultmemorysize");
    if (szResultMemorySize != null) {
      userProperties.setProperty("cloudresultmemorysize", szResultMemorySize);
    }
    String szFetchMemorySize = this.properties.get("fetchmemorysize");
    if (szFetchMemorySize != null) {
      userProperties.setProperty("cloudfetchmemorysize", szFetchMemorySize);
    }

    // A missing or non-numeric queryevaluationmode gives 1.
    userProperties.setInt("cloudqueryevaluationmode", intProperty("queryevaluationmode", 1));

    String szSqlEngine = stringProperty("sqlenginemode", defaultSqlEngineMode);
    if (szSqlEngine.equalsIgnoreCase(sqlEngineDirect))
      this.sqlEngine = 0;
    else if (szSqlEngine.equalsIgnoreCase(sqlEngineServer))
      this.sqlEngine = 1;
    else if (szSqlEngine.equalsIgnoreCase(sqlEngineDirectSerial))
      this.sqlEngine = 2;
    else if (szSqlEngine.equalsIgnoreCase(sqlEngineBroker))
      this.sqlEngine = 3;
    else {
      throw this.exceptionFactory.createException(7005, new String[]{"sqlenginemode"}, "08001");
    }
    // A non-numeric port falls back to 9001 and an empty host to localhost; both are used only as
    // the engine mode requires.
    int serverPort = intProperty(propServerPortNumber, 9001);
    String serverHost = stringProperty(propServerHostName, defaultServerHost);
    String szEnableStreaming = this.properties.get(propEnableStreaming);
    if (szEnableStreaming != null) {
      userProperties.setProperty("cloudenablestreaming", szEnableStreaming);
    }
    try
    {
      // engine must be assigned before collectWarnings, which reads it; warnings are gathered only
      // when the open succeeds.
      this.engine = CloudSession.open(userProperties, configPath,
          iCallLimit, iCallLimitBehavior, this.sqlEngine, serverHost, serverPort, readOnly);

      this.collectWarnings(this.warnings);
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  /**
   * Any parse failure keeps defaultValue, for example "12x" with default 5 gives 5.
   */
  public int intProperty(String key, int defaultValue) {
    int value = defaultValue;

    String s = this.properties.get(key);
    if (s != null) {
      try {
        value = Integer.parseInt(s);
      } catch (Exception ex) {
      }
    }

    return value;
  }

  /**
   * Null and empty values both give defaultString.
   */
  final String stringProperty(String key, String defaultString) {
    String s;
    s = this.properties.get(key);
    if ((s == null) || (s.length() == 0)) {
      s = defaultString;
    }
    return s;
  }

  @Override
  public void setAutoCommit(boolean newAutoCommit) throws SQLException {

    try {
      // Before open and after close, the setting is silently not passed to any engine.
      if (this.engine != null) { this.engine.setAutoCommit(newAutoCommit);

      }
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  @Override
  protected void commit() throws SQLException {

    // In Ignore mode commit is a no-op; NoTransactions still calls engine.commit.
    if (this.transactionMode == transactionIgnoreCode) {
      return;
    }
    try
    {
      this.engine.commit();
      this.collectWarnings(this.warnings);
    } catch (DriverCheckedException e) {
      throw batchToSqlException(e);
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  @Override
  protected void rollback() throws SQLException {
    // Ignore mode lets commit pass but makes rollback fail, since the changes cannot be undone.
    if (this.transactionMode == transactionIgnoreCode) {
      throw this.exceptionFactory.createException(7002, "25000");
    }

    try
    {
      this.engine.rollback();

      this.collectWarnings(this.warnings);
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  @Override
  protected void beginTransaction() throws SQLException {

    if (this.transactionMode == transactionIgnoreCode) {
      return;
    }

    // Only BatchEmulated reaches the engine, where turning off implicit commit starts the
    // transaction.
    if (this.transactionMode == transactionNoneCode) {
      throw this.exceptionFactory.createException(7001, "HYC00"); // "Transactions not supported."
    }

    try {

      this.engine.setImplicitCommit(false);

      this.collectWarnings(this.warnings);
    } catch (DriverCheckedException e) {
      throw batchToSqlException(e);
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  @Override
  protected void resumeAutoCommit() throws SQLException {

    try {

      // No mode check here; implicit commit is switched back on in every mode.
      this.engine.setImplicitCommit(true);

      this.collectWarnings(this.warnings);
    } catch (DriverCheckedException e) {
      throw batchToSqlException(e);
    } catch (EngineException e) {
      throw engineToSqlException(e);
    }
  }

  @Override
  protected boolean supportsScrollableResultSets() {
    return this.scrollableModeValue == scrollableMode;
  }

  final int getFetchSize() {
    return this.fetchSize;
  }

  final int getTransactionMode() {
    return this.transactionMode;
  }

  /** The readonly property: the engine refuses the session's writes. */
  @Override
  protected boolean isReadOnly() {
    return this.properties.getBoolean(propReadOnly);
  }

  /**
   * TimeZone.getTimeZone gives GMT for an unknown ID, so a misspelled zone does not fail.
   */
  protected void setCalendarTimeZone(String timezoneString) {
    this.calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneString));
  }

  final Calendar getCalendar() {
    if(this.calendar == null) {
      this.calendar = Calendar.getInstance();
    }
    return this.calendar;
  }

  /**
   * The "(" and everything before it are replaced; for example s "Driver (abc)" with buildid 42
   * gives " (C42.abc)". With no "(", p is -1 and all of s follows. If loading the resource throws
   * BsonException, the build id stays "??".
   */
  @Override
  protected String formatVersion(String s) {
    String buildId = "??";
    String bitSize = "";
    try {
      buildId = new ResourceProperties(new CloudDriver().getClass(), "cloud.properties").load().getProperty("buildid", buildId);
    } catch (BsonException e) {

    }
    buildId = " (C" + buildId + ".";
    int p = s.indexOf('(');

    return buildId + s.substring(p + 1);
  }

  final SQLException resultToSqlException(Result r) {
    String[] args = { r.getMessage() };
    // Unlike engineToSqlException, no cause is attached because a Result is not a Throwable.
    return this.exceptionFactory.createException(6001, args, r.getSqlState(), r.getErrorCode(), null);
  }

  final SQLException engineToSqlException(EngineException e) {
    String[] args = { e.getMessage() };
    return this.exceptionFactory.createException(6001, args, e.getSqlState(), e.getErrorCode(), e);
  }

  /**
   * Results are linked from last to first so that the chain reads in result order behind the
   * engine exception; for two results the head is the engine exception, then result 0, then result
   * 1.
   */
  final SQLException batchToSqlException(DriverCheckedException e) {
    int i, n;
    SQLException last, next;

    last = null;
    n = e.getResultCount();
    for (i = n - 1; i >= 0; i--) {
      next = resultToSqlException(e.getResult(i));
      if (last != null)
        next.setNextException(last);
      last = next;
    }
    next = engineToSqlException(e);
    if (last != null)
      next.setNextException(last);
    return next;
  }

  final void collectWarnings(WarningList wl) {
    EngineException engineWarnings[];
    int i;

    // A null array from the engine means no warnings and adds nothing.
    engineWarnings = this.engine.getWarnings();
    if (engineWarnings == null)
      return;
    for (i = 0; i < engineWarnings.length; i++) {
      EngineException warning = engineWarnings[i];
      wl.add(6001, new String[] { warning.getMessage() }, warning.getSqlState(), warning.getErrorCode());
    }
  }

  public abstract String getMessageByCode(int code);

  public CloudSession getEngine() {
    return engine;
  }

  /**
   * Only codes 51 to 61 are mapped here and every other code goes to the base class. Only code 60
   * reads info, taking its scale, so info may be null for the others.
   */
  @Override
  public BaseValue createColumn(int type, ColumnTypeInfo info) {
    switch(type) {
      case 51 : return new StringColumn(baseConnection);
      case 52 : return new IntegerColumn(baseConnection);
      case 53 : return new DoubleColumn(baseConnection, java.sql.Types.DOUBLE);
      case 54 : return new BooleanColumn(baseConnection);
      case 55 : return new NumericColumn(baseConnection);
      case 56 : return new LongColumn(baseConnection);
      case 57 : return new BytesColumn(baseConnection);
      case 58 : return new DateColumn(baseConnection);
      case 59 : return new TimeValue(baseConnection);
      case 60 : return new TimestampColumn(baseConnection, info.getScale());
      case 61 : return new BitColumn(baseConnection);
      default: return super.createColumn(type, info);
    }
  }
}
