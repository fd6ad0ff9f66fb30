package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.lib.ObjectStack;

/**
 * The engine's record of a session's nested scopes: savepoints keeps one mark per scope that
 * SessionContext has open (save/restore), true for a snapshot scope.
 */
public class SessionScopes
{
    static String revision = "$Revision: #1 $";

    public final Scopes savepoints = new Scopes();

    /**
     * The marks of the open scopes, innermost last.
     */
    public static class Scopes
    {
        private final ObjectStack marks = new ObjectStack();

        public void push(boolean snapshot)
        {
            // The flag is boxed because the stack holds objects.
            marks.push(Boolean.valueOf(snapshot));
        }

        /**
         * Closes the innermost scope, which was opened with the same flag.
         */
        public void pop(boolean snapshot)
        {
            // This takes off the innermost mark whatever snapshot is, so calls must pair with
            // push, innermost first.
            marks.remove(marks.size() - 1);
        }
    }
}
