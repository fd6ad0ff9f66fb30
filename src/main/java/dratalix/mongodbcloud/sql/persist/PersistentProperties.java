package dratalix.mongodbcloud.sql.persist;

import java.util.Properties;

import dratalix.mongodbcloud.adapter.ConnectionStringParser;

/**
 * The settings of one engine session, as text values under property names; typed setters store
 * the text of their value and typed getters parse it. The connection sends them all to the
 * engine as one connection string.
 */
public class PersistentProperties {
    static String revision = "$Revision: #1 $";

    /**
     * Holds text only; as with Properties, a null name or value throws NullPointerException.
     */
    private final Properties properties = new Properties();

    /**
     * The value of name, or null when it is not set.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getString(String name) {
        return getProperty(name);
    }

    /**
     * True only when the value of name is "true", in any case.
     */
    public boolean getBoolean(String name) {
        // An unset name gives false.
        return Boolean.parseBoolean(getProperty(name));
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    public void setProperty(String name, int value) {
        // Stored as text, e.g. 5 as "5".
        setProperty(name, Integer.toString(value));
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, Boolean.toString(value));
    }

    public void setInt(String name, int value) {
        setProperty(name, value);
    }

    public void setIntProperty(String name, int value) {
        setProperty(name, value);
    }

    public void setBoolean(String name, boolean value) {
        setProperty(name, value);
    }

    public void setBooleanProperty(String name, boolean value) {
        setProperty(name, value);
    }

    /**
     * The directory of temporary files, such as the rows a result spills: the system's.
     */
    public String getTempDirectory() {
        // Read from the JVM, not from these settings.
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * All the settings as "name=value;" pairs, in the form ConnectionStringParser.parse reads.
     */
    public String getConnectionProperties() {
        return ConnectionStringParser.toConnectionString(properties);
    }
}
