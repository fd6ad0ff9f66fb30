package dratalix.jdbc.mongodbbase;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import dratalix.jdbc.extensions.ExtLogControl;

/**
 * The spy of a connection: it stands between the application and the connection and the JDBC
 * objects it gives (each a proxy of its object's interfaces), and writes one line a call to the
 * writer the spy attributes name: <code>(log=(generic)&lt;class&gt;:&lt;argument&gt;[;logIS=yes])</code>
 * makes the writer <code>new &lt;class&gt;(argument)</code>, a java.io.Writer, which closes with the
 * connection; with logIS=yes the data read through the input streams and readers passed or
 * returned are written too. A line is written only while each log control of the connection (its
 * driver, DataSource, pooled connection) has logging on.
 */
public class SpyHandler implements InvocationHandler
{
    static String revision = "$Revision: #1 $";

    /** What the spied objects of one connection share. */
    private static final class Log
    {
        final Writer out;
        final boolean logStreams;
        /**
         * A copy-on-write list lets addControl, which takes no lock, add a control while write is
         * going through the list.
         */
        final List<ExtLogControl> controls = new CopyOnWriteArrayList<ExtLogControl>();
        /**
         * The spied connection: a call returning a Connection gives back this proxy, and its close
         * also closes the writer.
         */
        Object connection;
        /**
         * One counter for all the spied objects of a connection, read and changed only under this
         * Log's lock.
         */
        int lastId;

        Log(Writer out, boolean logStreams)
        {
            this.out = out;
            this.logStreams = logStreams;
        }

        synchronized void write(String line)
        {
            // A single control with logging off is enough to drop the line.
            for (ExtLogControl control : controls)
                if (!control.getEnableLogging())
                    return;
            try
            {
                out.write(line + "\n");
                // Flushed every line, so each line reaches the writer's target before the spied
                // call returns.
                out.flush();
            }
            catch (IOException e)
            {
                // the spy's writer failing does not fail the application's call
            }
        }

