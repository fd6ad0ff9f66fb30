package dratalix.jdbcx.mongodbbase;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.XAHelper;

/**
 * The XA session of a pooled connection: a transaction branch is the local transaction of the
 * physical connection, begun by turning auto-commit off, which the engine holds until commit or
 * rollback (TransactionMode=BatchEmulated; in the other modes the engine cannot, and start or
 * rollback fails with XAER_RMERR). The engine has no two-phase commit of its own: prepare keeps
 * the ended branch's writes in the session, in memory, until commit or rollback, and recover lists
 * the branches prepared on this connection; none outlives the connection, which is therefore its
 * own resource manager. The session holds one branch's work at a time, so a new branch cannot
 * start (XAER_PROTO) until the one before is committed or rolled back. No branch is completed
 * heuristically, so there is nothing to forget, and there are no transaction timeouts.
 */
public class LocalXAResource extends BaseXAResource
{
    static String revision = "$Revision: #1 $";

    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Each session gets a distinct identity for the life of the JVM; the first one created is
     * "dratalix.jdbcx:1".
     */
    private final String identity = "dratalix.jdbcx:" + sequence.incrementAndGet();

    LocalXAResource(ConnectionWrapper wrapper, BaseConnection connection)
    {
        this.resourceManager = wrapper;
        this.connection = connection;
        this.xaHelper = new XAHelper();
    }

    private static XAException error(int code)
    {
        return XAHelper.error(code, null);
    }

    /** The state of a branch the session knows; XAER_NOTA when it does not know it. */
    private int known(Xid xid) throws XAException
    {
        int state = xaHelper.getState(xid);
        // A state of 0 means the helper does not know the branch.
        if (state == 0)
            throw error(XAException.XAER_NOTA);
        return state;
    }

    @Override
    protected void start(Xid xid, int flags) throws XAException
    {
        int state = xaHelper.getState(xid);
        if (flags == XAResource.TMNOFLAGS)
        {
            // A known xid is reported as a duplicate before the one-branch-at-a-time rule is
            // checked.
            if (state != 0)
                throw error(XAException.XAER_DUPID);
            if (!xaHelper.isEmpty())
                throw error(XAException.XAER_PROTO);
            try
            {
                // Turning auto-commit off begins the engine's local transaction. If it fails,
                // nothing is recorded and the branch does not exist.
                connection.setAutoCommit(false);
            }
            catch (SQLException e)
            {
                throw XAHelper.error(XAException.XAER_RMERR, e);
            }
        }
        else if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME)
        {
            // TMJOIN accepts only an ended branch, and TMRESUME only a suspended one.
            if (known(xid) != (flags == XAResource.TMJOIN ? XAHelper.ENDED : XAHelper.SUSPENDED))
                throw error(XAException.XAER_PROTO);
        }
        else
            throw error(XAException.XAER_INVAL);
        // The state is set only after every check and the auto-commit change have succeeded.
        xaHelper.setState(xid, XAHelper.ACTIVE);
        transactionState = STATE_ACTIVE;
    }

    /** TMSUSPEND keeps the branch associated, suspended; TMFAIL leaves it to roll back only. */
    @Override
    protected void end(Xid xid, int flags) throws XAException
    {
        int state = known(xid);
        if (flags == XAResource.TMSUSPEND)
        {
            if (state != XAHelper.ACTIVE)
                throw error(XAException.XAER_PROTO);
            xaHelper.setState(xid, XAHelper.SUSPENDED);
            transactionState = STATE_IDLE;
        }
        else if (flags == XAResource.TMSUCCESS || flags == XAResource.TMFAIL)
        {
            if (state != XAHelper.ACTIVE && state != XAHelper.SUSPENDED)
                throw error(XAException.XAER_PROTO);
            xaHelper.setState(xid, flags == XAResource.TMFAIL ? XAHelper.ROLLBACK_ONLY : XAHelper.ENDED);
            transactionState = STATE_ENDED;
        }
        else
            throw error(XAException.XAER_INVAL);
    }

    /** The ended branch is prepared; one to roll back only is rolled back (XA_RBROLLBACK). */
    @Override
    protected int prepare(Xid xid) throws XAException
    {
        int state = known(xid);
        if (state == XAHelper.ROLLBACK_ONLY)
        {
            // The rollback-only branch is rolled back and forgotten before XA_RBROLLBACK is
            // reported.
            complete(xid, false);
            throw error(XAException.XA_RBROLLBACK);
        }
        if (state != XAHelper.ENDED)
            throw error(XAException.XAER_PROTO);
        xaHelper.setState(xid, XAHelper.PREPARED);
        return XAResource.XA_OK;
    }

    /** One phase commits an ended branch, two phases a prepared one. */
    @Override
    protected void commit(Xid xid, boolean onePhase) throws XAException
    {
        int state = known(xid);
        if (state == XAHelper.ROLLBACK_ONLY)
        {
            complete(xid, false);
            throw error(XAException.XA_RBROLLBACK);
        }
        // A one-phase commit takes an ENDED branch, and a two-phase commit a PREPARED one.
        if (state != (onePhase ? XAHelper.ENDED : XAHelper.PREPARED))
            throw error(XAException.XAER_PROTO);
        complete(xid, true);
    }

    /** A branch still associated (active or suspended) is ended first (XAER_PROTO). */
    @Override
    protected void rollback(Xid xid) throws XAException
    {
        int state = known(xid);
        if (state == XAHelper.ACTIVE || state == XAHelper.SUSPENDED)
            throw error(XAException.XAER_PROTO);
        complete(xid, false);
    }

    /**
     * Ends the branch with the engine's commit or rollback and turns auto-commit back on; a commit
     * that fails rolls back what is left. Failures are XAER_RMERR.
     */
    private void complete(Xid xid, boolean commit) throws XAException
    {
        // The branch is removed before the engine call, so even after a failure the session is
        // free for a new branch and a retry gets XAER_NOTA.
        xaHelper.remove(xid);
        try
        {
            try
            {
                if (commit)
                    onCommit();
                else
                    onRollback();
            }
            catch (SQLException e)
            {
                if (commit)
                    try
                    {
                        // A failed rollback here is chained onto the commit's exception, so both
                        // causes reach the caller.
                        onRollback();
                    }
                    catch (SQLException r)
                    {
                        e.setNextException(r);
                    }
                throw e;
            }
            finally
            {
                // Auto-commit is restored whether or not the engine call failed. An exception from
                // here replaces any pending one.
                releaseState();
            }
        }
        catch (SQLException e)
        {
            throw XAHelper.error(XAException.XAER_RMERR, e);
        }
    }

    @Override
    protected void onCommit() throws SQLException
    {
        connection.commit();
    }

    @Override
    protected void onRollback() throws SQLException
    {
        connection.rollback();
    }

    /** The connection is back in auto-commit mode. */
    @Override
    protected void releaseState() throws SQLException
    {
        connection.setAutoCommit(true);
    }

    @Override
    protected void forget(Xid xid) throws XAException
    {
        // An unknown branch gives XAER_NOTA and a known one XAER_PROTO.
        known(xid);
        throw error(XAException.XAER_PROTO);
    }

    @Override
    protected Xid[] recover(int flags) throws XAException
    {
        // Flags are ignored, so every scan returns all prepared branches again.
        return xaHelper.getXids(XAHelper.PREPARED);
    }

    @Override
    protected int getTransactionTimeout() throws XAException
    {
        return 0;
    }

    @Override
    protected boolean setTransactionTimeout(int seconds) throws XAException
    {
        return false;
    }

    @Override
    protected String getIdentity() throws XAException
    {
        return identity;
    }
}
