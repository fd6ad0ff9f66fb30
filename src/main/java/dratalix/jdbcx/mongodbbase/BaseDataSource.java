/*
 * Builds connections for a subclass's driver from bean-style properties. Each request collects the
 * properties that are set into an ordered name-to-text map, replaces the stored user and password
 * with the request's, and calls the driver with a URL made of the subclass prefix and the
 * subclass's own pairs. The same map, plus the subclass's additions, fills the JNDI reference.
 * Pooled and XA requests both end in getXAConnection, which wraps one fresh physical connection
 * per call. Unset properties stay null and appear in neither the connect info nor the reference.
 */
package dratalix.jdbcx.mongodbbase;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import dratalix.jdbc.extensions.ExtDataSource;
import dratalix.jdbc.extensions.ExtLogControl;
import dratalix.jdbc.mongodbbase.ErrorHandler;
import dratalix.jdbc.mongodbbase.SpyHandler;

/**
 * The base of the DataSources. A connection is its driver's connection of the URL
 * <code>&lt;getUrlPrefix()&gt;;&lt;implGetPropertyNameValuePairs()&gt;</code> with the data
 * source's own properties (each set one under its name: serverName, portNumber, databaseName,
 * user, password, MaxPooledStatements, spyAttributes, ...) given to connect. Its pooled and XA
 * connections are ConnectionWrappers over such a connection. Its JNDI reference names the class
 * &lt;its class&gt;Factory, a ReferenceDataSourceFactory, and holds the same properties. Its log
 * control turns the spy log of its connections on and off.
 */
