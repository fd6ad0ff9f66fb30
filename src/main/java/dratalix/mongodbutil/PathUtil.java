package dratalix.mongodbutil;

import java.io.File;

/**
 * Builds the directory prefixes that file names are appended to.
 */
public class PathUtil {
static String revision = "$Revision: #1 $";
/**
 * The directory location, or the working directory when location is null or empty, ending in the
 * file separator so that a name can be appended.
 */
public static String baseDirectory (String location) {
// Both null and "" fall back to the working directory.
String dir = (location == null || location.length() == 0) ? System.getProperty("user.dir") : location;
// A location that already ends in the separator is kept, so no separator is doubled.
return dir.endsWith(File.separator) ? dir : dir + File.separator;
}
}
