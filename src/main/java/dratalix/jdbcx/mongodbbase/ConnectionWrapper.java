package dratalix.jdbcx.mongodbbase;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import dratalix.jdbc.extensions.ExtConnection;
import dratalix.jdbc.extensions.ExtLogControl;
import dratalix.jdbc.extensions.ExtPooledConnection;
import dratalix.jdbc.extensions.ExtPooledConnection40;
import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.SpyHandler;

/**
 * The pooled (and XA) connection of a DataSource: it holds the physical connection and gives out
 * one connection handle at a time; a second getConnection invalidates the first handle. Its XA
 * resource runs transaction branches on the physical connection. Its log control turns the spy
 * log of the physical connection on and off.
 */
public class ConnectionWrapper implements XAConnection, ExtPooledConnection, ExtPooledConnection40, ExtLogControl
{
    static String revision = "$Revision: #1 $";

    /** The physical connection as the driver gave it, spied or not. */
    private final Connection physical;

    private final BaseConnection connection;

    /**
     * Copy-on-write lists let listeners be added or removed while events are delivered, which runs
     * unsynchronized, without a ConcurrentModificationException.
     */
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

    private final List<StatementEventListener> statementListeners = new CopyOnWriteArrayList<StatementEventListener>();

    private ConnectionHandle handle;

    private XaResourceImpl xaResource;

    private boolean closed;

    /** True while a transaction branch is active on the connection. */
    private boolean xaActive;

    /** The XA operations running, a branch's association from start to end among them. */
    private int xaOperations;

    private boolean enableLogging = true;

    ConnectionWrapper(Connection physical) throws SQLException
    {
        this.physical = physical;
        // The spy proxy, if any, is unwrapped here, so error messages and the local XA session use
        // the driver's own connection.
        connection = physical.unwrap(BaseConnection.class);
        SpyHandler.addControl(physical, this);
    }

    SQLException error(int code, String arg)
    {
        // A null arg gives the message no arguments. The SQL state comes from the message table
        // for the same code.
        return connection.getErrorHandler().createException(code, arg == null ? null : new String[] { arg },
            connection.getErrorHandler().getMessages().getSqlState(code));
    }

    private void checkOpen() throws SQLException
    {
        if (closed)
            throw error(6261, null);
    }

    /** A new connection handle; the handle given out before is invalid from now on. */
    @Override
    public synchronized Connection getConnection() throws SQLException
    {
        checkOpen();
        // Only one handle is live at a time, so the old one is invalidated before its replacement
        // exists.
        if (handle != null)
            handle.invalidate();
        handle = new ConnectionHandle(this, physical);
        return (Connection) handle.proxy;
    }

    /** Closes the physical connection; refused (6264) while an XA operation or branch runs on it. */
    @Override
    public synchronized void close() throws SQLException
    {
        if (closed)
            return;
        // This check comes before closed is set, so a refused close leaves the connection open and
        // usable.
        if (xaOperations > 0)
            throw error(6264, null);
        // This is set before the physical close, so the wrapper counts as closed even if
        // physical.close throws.
        closed = true;
        if (handle != null)
            handle.invalidate();
        handle = null;
        physical.close();
    }

    /** The XA resource of the connection, one for its life. */
    @Override
    public synchronized XAResource getXAResource() throws SQLException
    {
        checkOpen();
        // Created on first use, so every later call returns the same resource.
        if (xaResource == null)
            xaResource = new XaResourceImpl(this, new LocalXAResource(this, connection));
        return xaResource;
    }

    synchronized void handleClosed(ConnectionHandle closedHandle)
    {
        // A stale handle that closes late does not drop the current one, though listeners are
        // still told.
        if (closedHandle == handle)
            handle = null;
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : listeners)
            listener.connectionClosed(event);
    }

    void connectionErrorOccurred(SQLException e)
    {
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener listener : listeners)
            listener.connectionErrorOccurred(event);
    }

    void statementClosed(PreparedStatement statement)
    {
        StatementEvent event = new StatementEvent(this, statement);
        for (StatementEventListener listener : statementListeners)
            listener.statementClosed(event);
    }

    /** An XA operation starts on the connection; 6261 when it is closed. */
    synchronized void enterXaOperation() throws SQLException
    {
        checkOpen();
        xaOperations++;
    }

    synchronized void exitXaOperation() throws SQLException
    {
        // Must run once for each enterXaOperation that succeeded; close stays refused while the
        // count is above zero.
        xaOperations--;
    }

    synchronized void setXaActive(boolean active) throws SQLException
    {
        xaActive = active;
    }

    synchronized boolean isXaActive()
    {
        return xaActive;
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener)
    {
        statementListeners.add(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }

    @Override
    public String getCurrentUser() throws SQLException
    {
        checkOpen();
        // The physical connection must implement ExtConnection, or this cast throws
        // ClassCastException.
        return ((ExtConnection) physical).getCurrentUser();
    }

    @Override
    public void setCurrentUser(String userName) throws SQLException
    {
        checkOpen();
        ((ExtConnection) physical).setCurrentUser(userName);
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        checkOpen();
        return physical.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        checkOpen();
        return physical.createSQLXML();
    }

    @Override
    public void setEnableLogging(boolean enable)
    {
        enableLogging = enable;
    }

    @Override
    public boolean getEnableLogging()
    {
        return enableLogging;
    }
}
