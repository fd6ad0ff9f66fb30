package dratalix.jdbc.mongodbcloud;

import dratalix.jdbc.mongodbbase.BaseDriver;
import dratalix.jdbc.mongodbbase.ConnectionProperties;

public abstract class ConfigurableDriver extends BaseDriver
{
    private static String  revisionTag = "$Revision: #1 $";

    @Override
    protected String resolveLogConfig(String spyAttributes, ConnectionProperties props)
    {
	// The logconfigfile property is read, and the logger named after the subclass's name for the
	// connection decides the spec. With no resulting spec, the spy attributes given are kept.
	String logSpec = CloudConnection.buildLoggerSpec(props.getProperty("logconfigfile"), loggingDatabase(props));
	if (logSpec == null)
	    return spyAttributes;
	return logSpec;
    }

    /**
     * Subclasses supply the name the connection's logger is named after (the name of its file is
     * the logger's suffix); never null.
     */
    protected abstract String loggingDatabase(ConnectionProperties props);
}
