package dratalix.jdbc.mongodbbase;

import java.sql.ResultSet;

/**
 * What the result sets of a connection share: their holdability, which the connection's
 * setHoldability changes.
 */
public class ResultSetProperties
{
    static String revision = "$Revision: #1 $";

    /**
     * Open result sets stay open across a commit until this changes.
     */
    public int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
}
