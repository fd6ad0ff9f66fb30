/*
 * Rebuilds a data source from a JNDI Reference. getObjectInstance derives the expected class name
 * from getFactoryName and returns null unless the reference names that class. Otherwise it
 * instantiates the "40" variant when it can be loaded, or the plain class. populate then copies
 * each known address of the reference into the matching field or setter of the new BaseDataSource.
 * Each address is looked up case-insensitively with findAddr, and absent ones are skipped. Finally
 * implLoadProperties runs so subclasses can read extra addresses.
 */
package dratalix.jdbcx.mongodbbase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import dratalix.jdbc.mongodbbase.ClassNameUtil;

public class ReferenceDataSourceFactory
implements ObjectFactory
{
    public ReferenceDataSourceFactory()
    {
    }

    /**
     * The name, context and environment arguments are not used; only the Reference contents decide
     * the result.
     */
    public Object getObjectInstance(Object obj, Name name, Context context, Hashtable<?, ?> hashtable)
        throws Exception
    {
        BaseDataSource basedatasource = null;
        // obj must be a Reference; anything else throws ClassCastException out of this method.
        Reference reference = (Reference)obj;
        String factoryName = getFactoryName();
        // The class name is derived from the factory's own name; for a factory name "Foo" this
        // yields "dratalix.jdbcx.foo.FooDataSource".
        String className = "dratalix.jdbcx." + factoryName.toLowerCase() + "." + factoryName + "DataSource";
        String extendedClassName;
        // When the reference names any other class, null is returned, which JNDI treats as this
        // factory declining the object.
        if(reference.getClassName().equals(className))
        {
            // try the class with the "40" suffix first, fall back to the plain one
            try
            {
                extendedClassName = className + "40";
                Class dataSourceClass = Class.forName(extendedClassName);
                // newInstance needs a public no-argument constructor, and the cast fails unless
                // the loaded class extends BaseDataSource.
                basedatasource = (BaseDataSource)dataSourceClass.newInstance();
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                // If the plain class is missing as well, this ClassNotFoundException is not caught
                // and propagates to the caller.
                Class dataSourceClass = Class.forName(className);
                basedatasource = (BaseDataSource)dataSourceClass.newInstance();
            }
            // Properties are copied only onto a freshly created instance, so nothing is shared
            // between lookups.
            populate(reference, basedatasource);
        }
        return basedatasource;
    }

    /**
     * Every block follows one pattern. When findAddr returns null, calling getContent throws
     * NullPointerException, the catch swallows it, and the field keeps whatever default the new
     * instance had. Content that is not a String throws ClassCastException, which is not caught.
     */
    private final void populate(Reference re, BaseDataSource basedatasource)
    {
        try
        {
            String value = (String)findAddr(re, "databaseName").getContent();
            // An address that is present but has null content assigns null to a string field,
            // replacing its default.
            basedatasource.databaseName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "dataSourceName").getContent();
            basedatasource.dataSourceName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "description").getContent();
            basedatasource.description = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "password").getContent();
            // Password and user go through setters rather than direct field writes, so any logic
            // in those setters also applies here.
            basedatasource.setPassword(value);
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "portNumber").getContent();
            basedatasource.portNumber = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "roleName").getContent();
            basedatasource.roleName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "serverName").getContent();
            basedatasource.serverName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "user").getContent();
            basedatasource.setUser(value);
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "spyAttributes").getContent();
            basedatasource.spyAttributes = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "loginTimeout").getContent();
            // Numeric addresses are parsed with the Integer constructor, so "30" becomes 30. Null
            // or non-numeric content throws NumberFormatException, which these catch blocks do not
            // handle, and it propagates out of getObjectInstance.
            Integer number = new Integer(value);
            basedatasource.loginTimeout = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "alternateServers").getContent();
            basedatasource.alternateServers = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "connectionRetryCount").getContent();
            Integer number = new Integer(value);
            basedatasource.connectionRetryCount = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "connectionRetryDelay").getContent();
            Integer number = new Integer(value);
            basedatasource.connectionRetryDelay = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "loadBalancing").getContent();
            // The Boolean constructor yields true only for "true" in any case: "TRUE" gives true,
            // while "yes" or null content gives false.
            Boolean flag = new Boolean(value);
            basedatasource.loadBalancing = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            // findAddr ignores case, so this capitalised address type also matches
            // "javaDoubleToString" in a stored reference.
            String value = (String)findAddr(re, "JavaDoubleToString").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.javaDoubleToString = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "enableBulkLoad").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.enableBulkLoad = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "bulkLoadBatchSize").getContent();
            Integer number = new Integer(value);
            basedatasource.bulkLoadBatchSize = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "JDBCBehavior").getContent();
            // Parsed with Integer.parseInt and passed through the setter, unlike the other numeric
            // addresses, which are assigned directly.
            basedatasource.setJDBCBehavior(Integer.parseInt(value));
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "batchPerformanceWorkaround").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.batchPerformanceWorkaround = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "registerStatementPoolMonitorMBean").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.registerStatementPoolMonitorMBean = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "maxPooledStatements").getContent();
            Integer number = new Integer(value);
            basedatasource.maxPooledStatements = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "importStatementPool").getContent();
            basedatasource.importStatementPool = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "initialPoolSize").getContent();
            Integer number = new Integer(value);
            basedatasource.initialPoolSize = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "minPoolSize").getContent();
            Integer number = new Integer(value);
            basedatasource.minPoolSize = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "maxPoolSize").getContent();
            Integer number = new Integer(value);
            basedatasource.maxPoolSize = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "maxIdleTime").getContent();
            Integer number = new Integer(value);
            basedatasource.maxIdleTime = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "propertyCycle").getContent();
            Integer number = new Integer(value);
            basedatasource.propertyCycle = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "insensitiveResultSetBufferSize").getContent();
            Integer number = new Integer(value);
            basedatasource.insensitiveResultSetBufferSize = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "extendedOptions").getContent();
            basedatasource.extendedOptions = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "resultsetMetaDataOptions").getContent();
            Integer number = new Integer(value);
            basedatasource.resultsetMetaDataOptions = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "initializationString").getContent();
            basedatasource.initializationString = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "loadLibraryPath").getContent();
            basedatasource.loadLibraryPath = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "applicationName").getContent();
            basedatasource.applicationName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "clientHostName").getContent();
            basedatasource.clientHostName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "clientUser").getContent();
            basedatasource.clientUser = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "accountingInfo").getContent();
            basedatasource.accountingInfo = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "programID").getContent();
            basedatasource.programID = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "workarounds").getContent();
            Integer number = new Integer(value);
            basedatasource.workarounds = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "convertNull").getContent();
            Integer number = new Integer(value);
            basedatasource.convertNull = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "queryTimeout").getContent();
            Integer number = new Integer(value);
            basedatasource.queryTimeout = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "failoverMode").getContent();
            basedatasource.failoverMode = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "failoverGranularity").getContent();
            basedatasource.failoverGranularity = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "failoverPreconnect").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.failoverPreconnect = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            // catalogIncludesSynonyms is only consulted when catalogOptions is absent
            RefAddr refaddr;
            if((refaddr = findAddr(re, "catalogOptions")) != null)
            {
                // A present catalogOptions address wins even if its value fails to parse, since
                // the synonym branch is then never reached.
                String value = (String)refaddr.getContent();
                Integer number = new Integer(value);
                basedatasource.catalogOptions = number;
            } else
            if((refaddr = findAddr(re, "catalogIncludesSynonyms")) != null)
            {
                String value = (String)refaddr.getContent();
                // Only "false" in any case maps to 0; "False" gives 0, while "true" or "yes" give
                // 2. Null content throws NullPointerException here, which leaves catalogOptions
                // unchanged.
                int i = value.compareToIgnoreCase("FALSE") == 0 ? 0 : 2;
                basedatasource.catalogOptions = i;
            }
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "cryptoProtocolVersion").getContent();
            basedatasource.cryptoProtocolVersion = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "servicePrincipalName").getContent();
            basedatasource.servicePrincipalName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "loginConfigName").getContent();
            basedatasource.loginConfigName = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "randomGenerator").getContent();
            basedatasource.randomGenerator = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "secureRandomAlgorithm").getContent();
            basedatasource.secureRandomAlgorithm = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "hostNameInCertificate").getContent();
            basedatasource.hostNameInCertificate = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "isTLSTunnel").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.isTLSTunnel = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            // Unlike password, these key and store passwords are written straight into fields,
            // with no setter involved.
            String value = (String)findAddr(re, "keyPassword").getContent();
            basedatasource.keyPassword = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "keystore").getContent();
            basedatasource.keystore = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "keystorePassword").getContent();
            basedatasource.keystorePassword = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "truststore").getContent();
            basedatasource.truststore = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "truststorePassword").getContent();
            basedatasource.truststorePassword = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "proxyHost").getContent();
            basedatasource.proxyHost = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "proxyPort").getContent();
            Integer number = new Integer(value);
            // Parsed like the other numeric addresses, so proxyPort "8080" becomes 8080 and a
            // non-numeric value propagates NumberFormatException.
            basedatasource.proxyPort = number;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "proxyUser").getContent();
            basedatasource.proxyUser = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "proxyPassword").getContent();
            basedatasource.proxyPassword = value;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "useSystemProxyOptions").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.useSystemProxyOptions = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "validateIsClosed").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.validateIsClosed = flag;
        }
        catch(NullPointerException e) { }
        try
        {
            String value = (String)findAddr(re, "validateServerCertificate").getContent();
            Boolean flag = new Boolean(value);
            basedatasource.validateServerCertificate = flag;
        }
        catch(NullPointerException e) { }
        // Runs after every base address has been applied, so a subclass override can read further
        // addresses or overwrite values set above.
        implLoadProperties(re, basedatasource);
    }

    /**
     * Default does nothing; it exists as the subclass extension point for populate.
     */
    protected void implLoadProperties(Reference reference, BaseDataSource basedatasource)
    {
    }

    public String getFactoryName()
    {
        // Derived from this object's toString() together with the suffix "DataSourceFactory".
        // getObjectInstance builds the expected data source class name from this result, so a
        // subclass that changes toString also changes which references it accepts.
        return ClassNameUtil.extractBaseName(toString(), "DataSourceFactory");
    }

    /**
     * Linear scan returning the first address of the given type, ignoring case, or null if none;
     * with duplicate types only the first is used.
     */
    protected final RefAddr findAddr(Reference re, String type)
    {
        // The address count is read once before the scan; addresses are checked in index order.
        int i = re.size();
        for(int j = 0; j < i; j++)
        {
            RefAddr refaddr = re.get(j);
            if(refaddr.getType().equalsIgnoreCase(type))
                return refaddr;
        }

        return null;
    }
}
