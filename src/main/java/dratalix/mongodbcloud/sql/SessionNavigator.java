package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.navigator.NavigatorSlot;

/**
 * The navigator over the one row of a session's variables: that row is the session's current
 * values of its variables (SessionContext.addColumn). It takes slot 0 of the session.
 */
public class SessionNavigator extends CursorState implements NavigatorSlot
{
    static String revision = "$Revision: #1 $";

    private final EngineSession session;

    public SessionNavigator(EngineSession session)
    {
        this.session = session;
        // There is exactly one row.
        this.rowCount = 1;
    }

    @Override
    public Object[] getCurrent()
    {
        // Only position 0 has a row; any other position, before or after it, yields null.
        return position == 0 ? session.context.row : null;
    }
}
