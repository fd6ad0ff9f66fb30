package dratalix.mongodbcloud.sql;

/**
 * The execution state a session keeps beside its current statement, one per SessionContext.
 */
public class StatementState
{
    /**
     * It declares no members beyond its revision string.
     */
    static String revision = "$Revision: #1 $";
}
