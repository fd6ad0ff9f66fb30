package dratalix.mongodbutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds the files and class path resources that the driver reads.
 */
public class FileLocator {
static String revision = "$Revision: #1 $";
/**
 * The file of a path; a relative path stays relative, to the working directory.
 */
public static File locate (String path) {
// The file need not exist; nothing is checked here.
return new File(path);
}
public static File resolve (String path) {
return locate(path);
}
/**
 * Opens a resource of loader with URL caching off, so that the jar holding it is not kept open or
 * served stale after it is replaced; null when loader has no such resource or it cannot be read.
 */
public static InputStream openStream (ClassLoader loader, String name) {
URL url = loader.getResource(name);
if (url == null) {
return null;
}
try {
URLConnection connection = url.openConnection();
// Must be set before getInputStream opens the connection.
connection.setUseCaches(false);
return connection.getInputStream();
} catch (IOException e) {
// A read failure gives null, the same as a missing resource.
return null;
}
}
}
