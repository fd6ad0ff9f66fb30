package dratalix.jdbc.mongodbbase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.extensions.ExtLogControl;
import dratalix.mongodbutil.PropertyFileLoader;
import dratalix.mongodbutil.PropertyLoadException;

/**
 * The base of the JDBC drivers. A driver accepts the URLs
 * <code>jdbc:dratalix:&lt;subprotocol&gt;://host[:port][;name=value]...</code>: the host and port
 * become the properties serverName and portNumber, and a value may be quoted in "..." or in '...'
 * (a quote inside doubled), as CloudConnection.appendProperty writes them. A connection gets the
 * URL's properties, then the ones given to connect (which win), then the defaults its
 * implementation declares.
 */
public abstract class BaseDriver implements Driver, ExtLogControl
{
    static String revision = "$Revision: #1 $";

    static final String URL_PREFIX = "jdbc:dratalix:";

    /** The property the URL's host goes to. */
    public static final String SERVER_NAME = "serverName";

    /** The property the URL's port goes to. */
    public static final String PORT_NUMBER = "portNumber";

    /** The property of the spy attributes, which resolveLogConfig may replace (see SpyHandler). */
    public static final String SPY_ATTRIBUTES = "spyAttributes";

    /** The drivers' logger; held here so that a level set on it stays. */
    private static final Logger logger = Logger.getLogger("dratalix.jdbc");

    private final ErrorHandler errors = new ErrorHandler();

    /** The name after "jdbc:dratalix:" in the driver's URLs, e.g. "mongodb". */
    protected abstract String getSubprotocol();

    /** A new, unopened driver side of a connection. */
    protected abstract BaseConnectionImpl createConnectionImpl() throws SQLException;

    /**
     * The spy attributes of a new connection with the properties, given the ones of its property
     * spyAttributes (or null); the base returns them as they are.
     */
    protected String resolveLogConfig(String spyAttributes, ConnectionProperties props)
    {
        return spyAttributes;
    }

