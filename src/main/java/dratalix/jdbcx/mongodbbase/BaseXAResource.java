/*
 * Abstract base for an XA resource. Subclasses implement the standard XA operations and supply an
 * identity string. The base holds the connection, helper and wrapper references, plus a
 * transaction state taken from three constants. Its release and commit/rollback hooks do nothing
 * unless overridden.
 */
package dratalix.jdbcx.mongodbbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.XAHelper;

public abstract class BaseXAResource
{
    private static String footprint = "$Revision: #1 $";
    protected BaseConnection connection;
    protected XAHelper xaHelper;
    protected ConnectionWrapper resourceManager;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_ENDED = 2;
    protected int transactionState;

    public BaseXAResource()
    {
        // A new resource begins in STATE_ENDED rather than STATE_IDLE.
        transactionState = STATE_ENDED;
    }

    protected abstract void commit(Xid xid, boolean onePhase)
        throws XAException;

    protected abstract void end(Xid xid, int flags)
        throws XAException;

    protected abstract void forget(Xid xid)
        throws XAException;

    protected abstract int getTransactionTimeout()
        throws XAException;

    protected abstract int prepare(Xid xid)
        throws XAException;

    protected abstract Xid[] recover(int flags)
        throws XAException;

    protected abstract void rollback(Xid xid)
        throws XAException;

    protected abstract boolean setTransactionTimeout(int seconds)
        throws XAException;

    protected abstract void start(Xid xid, int flags)
        throws XAException;

    protected abstract String getIdentity()
        throws XAException;

    protected void releaseState()
        throws SQLException
    {
    }

    protected void releaseResources(int i)
        throws SQLException
    {
        // The int argument is ignored, so releasing resources here means only calling
        // releaseState, which subclasses may override.
        releaseState();
    }

    protected void onCommit()
        throws SQLException
    {
    }

    protected void onRollback()
        throws SQLException
    {
    }

    protected boolean isSameRM(BaseXAResource basexaresource)
        throws XAException
    {
        // Two resources count as the same manager when their identity strings are equal. A null
        // identity on this side throws NullPointerException, while a null on the other side gives
        // false.
        return getIdentity().equals(basexaresource.getIdentity());
    }

    protected boolean isSupported()
    {
        // Defaults to true, so subclasses only override this to report lack of support.
        return true;
    }

}
