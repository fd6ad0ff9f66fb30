/*
 * Adapts a BaseXAResource session to the XAResource interface for one ConnectionWrapper, holding
 * the connection's monitor for every public call so XA calls on that connection run one at a time.
 * Each branch call checks the Xid, marks the connection as inside an XA operation around the
 * session call when transactionState calls for it, and turns SQLExceptions from the connection
 * into XAExceptions. start raises the connection's XA-active flag and end lowers it, so each start
 * should be paired with an end on this resource. recover keeps its own scan flag between calls.
 */
package dratalix.jdbcx.mongodbbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaResourceImpl
    implements XAResource
{

  /**
   * The scan flag starts cleared, so the first TMNOFLAGS or TMENDRSCAN recovery call on a
   * supported session returns an empty list rather than failing.
   */
  XaResourceImpl(ConnectionWrapper connection, BaseXAResource session)
  {
    this.connection = connection;
    this.session = session;
    scanInProgress = false;
  }

  @Override
  public void start(Xid xid, int flags)
      throws XAException
  {
    synchronized(connection)
    {
      try
      {
        validateXid(xid);
        try
        {
          if(session.transactionState > 0)
            connection.enterXaOperation();
          connection.setXaActive(true);
        }
        catch(SQLException e)
        {
          // Only the SQLException's message is kept, and the new XAException falls into the catch
          // below like any other start failure.
          throw new XAException(e.getMessage());
        }
        session.start(xid, flags);
      }
      catch(XAException e)
      {
        // If the start fails, the active flag (unless a branch is still active, state 1) and the
        // entered operation are undone before rethrowing, and a failure while undoing is dropped
        // so the original XAException surfaces.
        try
        {
          if(session.transactionState != BaseXAResource.STATE_ACTIVE)
            connection.setXaActive(false);
          if(session.transactionState > 0)
            connection.exitXaOperation();
        }
        catch(SQLException ignored)
        {
          // ignore
        }
        throw e;
      }
    }
  }

  @Override
  public void end(Xid xid, int flags)
      throws XAException
  {
    synchronized(connection)
    {
      // The Xid is checked before anything else, so a rejected one leaves the session and
      // connection untouched.
      validateXid(xid);
      // The session ends the branch first, and the state it leaves decides whether the operation
      // is exited; if session.end throws, the active flag stays raised.
      session.end(xid, flags);
      try
      {
        connection.setXaActive(false);
        if(session.transactionState > 0)
          connection.exitXaOperation();
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
    }
  }

  @Override
  public int prepare(Xid xid)
      throws XAException
  {
    synchronized(connection)
    {
      validateXid(xid);
      try
      {
        // From prepare onward, the operation is only entered for STATE_ENDED, and the exit
        // tests the state again after the session call, which may have changed it; the exit runs
        // when the session call fails too.
        if(session.transactionState == BaseXAResource.STATE_ENDED)
          connection.enterXaOperation();
        try
        {
          // The session's answer, such as XA_OK or XA_RDONLY, is returned unchanged once the
          // finally block has run.
          return session.prepare(xid);
        }
        finally
        {
          if(session.transactionState == BaseXAResource.STATE_ENDED)
            connection.exitXaOperation();
        }
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
    }
  }

  @Override
  public void commit(Xid xid, boolean onePhase)
      throws XAException
  {
    synchronized(connection)
    {
      // As in prepare, a rejected Xid stops the call before the connection is entered, and
      // onePhase goes to the session unchanged.
      validateXid(xid);
      try
      {
        if(session.transactionState == BaseXAResource.STATE_ENDED)
          connection.enterXaOperation();
        try
        {
          session.commit(xid, onePhase);
        }
        finally
        {
          if(session.transactionState == BaseXAResource.STATE_ENDED)
            connection.exitXaOperation();
        }
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
    }
  }

  @Override
  public void rollback(Xid xid)
      throws XAException
  {
    synchronized(connection)
    {
      validateXid(xid);
      try
      {
        if(session.transactionState == BaseXAResource.STATE_ENDED)
          connection.enterXaOperation();
        try
        {
          session.rollback(xid);
        }
        finally
        {
          if(session.transactionState == BaseXAResource.STATE_ENDED)
            connection.exitXaOperation();
        }
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
    }
  }

  @Override
  public void forget(Xid xid)
      throws XAException
  {
    synchronized(connection)
    {
      validateXid(xid);
      try
      {
        if(session.transactionState == BaseXAResource.STATE_ENDED)
          connection.enterXaOperation();
        try
        {
          session.forget(xid);
        }
        finally
        {
          if(session.transactionState == BaseXAResource.STATE_ENDED)
            connection.exitXaOperation();
        }
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
    }
  }

  @Override
  public Xid[] recover(int flags)
      throws XAException
  {
    synchronized(connection)
    {
      try
      {
        // recover takes no Xid, so nothing is validated; the ended-state bracket is the same as in
        // prepare.
        if(session.transactionState == BaseXAResource.STATE_ENDED)
          connection.enterXaOperation();
        try
        {
          // An unsupported session gets the four accepted flag forms passed straight through, and
          // scanInProgress is neither read nor set for it.
          if(session.isSupported())
          {
            // This branch accepts a scan start, alone or combined with its end; the session is asked
            // for the branches here.
            if(flags == TMSTARTRSCAN || flags == (TMSTARTRSCAN | TMENDRSCAN))
            {
              Xid[] answer;
              // Clearing the flag before the session call means a failing scan start leaves it
              // cleared.
              scanInProgress = false;
              answer = session.recover(flags);
              // With TMSTARTRSCAN|TMENDRSCAN one call opens and closes the scan, so the flag is
              // set and a following TMNOFLAGS call gets XAER_INVAL.
              if((flags & TMENDRSCAN) != 0)
                scanInProgress = true;
              return answer;
            }
            if(flags == TMENDRSCAN || flags == TMNOFLAGS)
            {
              // A continuation or end call is refused with XAER_INVAL while scanInProgress is
              // set; on a supported session, only a fresh TMSTARTRSCAN clears it.
              if(scanInProgress)
                throw new XAException(XAException.XAER_INVAL);
              // After a start-only scan, the first continuation returns an empty array without
              // asking the session and sets the flag, so a second such call is refused.
              Xid answer[] = new Xid[0];
              scanInProgress = true;
              return answer;
            }
          } else
          if(flags == TMSTARTRSCAN || flags == (TMSTARTRSCAN | TMENDRSCAN) || flags == TMNOFLAGS || flags == TMENDRSCAN)
            return session.recover(flags);
        }
        finally
        {
          // The exit runs on every way out, a failure included.
          if(session.transactionState == BaseXAResource.STATE_ENDED)
            connection.exitXaOperation();
        }
      }
      catch(SQLException e)
      {
        throw new XAException(e.getMessage());
      }
      // Any other flag value, such as TMSUCCESS, arrives here from either branch after the finally
      // has run.
      throw new XAException(XAException.XAER_INVAL);
    }
  }

  @Override
  public boolean setTransactionTimeout(int seconds)
      throws XAException
  {
    boolean result;
    // Holding the same monitor as the branch calls makes a timeout change wait for any XA call in
    // progress on this connection.
    synchronized(connection)
    {
      result = session.setTransactionTimeout(seconds);
    }
    return result;
  }

  @Override
  public int getTransactionTimeout()
      throws XAException
  {
    int result;
    synchronized(connection)
    {
      result = session.getTransactionTimeout();
    }
    return result;
  }

  @Override
  public boolean isSameRM(XAResource otherRM)
      throws XAException
  {
    synchronized(connection)
    {
      try
      {
        // A resource of another class fails the cast and answers false; two wrappers are compared
        // through their sessions, not their connections.
        return session.isSameRM(((XaResourceImpl) otherRM).session);
      }
      catch(ClassCastException e)
      {
        return false;
      }

    }
  }

  private final void validateXid(Xid xid)
      throws XAException
  {
    // Each id part must hold 1 to 64 bytes: a 64-byte global id passes, while an empty or 65-byte
    // one gets XAER_INVAL.
    if(xid == null)
      throw new XAException(XAException.XAER_INVAL);
    byte gtid[] = xid.getGlobalTransactionId();
    if(gtid == null || gtid.length == 0 || gtid.length > 64)
      throw new XAException(XAException.XAER_INVAL);
    byte bq[] = xid.getBranchQualifier();
    if(bq == null || bq.length == 0 || bq.length > 64)
      throw new XAException(XAException.XAER_INVAL);
  }

  private static String footprint = "$Revision: #1 $";
  private BaseXAResource session;
  protected ConnectionWrapper connection;
  /**
   * Only recover reads or writes this, and only for a supported session.
   */
  private boolean scanInProgress;

}
