package dratalix.jdbcx.mongodbbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A handle that a pooled connection gives out for one of its objects, the key: the connection
 * handle itself, or a statement, result set or metadata made through it. The application holds
 * the handle's proxy, which has the key's interfaces, and each call goes through to the key while
 * the handle is valid. The statements, result sets and metadata a call returns get handles of
 * their own, which this one tracks in its DependentList and invalidates with it, and a call that
 * returns the connection gives the connection handle. An invalid handle refuses every call (6262)
 * but close, isClosed and isValid.
 */
public class BaseDependent implements InvocationHandler
{
    static String revision = "$Revision: #1 $";

    /** The object the handle stands for. */
    protected Object key;

    /** What the application holds. */
    protected Object proxy;

    /** The connection handle the handle belongs to. */
    protected ConnectionHandle connection;

    /** The handle of the object that made this one's key; null for the connection handle. */
    protected BaseDependent parent;

    protected final DependentList dependents = new DependentList();

    protected boolean valid = true;

    protected BaseDependent()
    {
    }

    BaseDependent(Object key, ConnectionHandle connection, BaseDependent parent)
    {
        attach(key, connection, parent);
    }

    /** Makes the handle of key, tracked by the handle parent when there is one. */
    protected void attach(Object key, ConnectionHandle connection, BaseDependent parent)
    {
        this.key = key;
        this.connection = connection;
        this.parent = parent;
        // getInterfaces lists only the interfaces a class declares itself, so the loop climbs the
        // superclass chain. The set drops repeats, because Proxy refuses the same interface twice.
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = key.getClass(); c != null; c = c.getSuperclass())
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        // Every interface collected must be visible from this class loader, or proxy creation
        // fails.
        proxy = Proxy.newProxyInstance(BaseDependent.class.getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]),
            this);
        if (parent != null)
            parent.dependents.add(this);
    }

    public Object getKey()
    {
        return key;
    }

    /**
     * Makes the handle and the handles it tracks unusable; the statement or result set it stands
     * for is closed, and a failure to close it has nobody to go to.
     */
    public void invalidate()
    {
        // A second call does nothing, so handles that invalidate each other do not recurse.
        if (!valid)
            return;
        valid = false;
        // Dependents go first, so result sets are invalidated and closed before their statement
        // is.
        dependents.invalidateAll();
        try
        {
            // The invalid state holds even when the close fails.
            closeKey();
        }
        catch (SQLException e)
        {
        }
    }

    /** Closes the key when it is a statement or result set. */
    private void closeKey() throws SQLException
    {
        if (key instanceof Statement)
            ((Statement) key).close();
        else if (key instanceof ResultSet)
            ((ResultSet) key).close();
    }

    /**
     * Closes the key and gives the handle up; closing a PreparedStatement is an event of the
     * pooled connection.
     */
    protected void close() throws SQLException
    {
        // When closing the key throws, the handle stays valid and stays tracked by its parent.
        closeKey();
        valid = false;
        dependents.invalidateAll();
        if (parent != null)
            parent.dependents.remove(this);
        // The check is on the proxy's interfaces, so only handles of PreparedStatements raise the
        // event.
        if (proxy instanceof PreparedStatement)
            connection.getWrapper().statementClosed((PreparedStatement) proxy);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
        {
            // The handle has identity equality only: proxies are equal only when they are the same
            // object, and hash codes follow identity.
            if (name.equals("equals"))
                return proxy == args[0];
            if (name.equals("hashCode"))
                return System.identityHashCode(proxy);
            return getClass().getSimpleName() + "(" + key + ")";
        }
        boolean noArgs = args == null || args.length == 0;
        // isClosed, isValid and close still answer on an invalid handle; every other call gets
        // 6262.
        if (name.equals("isClosed") && noArgs && !valid)
            return true;
        if (name.equals("isValid") && !valid)
            return false;
        if (name.equals("close") && noArgs)
        {
            // Closing twice is harmless; the second close does nothing.
            if (valid)
                close();
            return null;
        }
        if (!valid)
            throw connection.getWrapper().error(6262, null);
        // When the proxy has the asked-for interface, unwrap gives the proxy and not the key, so
        // the key never escapes the handle.
        if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy))
            return proxy;
        return handleOf(method.getReturnType(), call(method, args));
    }

    /** The key's answer to the call; its SQLException may be an error event of the pooled connection. */
    protected Object call(Method method, Object[] args) throws Throwable
    {
        try
        {
            // Reflection wraps the key's exception; the cause is rethrown so the application sees
            // the key's own exception.
            return method.invoke(key, args);
        }
        catch (InvocationTargetException e)
        {
            // Only an SQLException is passed on for a possible error event; the cause is rethrown
            // in every case.
            if (e.getCause() instanceof SQLException)
                connection.errorOccurred((SQLException) e.getCause());
            throw e.getCause();
        }
    }

    /**
     * What the application gets for a result of type: the connection handle for a connection, the
     * handle of a statement, result set or metadata (the one it has when it has one), else the
     * result.
     */
    protected Object handleOf(Class<?> type, Object result)
    {
        if (result == null)
            return null;
        // Whatever connection the key reports, the application only ever gets the connection
        // handle.
        if (type == Connection.class)
            return connection.proxy;
        // Matching is by identity. For example, a result set's getStatement returns the statement
        // handle that already exists, not a new one.
        for (BaseDependent h = this; h != null; h = h.parent)
            if (h.key == result)
                return h.proxy;
        // A key that already has a handle among the dependents keeps that single handle.
        BaseDependent known = dependents.findDependent(result);
        if (known != null)
            return known.proxy;
        if (type == DatabaseMetaData.class)
            return new PooledMetaData((DatabaseMetaData) result, connection).proxy;
        // Only Statement subtypes and the exact ResultSet type get new handles; any other result
        // goes out as it is.
        if (Statement.class.isAssignableFrom(type) || type == ResultSet.class)
            return new BaseDependent(result, connection, this).proxy;
        return result;
    }
}
