package dratalix.jdbc.mongodbcloud;

import dratalix.jdbc.mongodbbase.BaseDriver;
import dratalix.jdbc.mongodbbase.ConnectionProperties;

public abstract class ConfigurableDriver extends BaseDriver
{
    private static String  revisionTag = "$Revision: #1 $";

    @Override
    protected String resolveLogConfig(String connString, ConnectionProperties props)
    {
	// An explicit logconfigfile property is combined with the subclass default. With no resulting
	// spec, the connection string is used as-is.
	String logSpec = CloudConnection.buildLoggerSpec(props.getProperty("logconfigfile"), defaultLogConfig(props));
	if (logSpec == null)
	    return connString;
	return logSpec;
    }

    /**
     * Subclasses supply the fallback log configuration for their driver.
     */
    protected abstract String defaultLogConfig(ConnectionProperties props);
}