    /**
     * The build id of an adapter's driver, which a broker matches against the engine servers it
     * runs: the "buildid" of dratalix/jdbc/&lt;name&gt;/&lt;name&gt;.properties (the name in
     * lower case), or "????" when there is none.
     */
    public static String resolveAdapterKey(String adapterName)
    {
        String name = adapterName.toLowerCase();
        try
        {
            return new PropertyFileLoader(BaseDriver.class, "/dratalix/jdbc/" + name + "/" + name + ".properties")
                .load().getProperty("buildid", "????");
        }
        catch (PropertyLoadException e)
        {
            return "????";
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        ConnectionProperties properties = parseUrl(url, info);
        // Returning null tells DriverManager that this driver does not take the URL, so it can try
        // other drivers.
        if (properties == null)
            return null;
        BaseConnectionImpl impl = createConnectionImpl();
        PropertyDescriptorList declared = new PropertyDescriptorList();
        impl.addUrlProperties(declared);
        // Declared defaults only fill names that neither the URL nor info set.
        for (DriverPropertyInfo d : declared.getDescriptors())
            if (!properties.containsKey(d.name))
                properties.put(d.name, d.value);
        impl.properties = properties;
        impl.exceptionFactory = errors;
        impl.warnings = new WarningList();
        BaseConnection connection = new BaseConnection(impl);
        // Resolved before open, so it sees the final property set, defaults included.
        String spyAttributes = resolveLogConfig(properties.get(SPY_ATTRIBUTES), properties);
        impl.open();
        try
        {
            connection.startStatementPool();
            return spyAttributes == null ? connection : SpyHandler.spy(connection, spyAttributes, this);
        }
        catch (SQLException e)
        {
            // Closes the already opened connection when starting the pool or wrapping it fails,
            // then rethrows.
            connection.close();
            throw e;
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        String prefix = URL_PREFIX + getSubprotocol() + "://";
        // The prefix, including the subprotocol, is matched without regard to case.
        return url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        ConnectionProperties properties = parseUrl(url, info);
        if (properties == null)
            return new DriverPropertyInfo[0];
        PropertyDescriptorList declared = new PropertyDescriptorList();
        // This implementation is never opened; it only supplies the declared descriptors.
        createConnectionImpl().addUrlProperties(declared);
        List<DriverPropertyInfo> list = declared.getDescriptors();
        for (DriverPropertyInfo d : list)
            if (properties.containsKey(d.name))
                d.value = properties.get(d.name);
        return list.toArray(new DriverPropertyInfo[list.size()]);
    }

    /**
     * The properties of url and then of info, or null when the driver does not take url.
     */
    ConnectionProperties parseUrl(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        ConnectionProperties properties = new ConnectionProperties();
        int pos = URL_PREFIX.length() + getSubprotocol().length() + 3;
        int end = url.indexOf(';', pos);
        if (end < 0)
            end = url.length();
        String address = url.substring(pos, end).trim();
        int colon = address.indexOf(':');
        // When the address has no host, serverName stays unset; "host:" sets portNumber to "".
        String host = colon < 0 ? address : address.substring(0, colon);
        if (host.length() > 0)
            properties.put(SERVER_NAME, host);
        if (colon >= 0)
            properties.put(PORT_NUMBER, address.substring(colon + 1));
        pos = end;
        while (pos < url.length())
        {
            // pos is at a ';'; the next pair runs to the '=' and then to the ';' after its value
            int eq = url.indexOf('=', pos + 1);
            int semi = url.indexOf(';', pos + 1);
            // A ';' comes before any '=', so this segment has no name=value; blank segments such
            // as ";;" are skipped, and any other text is rejected.
            if (semi >= 0 && (eq < 0 || semi < eq))
            {
                if (url.substring(pos + 1, semi).trim().length() > 0)
                    throw badUrl(url, pos + 1);
                pos = semi;
                continue;
            }
            // No '=' is left; only trailing blanks may follow the last ';'.
            if (eq < 0)
            {
                if (url.substring(pos + 1).trim().length() > 0)
                    throw badUrl(url, pos + 1);
                break;
            }
            String name = url.substring(pos + 1, eq).trim();
            if (name.length() == 0)
                throw badUrl(url, pos + 1);
            int start = eq + 1;
            while (start < url.length() && url.charAt(start) == ' ')
                start++;
            // A value missing at the very end of the URL takes the unquoted branch and becomes "".
            char quote = start < url.length() ? url.charAt(start) : ';';
            StringBuilder value = new StringBuilder();
            if (quote == '"' || quote == '\'')
            {
                int i = start + 1;
                while (true)
                {
                    if (i >= url.length())
                        throw badUrl(url, start);
                    char c = url.charAt(i++);
                    if (c != quote)
                        value.append(c);
                    else if (i < url.length() && url.charAt(i) == quote)
                        value.append(url.charAt(i++));
                    else
                        break;
                }
                while (i < url.length() && url.charAt(i) == ' ')
                    i++;
                // After the closing quote only spaces may come before the next ';' or the end of
                // the URL.
                if (i < url.length() && url.charAt(i) != ';')
                    throw badUrl(url, i);
                pos = i;
            }
            else
            {
                pos = url.indexOf(';', start);
                if (pos < 0)
                    pos = url.length();
                value.append(url.substring(start, pos).trim());
            }
            // A name that repeats in the URL keeps its last value.
            properties.put(name, value.toString());
        }
        // Properties passed to connect override those from the URL.
        if (info != null)
            for (String name : info.stringPropertyNames())
                properties.put(name, info.getProperty(name));
        return properties;
    }

    private SQLException badUrl(String url, int position)
    {
        // SQLState 08001 means the client could not establish the connection; position is the
        // index in url where parsing stopped.
        return errors.createException(6200, new String[] { Integer.toString(position), url }, "08001");
    }

    @Override
    public int getMajorVersion()
    {
        return versionPart(0);
    }

    @Override
    public int getMinorVersion()
    {
        return versionPart(1);
    }

    /**
     * A number of the "version" (major.minor) of the driver's properties file, the one
     * resolveAdapterKey reads for the subprotocol; 0 when there is none.
     */
    private int versionPart(int index)
    {
        String name = getSubprotocol();
        try
        {
            String version = new PropertyFileLoader(BaseDriver.class, "/dratalix/jdbc/" + name + "/" + name + ".properties")
                .load().getProperty("version", "0.0");
            // A version of "1.2" gives 1 for index 0 and 2 for index 1.
            return Integer.parseInt(version.split("\\.")[index]);
        }
        catch (PropertyLoadException e)
        {
            return 0;
        }
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger()
    {
        return logger;
    }

    /** Turns the drivers' logger off, or back to the level it inherits. */
    @Override
    public void setEnableLogging(boolean enable)
    {
        // A null level makes the logger inherit its parent's level again.
        logger.setLevel(enable ? null : Level.OFF);
    }

    @Override
    public boolean getEnableLogging()
    {
        // Counts as enabled unless the level was set explicitly to OFF.
        return logger.getLevel() != Level.OFF;
    }
}