        /** The connection is closed: so is the writer. */
        synchronized void close()
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                // as for a write
            }
        }
    }

    private final Object target;

    private final Log log;

    private final String name;

    private SpyHandler(Object target, Log log, String type)
    {
        this.target = target;
        this.log = log;
        synchronized (log)
        {
            // Names such as Connection[1] or Statement[2]; the lock keeps the numbers distinct
            // when threads make spied objects at once.
            this.name = type + "[" + ++log.lastId + "]";
        }
    }

    /**
     * The connection behind its spy, as the spy attributes say; control is the first log control.
     * 6260 when the attributes are not valid or name no writer that can be made.
     */
    public static Connection spy(BaseConnection connection, String attributes, ExtLogControl control) throws SQLException
    {
        String spec = attributes.trim();
        // The outer parentheses are optional: "log=..." and "(log=...)" read the same.
        if (spec.startsWith("(") && spec.endsWith(")"))
            spec = spec.substring(1, spec.length() - 1);
        Writer out = null;
        boolean logStreams = false;
        // Attributes are separated by ';' and names are matched without case, e.g.
        // "(log=(generic)java.io.FileWriter:spy.log;logIS=yes)". An unknown name or value is 6260.
        for (String attribute : spec.split(";"))
        {
            int eq = attribute.indexOf('=');
            String name = eq < 0 ? attribute.trim() : attribute.substring(0, eq).trim();
            String value = eq < 0 ? "" : attribute.substring(eq + 1).trim();
            if (name.equalsIgnoreCase("log") && value.startsWith("(generic)") && value.indexOf(':') > 0)
            {
                // The class name ends at the first ':', so the argument may contain ':' but the
                // class name may not.
                int colon = value.indexOf(':');
                try
                {
                    // The class needs a public constructor taking one String; a class that is no
                    // Writer is 6260 too.
                    out = (Writer) Class.forName(value.substring("(generic)".length(), colon)).getConstructor(String.class)
                        .newInstance(value.substring(colon + 1));
                }
                catch (ReflectiveOperationException | ClassCastException e)
                {
                    throw connection.getErrorHandler().createException(6260, new String[] { attributes }, "HY000", 6260, e);
                }
            }
            else if (name.equalsIgnoreCase("logIS") && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("no")))
                logStreams = value.equalsIgnoreCase("yes");
            else
                throw connection.getErrorHandler().createException(6260, new String[] { attributes }, "HY000");
        }
        // Without a log attribute there is nowhere to write.
        if (out == null)
            throw connection.getErrorHandler().createException(6260, new String[] { attributes }, "HY000");
        Log log = new Log(out, logStreams);
        log.controls.add(control);
        Connection spied = (Connection) new SpyHandler(connection, log, "Connection").proxy();
        // Set before the proxy is returned, so every later call can compare against it and hand it
        // out.
        log.connection = spied;
        return spied;
    }

    /** Adds a log control to the spy of object, when it is a spied object. */
    public static void addControl(Object object, ExtLogControl control)
    {
        // Anything that is not a spy proxy, null included, is ignored.
        if (object != null && Proxy.isProxyClass(object.getClass()) && Proxy.getInvocationHandler(object) instanceof SpyHandler)
            ((SpyHandler) Proxy.getInvocationHandler(object)).log.controls.add(control);
    }

    private Object proxy()
    {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        // Interfaces of the class and all its superclasses; the set drops duplicates, which
        // Proxy.newProxyInstance would reject.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        return Proxy.newProxyInstance(SpyHandler.class.getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]), this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // equals, hashCode and toString are answered by the proxy itself and never logged or
        // passed on: equality is identity of the proxy, and toString is the spy name.
        if (method.getDeclaringClass() == Object.class)
        {
            if (method.getName().equals("equals"))
                return proxy == args[0];
            if (method.getName().equals("hashCode"))
                return System.identityHashCode(proxy);
            return name;
        }
        StringBuilder call = new StringBuilder(name).append('.').append(method.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++)
        {
            // With logIS=yes a stream or reader argument is wrapped before the call, so what the
            // target reads from it is logged, e.g. as "PreparedStatement[2] argument 1".
            if (log.logStreams && args[i] instanceof InputStream)
                args[i] = new SpyInputStream((InputStream) args[i], name + " argument " + (i + 1));
            else if (log.logStreams && args[i] instanceof Reader)
                args[i] = new SpyReader((Reader) args[i], name + " argument " + (i + 1));
            call.append(i > 0 ? ", " : "").append(format(args[i]));
        }
        call.append(')');
        Object result;
        try
        {
            result = method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            // The target's own exception is logged and rethrown unwrapped, so the caller sees the
            // same exception as without the spy.
            log.write(call + " threw " + e.getCause());
            throw e.getCause();
        }
        Class<?> type = method.getReturnType();
        // A returned Connection, e.g. from Statement.getConnection, is always the spied one.
        if (result != null && type == Connection.class)
            result = log.connection;
        else if (result != null && type.isInterface() && type.getName().startsWith("java.sql."))
            result = new SpyHandler(result, log, type.getSimpleName()).proxy();
        else if (log.logStreams && result instanceof InputStream)
            result = new SpyInputStream((InputStream) result, name + "." + method.getName());
        else if (log.logStreams && result instanceof Reader)
            result = new SpyReader((Reader) result, name + "." + method.getName());
        // Written after the call, so the lines of data read during the call come before the call's
        // own line.
        log.write(type == void.class ? call.toString() : call + " = " + format(result));
        // Only closing the spied connection closes the writer, and only after its close line is
        // written.
        if (proxy == log.connection && method.getName().equals("close"))
            log.close();
        return result;
    }

    private static String format(Object value)
    {
        if (value instanceof String)
            return "\"" + value + "\"";
        if (value instanceof Object[])
            return Arrays.deepToString((Object[]) value);
        if (value instanceof int[])
            return Arrays.toString((int[]) value);
        if (value instanceof byte[])
            return "byte[" + ((byte[]) value).length + "]";
        return String.valueOf(value);
    }

    /** An input stream whose bytes read are written to the log. */
    private final class SpyInputStream extends FilterInputStream
    {
        private final String source;

        SpyInputStream(InputStream in, String source)
        {
            super(in);
            this.source = source;
        }

        @Override
        public int read() throws IOException
        {
            int b = super.read();
            if (b >= 0)
                log.write(source + " read " + Integer.toHexString(b));
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            int n = super.read(buffer, offset, length);
            // Only reads that returned data are logged; end of stream and 0-byte reads write
            // nothing. FilterInputStream.read(byte[]) calls this method, so that form is logged
            // too.
            if (n > 0)
            {
                StringBuilder hex = new StringBuilder();
                for (int i = offset; i < offset + n; i++)
                    hex.append(String.format("%02x", buffer[i]));
                log.write(source + " read " + hex);
            }
            return n;
        }
    }

    /** A reader whose characters read are written to the log. */
    private final class SpyReader extends FilterReader
    {
        private final String source;

        SpyReader(Reader in, String source)
        {
            super(in);
            this.source = source;
        }

        @Override
        public int read() throws IOException
        {
            int c = super.read();
            if (c >= 0)
                log.write(source + " read \"" + (char) c + "\"");
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException
        {
            int n = super.read(buffer, offset, length);
            // Reader.read(char[]) calls this method, so that form is logged too.
            if (n > 0)
                log.write(source + " read \"" + new String(buffer, offset, n) + "\"");
            return n;
        }
    }
}
