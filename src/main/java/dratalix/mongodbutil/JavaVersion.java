package dratalix.mongodbutil;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class JavaVersion {
private static String footprint = "$Revision: #4 $";
/**
 * The 1.2 string used for comparing versions.
 */
private static final String REQUIRED_VERSION = "1.2";
/**
 * java12OrLater is true for Java 1.2 or later.
 */
private static boolean java12OrLater;
/**
 * javaVersion is the Java version number cut off after the minor number.
 */
private static double javaVersion;
static{
// The property is read under doPrivileged so that a security manager does not block the static
// initializer.
String version = 
(String)AccessController.doPrivileged(new PrivilegedAction() {
@Override
public Object run() {
return System.getProperty("java.specification.version");
}
});
// Plain string comparison, so "1.10" would sort before "1.2".
if (version != null && REQUIRED_VERSION.compareTo(version) > 0) {
java12OrLater = false;
} else {
java12OrLater = true;
}
try {
// Cuts at the second dot, e.g. "1.8.0" parses as 1.8; "11" has no dot and parses as 11.0.
int dotplace = version.indexOf('.',version.indexOf('.') + 1);
if (dotplace == -1) {
javaVersion = Double.parseDouble(version);
} else {
javaVersion = Double.parseDouble(version.substring(0, dotplace));
}
} catch (Exception e) {
// A null or unparsable version falls back to 1.2.
javaVersion = Double.parseDouble(REQUIRED_VERSION);
}
}
/**
 * A private constructor prevents any instances from being created.
 */
private JavaVersion () {}
/**
 * isJava12OrLater determines if the JVM is 1.2 or later.
 */
public static boolean isJava12OrLater () {return java12OrLater;}
/**
 * getJavaVersion is the spec'd Java version reduced to major.minor.
 */
public static double getJavaVersion () {return javaVersion;}
}
