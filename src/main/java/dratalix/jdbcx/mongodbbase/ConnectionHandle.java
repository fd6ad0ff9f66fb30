package dratalix.jdbcx.mongodbbase;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection handle a pooled connection gives out: the application's Connection over the
 * physical connection, until the application closes it or the pooled connection gives out
 * another. Closing it invalidates it with its statements, result sets and metadata, and is an
 * event for the pooled connection's listeners. While the connection takes part in a distributed
 * transaction, the handle refuses the calls of a local transaction (6263): commit, rollback,
 * savepoints and turning auto-commit on.
 */
public class ConnectionHandle extends BaseDependent
{
    static String revision = "$Revision: #1 $";

    private final ConnectionWrapper wrapper;

    ConnectionHandle(ConnectionWrapper wrapper, Connection physical)
    {
        this.wrapper = wrapper;
        // The handle is its own connection and has no parent, so no other handle tracks it.
        attach(physical, this, null);
    }

    ConnectionWrapper getWrapper()
    {
        return wrapper;
    }

    /** The physical connection stays open; the handle is given up and the listeners are told. */
    @Override
    protected void close() throws SQLException
    {
        // closeKey closes only statements and result sets, so the physical connection stays open
        // while the dependents are closed.
        invalidate();
        wrapper.handleClosed(this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        // An invalid handle skips this check and gets 6262 from the base class.
        // setAutoCommit(false) is still allowed during an XA transaction.
        if (valid && wrapper.isXaActive() && (name.equals("commit") || name.equals("rollback") || name.equals("setSavepoint")
            || name.equals("setAutoCommit") && Boolean.TRUE.equals(args[0])))
            throw wrapper.error(6263, name);
        return super.invoke(proxy, method, args);
    }

    /** An error of the connection itself (SQL state class 08) is an event for the listeners. */
    void errorOccurred(SQLException e)
    {
        // Only SQL states of class 08, such as "08S01", are reported. A null state reports
        // nothing.
        if (e.getSQLState() != null && e.getSQLState().startsWith("08"))
            wrapper.connectionErrorOccurred(e);
    }
}
