package dratalix.jdbc.mongodbbase;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a connection, from its URL and the Properties given to connect; names are
 * matched without regard to case.
 */
public class ConnectionProperties
{
    static String revision = "$Revision: #1 $";

    /**
     * The case-insensitive order makes "User" and "user" the same key, so a later put under either
     * replaces the earlier value.
     */
    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public String get(String name)
    {
        return values.get(name);
    }

    public String getProperty(String name)
    {
        return get(name);
    }

    /** True when the value is "true" in any case. */
    public boolean getBoolean(String name)
    {
        // A missing name gives false.
        return Boolean.parseBoolean(get(name));
    }

    public void put(String name, String value)
    {
        values.put(name, value);
    }

    public boolean containsKey(String name)
    {
        return values.containsKey(name);
    }
}
