package dratalix.mongodbutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file read as a class path resource beside a class, such as the build information
 * that a driver ships in its jar.
 */
public class ResourceProperties {
static String revision = "$Revision: #1 $";
private final Class<?> owner;
private final String name;
/**
 * @param owner - the class the resource name is relative to.
 * @param name - the resource name, e.g. "cloud.properties".
 */
public ResourceProperties (Class<?> owner, String name) {
this.owner = owner;
this.name = name;
}
/**
 * Reads the resource; a missing or unreadable one raises PropertyLoadException.
 */
public Properties load () throws PropertyLoadException {
Properties properties = new Properties();
// A name without a leading '/' is looked up in owner's package.
try (InputStream in = owner.getResourceAsStream(name)) {
// getResourceAsStream gives null, not an exception, for a missing resource.
if (in == null) {
throw new PropertyLoadException(name);
}
properties.load(in);
} catch (IOException e) {
// The detail names the resource, then the read error.
throw new PropertyLoadException(name + ": " + e.getMessage());
}
return properties;
}
}
