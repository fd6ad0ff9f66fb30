package dratalix.mongodbutil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes log records whose source is given as one "Class.method" name, e.g. "Session.connect"
 * gives source class "Session" and source method "connect".
 */
public class LogUtil {
static String revision = "$Revision: #1 $";
public static void log (Level level, Logger logger, String source, String message) {
log(level, logger, source, message, null);
}
/**
 * Logs message with thrown, if not null, when the logger takes the level.
 */
public static void log (Level level, Logger logger, String source, String message, Throwable thrown) {
// Checked first, so a discarded record costs no string splitting.
if (!logger.isLoggable(level)) {
return;
}
// The last dot splits, e.g. "a.b.Session.connect" gives class "a.b.Session".
int dot = source.lastIndexOf('.');
if (dot < 0) {
// With no dot, the whole source is the class and the method is null.
logger.logp(level, source, null, message, thrown);
} else {
logger.logp(level, source.substring(0, dot), source.substring(dot + 1), message, thrown);
}
}
public static void logMessage (Level level, Logger logger, String source, String message) {
log(level, logger, source, message, null);
}
}
