package dratalix.mongodbutil;

/**
 * Internal checks that hold only while Java assertions are enabled (java -ea), as in the tests; a
 * production run goes on past a failed check.
 */
public class Debug {
static String revision = "$Revision: #1 $";
/**
 * Fails with an AssertionError carrying message when condition is false and assertions are on.
 */
public static void check (String message, boolean condition) {
// The caller evaluates the arguments even when assertions are off.
assert condition : message;
}
}
