package dratalix.mongodbcloud.sql;

/**
 * The diagnostic values a session keeps for its last statement, by slot: SLOTS names them, and
 * SessionContext holds their values at the same indexes, one array per scope.
 */
public class SessionValues
{
    static String revision = "$Revision: #1 $";

    /**
     * Index order matters, because SessionContext holds the values at these same positions.
     */
    public static final String[] SLOTS = { "NUMBER", "MORE", "ROW_COUNT" };
}