public abstract class BaseDataSource
    implements DataSource, ConnectionPoolDataSource, XADataSource, Referenceable, Serializable, ExtDataSource, ExtLogControl
{
    private static final long serialVersionUID = 1L;

    static String revision = "$Revision: #1 $";

    String databaseName;
    String dataSourceName;
    String description;
    private String password;
    /**
     * Kept as text because it is sent as text. setPortNumber writes it and getPortNumber parses
     * it.
     */
    String portNumber;
    String roleName;
    String serverName;
    private String user;
    String spyAttributes;
    Integer loginTimeout;
    String alternateServers;
    Integer connectionRetryCount;
    Integer connectionRetryDelay;
    Boolean loadBalancing;
    Boolean javaDoubleToString;
    Boolean enableBulkLoad;
    Integer bulkLoadBatchSize;
    /**
     * Carried in the properties under the name "JDBCBehavior", not the field's name.
     */
    private Integer jdbcBehavior;
    Boolean batchPerformanceWorkaround;
    Boolean registerStatementPoolMonitorMBean;
    Integer maxPooledStatements;
    String importStatementPool;
    Integer initialPoolSize;
    Integer minPoolSize;
    Integer maxPoolSize;
    Integer maxIdleTime;
    Integer propertyCycle;
    Integer insensitiveResultSetBufferSize;
    String extendedOptions;
    Integer resultsetMetaDataOptions;
    String initializationString;
    String loadLibraryPath;
    String applicationName;
    String clientHostName;
    String clientUser;
    String accountingInfo;
    String programID;
    Integer workarounds;
    Integer convertNull;
    Integer queryTimeout;
    String failoverMode;
    String failoverGranularity;
    Boolean failoverPreconnect;
    Integer catalogOptions;
    String cryptoProtocolVersion;
    String servicePrincipalName;
    String loginConfigName;
    String randomGenerator;
    String secureRandomAlgorithm;
    String hostNameInCertificate;
    Boolean isTLSTunnel;
    String keyPassword;
    String keystore;
    String keystorePassword;
    String truststore;
    String truststorePassword;
    String proxyHost;
    Integer proxyPort;
    String proxyUser;
    String proxyPassword;
    Boolean useSystemProxyOptions;
    Boolean validateIsClosed;
    Boolean validateServerCertificate;

    /**
     * Starts true, so a new data source reports logging as enabled.
     */
    private boolean enableLogging = true;

    /**
     * Transient, so a deserialized data source has no log writer until one is set again.
     */
    private transient PrintWriter logWriter;

    /** The driver whose connections the data source gives. */
    protected abstract Driver getDriver();

    /** The start of the driver's URLs, up to the properties: "jdbc:dratalix:&lt;subprotocol&gt;://". */
    protected abstract String getUrlPrefix();

    /** The properties of the subclass as "name=value" pairs separated by ';'. */
    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    /** Adds the properties of the subclass to a reference. */
    protected abstract void implAddProperties(Reference reference);

    /**
     * Runs before each connection is made, to set the logging up: a subclass may set the spy
     * attributes here; the base sets up nothing more.
     */
    protected void initializeLogging()
    {
    }

    /** The data source's own properties that are set, by name. */
    private Map<String, String> baseProperties()
    {
        // Insertion order makes the connect info and the reference addresses follow the order
        // listed below.
        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, "databaseName", databaseName);
        put(p, "dataSourceName", dataSourceName);
        put(p, "description", description);
        put(p, "password", password);
        put(p, "portNumber", portNumber);
        put(p, "roleName", roleName);
        put(p, "serverName", serverName);
        put(p, "user", user);
        put(p, "spyAttributes", spyAttributes);
        put(p, "loginTimeout", loginTimeout);
        put(p, "alternateServers", alternateServers);
        put(p, "connectionRetryCount", connectionRetryCount);
        put(p, "connectionRetryDelay", connectionRetryDelay);
        put(p, "loadBalancing", loadBalancing);
        put(p, "javaDoubleToString", javaDoubleToString);
        put(p, "enableBulkLoad", enableBulkLoad);
        put(p, "bulkLoadBatchSize", bulkLoadBatchSize);
        put(p, "JDBCBehavior", jdbcBehavior);
        put(p, "batchPerformanceWorkaround", batchPerformanceWorkaround);
        put(p, "registerStatementPoolMonitorMBean", registerStatementPoolMonitorMBean);
        put(p, "maxPooledStatements", maxPooledStatements);
        put(p, "importStatementPool", importStatementPool);
        put(p, "initialPoolSize", initialPoolSize);
        put(p, "minPoolSize", minPoolSize);
        put(p, "maxPoolSize", maxPoolSize);
        put(p, "maxIdleTime", maxIdleTime);
        put(p, "propertyCycle", propertyCycle);
        put(p, "insensitiveResultSetBufferSize", insensitiveResultSetBufferSize);
        put(p, "extendedOptions", extendedOptions);
        put(p, "resultsetMetaDataOptions", resultsetMetaDataOptions);
        put(p, "initializationString", initializationString);
        put(p, "loadLibraryPath", loadLibraryPath);
        put(p, "applicationName", applicationName);
        put(p, "clientHostName", clientHostName);
        put(p, "clientUser", clientUser);
        put(p, "accountingInfo", accountingInfo);
        put(p, "programID", programID);
        put(p, "workarounds", workarounds);
        put(p, "convertNull", convertNull);
        put(p, "queryTimeout", queryTimeout);
        put(p, "failoverMode", failoverMode);
        put(p, "failoverGranularity", failoverGranularity);
        put(p, "failoverPreconnect", failoverPreconnect);
        put(p, "catalogOptions", catalogOptions);
        put(p, "cryptoProtocolVersion", cryptoProtocolVersion);
        put(p, "servicePrincipalName", servicePrincipalName);
        put(p, "loginConfigName", loginConfigName);
        put(p, "randomGenerator", randomGenerator);
        put(p, "secureRandomAlgorithm", secureRandomAlgorithm);
        put(p, "hostNameInCertificate", hostNameInCertificate);
        put(p, "isTLSTunnel", isTLSTunnel);
        put(p, "keyPassword", keyPassword);
        put(p, "keystore", keystore);
        put(p, "keystorePassword", keystorePassword);
        put(p, "truststore", truststore);
        put(p, "truststorePassword", truststorePassword);
        put(p, "proxyHost", proxyHost);
        put(p, "proxyPort", proxyPort);
        put(p, "proxyUser", proxyUser);
        put(p, "proxyPassword", proxyPassword);
        put(p, "useSystemProxyOptions", useSystemProxyOptions);
        put(p, "validateIsClosed", validateIsClosed);
        put(p, "validateServerCertificate", validateServerCertificate);
        return p;
    }

    private static void put(Map<String, String> properties, String name, Object value)
    {
        // Only null is skipped. Boolean false becomes "false" and an Integer 0 becomes "0", so a
        // setter called with 0 or false still sends the property.
        if (value != null)
            properties.put(name, value.toString());
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Uses the stored credentials, so getAuthenticatedUser below falls back to the stored user
        // when it is null.
        return getConnection(user, password);
    }

    /** A connection for the user given (see getAuthenticatedUser) with the password given. */
    @Override
    public Connection getConnection(String user, String password) throws SQLException
    {
        // Runs first so that spy attributes a subclass sets here are already in the map that
        // baseProperties builds.
        initializeLogging();
        Properties info = new Properties();
        info.putAll(baseProperties());
        // The stored user and password are dropped so that only the request's values count. A
        // request with a null password sends no password even when one is stored, while a null
        // user still falls back to the stored user.
        info.remove("user");
        info.remove("password");
        String loginUser = getAuthenticatedUser(user);
        if (loginUser != null)
            info.setProperty("user", loginUser);
        if (password != null)
            info.setProperty("password", password);
        Connection connection = getDriver().connect(getUrlPrefix() + ";" + implGetPropertyNameValuePairs(), info);
        // Ties the connection to this data source as its log control, per the class comment, so
        // setEnableLogging here reaches the connection's spy log.
        SpyHandler.addControl(connection, this);
        return connection;
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException
    {
        // A pooled connection is the same ConnectionWrapper as an XA connection, reached through
        // one path.
        return getXAConnection();
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        return getXAConnection(user, password);
    }

    @Override
    public XAConnection getXAConnection() throws SQLException
    {
        return getXAConnection(user, password);
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        // Each call opens a new physical connection for the wrapper, using the same user fallback
        // as getConnection.
        return new ConnectionWrapper(getConnection(user, password));
    }

    /** The reference JNDI keeps: the class, its factory and the properties that are set. */
    @Override
    public Reference getReference()
    {
        // The factory name is the runtime class name plus "Factory", so MongoDBDataSource names
        // MongoDBDataSourceFactory. A subclass needs a factory class of that name. The factory
        // location is null.
        Reference reference = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
        // Only properties that are set become addresses, each under the same name used in the
        // connect info.
        for (Map.Entry<String, String> property : baseProperties().entrySet())
            reference.add(new StringRefAddr(property.getKey(), property.getValue()));
        // Subclass properties are added after the base ones.
        implAddProperties(reference);
        return reference;
    }

    @Override
    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    @Override
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /** The user name the driver logs in with: the one of the request, else the data source's. */
    @Override
    public String getAuthenticatedUser(String inputUserName) throws SQLException
    {
        // Only null falls back. An empty string is passed through as the user.
        return inputUserName != null ? inputUserName : user;
    }

    public void setJDBCBehavior(int behavior)
    {
        jdbcBehavior = behavior;
    }

    public int getJDBCBehavior()
    {
        // An unset value reads as 0, but it is still left out of the properties.
        return jdbcBehavior == null ? 0 : jdbcBehavior;
    }

    public String getSpyAttributes()
    {
        return spyAttributes;
    }

    public void setSpyAttributes(String spyAttributes)
    {
        this.spyAttributes = spyAttributes;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    /** The port; 0 when none is set. */
    public int getPortNumber()
    {
        // setPortNumber stores the decimal text, for example 27017 as "27017", and this parses it
        // back. An unset port reads as 0.
        return portNumber == null ? 0 : Integer.parseInt(portNumber);
    }

    public void setPortNumber(int portNumber)
    {
        this.portNumber = Integer.toString(portNumber);
    }

    public int getMaxPooledStatements()
    {
        return maxPooledStatements == null ? 0 : maxPooledStatements;
    }

    public void setMaxPooledStatements(int maxPooledStatements)
    {
        this.maxPooledStatements = maxPooledStatements;
    }

    public boolean getRegisterStatementPoolMonitorMBean()
    {
        // An unset value reads as false.
        return Boolean.TRUE.equals(registerStatementPoolMonitorMBean);
    }

    public void setRegisterStatementPoolMonitorMBean(boolean register)
    {
        registerStatementPoolMonitorMBean = register;
    }

    public String getImportStatementPool()
    {
        return importStatementPool;
    }

    public void setImportStatementPool(String fileName)
    {
        importStatementPool = fileName;
    }

    @Override
    public int getLoginTimeout() throws SQLException
    {
        // Unset reads as 0. Once set, even 0 is sent as "0".
        return loginTimeout == null ? 0 : loginTimeout;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException
    {
        loginTimeout = seconds;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException
    {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException
    {
        logWriter = out;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // Delegates to the subclass's driver, which may throw SQLFeatureNotSupportedException.
        return getDriver().getParentLogger();
    }

    @Override
    public void setEnableLogging(boolean enable)
    {
        enableLogging = enable;
    }

    @Override
    public boolean getEnableLogging()
    {
        return enableLogging;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Any class or interface this object is an instance of, such as DataSource or
        // ExtLogControl, returns this. Anything else fails with error 6268, naming the requested
        // type, under SQL state HY000.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new ErrorHandler().createException(6268, new String[] { iface.getName() }, "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Matches unwrap: true exactly when unwrap would return rather than throw.
        return iface.isInstance(this);
    }
}
