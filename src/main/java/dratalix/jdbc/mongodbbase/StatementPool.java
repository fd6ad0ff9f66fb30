package dratalix.jdbc.mongodbbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import dratalix.jdbc.extensions.ExtStatementPoolMonitor;
import dratalix.jdbc.extensions.ExtStatementPoolMonitorMBean;

/**
 * The statement pool of a connection (its property MaxPooledStatements above 0), which is also
 * its monitor. The prepared and callable statements the connection makes are pooled while the
 * pool has room; one its user closes stays prepared in the pool, and the connection gives it out
 * again for the same SQL, kind, result-set type and concurrency (a hit) instead of preparing a new
 * one (a miss). Over its maximum size, the pool lets go of the statement unused longest, which is
 * closed when it is free. A frozen pool keeps the statements it has: it takes none and lets none
 * go. The export holds one statement a line: kind, result-set type, concurrency and SQL (with
 * backslash, tab, CR and LF escaped), separated by tabs.
 */
public class StatementPool extends ExtStatementPoolMonitor
{
    static String revision = "$Revision: #1 $";

    /**
     * Numbers the pools of the process, so each registers under its own MBean name, e.g.
     * StatementPool3.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    /** A pooled statement; in use while its user holds it. */
    private static final class Entry
    {
        final int kind;
        final String sql;
        final int type;
        final int concurrency;
        final BasePreparedStatement statement;
        /**
         * A statement in use is never given out again and never closed by the pool; the pool only
         * drops it from the list.
         */
        boolean inUse;
        long lastUsed = System.currentTimeMillis();

        Entry(int kind, String sql, int type, int concurrency, BasePreparedStatement statement)
        {
            this.kind = kind;
            this.sql = sql;
            this.type = type;
            this.concurrency = concurrency;
            this.statement = statement;
        }
    }

    private final BaseConnection connection;

    private final String name = "StatementPool" + sequence.incrementAndGet();

    /** The entries, the one used longest ago first. */
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    private int maxSize;

    private boolean frozen;

    /**
     * Counted by take: a free statement found is a hit, anything else a miss, until resetCounts.
     */
    private long hits;

    private long misses;

    private ObjectName registeredName;

    StatementPool(BaseConnection connection, int maxSize)
    {
        this.connection = connection;
        this.maxSize = maxSize;
    }

    /** A free pooled statement for the key, now in use (a hit), or null (a miss). */
    synchronized BasePreparedStatement take(int kind, String sql, int type, int concurrency)
    {
        for (Entry e : entries)
            if (!e.inUse && e.kind == kind && e.type == type && e.concurrency == concurrency && e.sql.equals(sql))
            {
                e.inUse = true;
                touch(e);
                hits++;
                return e.statement;
            }
        misses++;
        return null;
    }

    /** Pools a statement just prepared, in use or free; a frozen pool takes none. */
    synchronized void add(int kind, String sql, int type, int concurrency, BasePreparedStatement statement, boolean inUse)
    {
        // A statement not taken in is not in the list, so release will not find it and its caller
        // closes it.
        if (frozen)
            return;
        Entry e = new Entry(kind, sql, type, concurrency, statement);
        e.inUse = inUse;
        entries.add(e);
        // Over the maximum, trim may let go of any entry, this one included.
        trim();
    }

    /**
     * Takes back a pooled statement its user closed; false when the pool does not hold it or it is
     * not poolable (it leaves the pool), and the caller closes it.
     */
    synchronized boolean release(BaseStatement statement)
    {
        for (Entry e : entries)
            if (e.statement == statement)
            {
                // A statement its user made not poolable leaves here, and false tells the caller
                // to close it.
                if (!statement.poolable)
                {
                    entries.remove(e);
                    return false;
                }
                e.inUse = false;
                touch(e);
                return true;
            }
        return false;
    }

    private void touch(Entry e)
    {
        // Moving the entry to the end keeps the list ordered by last use, which trim and
        // poolEntries rely on.
        entries.remove(e);
        entries.add(e);
        e.lastUsed = System.currentTimeMillis();
    }

    /**
     * Lets go of the entries over the maximum size: free ones first, which are closed, then the
     * oldest in use, whose users close them.
     */
    private void trim()
    {
        // A frozen pool keeps every entry even over its maximum, and setFrozen(false) trims it
        // then. Free entries go first, oldest first; when all are in use, the oldest in-use one
        // goes. With max 2 and [A in use, B free, C free], B is closed.
        while (!frozen && entries.size() > maxSize)
        {
            Entry victim = entries.get(0);
            for (Entry e : entries)
                if (!e.inUse)
                {
                    victim = e;
                    break;
                }
            entries.remove(victim);
            // An in-use entry that leaves is not closed. When its user closes it, release finds
            // nothing and returns false, so the caller closes it.
            if (!victim.inUse)
                closeStatement(victim);
        }
    }

    /** Closes the driver side of a free statement; a failure becomes a warning of the connection. */
    private void closeStatement(Entry e)
    {
        try
        {
            e.statement.impl.close();
        }
        catch (SQLException x)
        {
            // A failed close does not stop the trim or the emptying; it is kept as a warning of
            // the connection.
            connection.implementation.warnings.add(x);
        }
    }

    /** Registers the monitor with the platform MBean server (6266 when it cannot). */
    synchronized void register() throws SQLException
    {
        try
        {
            ObjectName objectName = new ObjectName("dratalix.jdbc:type=StatementPoolMonitor,name=" + name);
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(this, ExtStatementPoolMonitorMBean.class),
                objectName);
            // Stored only after registration succeeds, so close unregisters only what was
            // registered.
            registeredName = objectName;
        }
        catch (JMException e)
        {
            throw connection.getErrorHandler().createException(6266, new String[] { e.toString() }, "HY000");
        }
    }

    /** Closes the pooled statements and unregisters the MBean; the connection closes. */
    synchronized void close()
    {
        // emptyPool leaves a frozen pool as it is, so the pool is unfrozen first.
        frozen = false;
        emptyPool();
        if (registeredName != null)
        {
            try
            {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(registeredName);
            }
            catch (JMException e)
            {
                // A failure to unregister becomes a warning, and close still completes.
                connection.implementation.warnings.add(connection.getErrorHandler().createException(6266,
                    new String[] { e.toString() }, "HY000"));
            }
            // Cleared even on failure, so a second close does not try again.
            registeredName = null;
        }
    }

    /**
     * One text a pooled statement: its kind, SQL, result-set type, concurrency, whether it is in
     * use, and the time since its last use in the unit of code timeUnitCode (a
     * java.util.concurrent.TimeUnit ordinal). The list starts at entry offset (from 0, the one used
     * longest ago) and holds the entries unused for at least timeUnit of those units.
     */
    @Override
    public synchronized ArrayList poolEntries(int timeUnit, int offset, int timeUnitCode) throws SQLException
    {
        // timeUnitCode is an index into TimeUnit.values(), from NANOSECONDS (0) to DAYS (6). Any
        // other value is 6130 with state HY024.
        if (timeUnitCode < 0 || timeUnitCode >= TimeUnit.values().length)
            throw connection.getErrorHandler().createException(6130, new String[] { "timeUnitCode " + timeUnitCode }, "HY024");
        TimeUnit unit = TimeUnit.values()[timeUnitCode];
        long now = System.currentTimeMillis();
        ArrayList<String> list = new ArrayList<String>();
        // A negative offset counts as 0; an offset past the end gives an empty list.
        for (int i = Math.max(offset, 0); i < entries.size(); i++)
        {
            Entry e = entries.get(i);
            // convert truncates: 90 seconds idle in MINUTES is 1, so timeUnit 2 leaves the entry
            // out.
            long idle = unit.convert(now - e.lastUsed, TimeUnit.MILLISECONDS);
            if (idle >= timeUnit)
                list.add((e.kind == TYPE_CALLABLE_STATEMENT ? "CallableStatement" : "PreparedStatement") + " [" + e.sql
                    + "] type " + e.type + ", concurrency " + e.concurrency + ", " + (e.inUse ? "in use" : "free") + ", idle "
                    + idle + " " + unit.name().toLowerCase());
        }
        return list;
    }

    @Override
    public synchronized boolean isFrozen()
    {
        return frozen;
    }

    @Override
    public synchronized void resetCounts()
    {
        hits = 0;
        misses = 0;
    }

    @Override
    public synchronized void setFrozen(boolean isFrozen)
    {
        frozen = isFrozen;
        // setMaxSize on a frozen pool trims nothing, and unfreezing trims to the maximum then.
        trim();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public synchronized int getCurrentSize()
    {
        return entries.size();
    }

    @Override
    public synchronized long getHitCount()
    {
        return hits;
    }

    @Override
    public synchronized long getMissCount()
    {
        return misses;
    }

    @Override
    public synchronized int getMaxSize()
    {
        return maxSize;
    }

    @Override
    public synchronized void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
        // A smaller maximum closes the excess free statements at once, unless the pool is frozen.
        trim();
    }

    /** Empties the pool: the free statements are closed, the ones in use are closed by their users. */
    @Override
    public synchronized void emptyPool()
    {
        if (frozen)
            return;
        // Every entry leaves, in use or not. A user that later closes one that was in use gets
        // false from release and closes it itself.
        ArrayList<Entry> old = new ArrayList<Entry>(entries);
        entries.clear();
        for (Entry e : old)
            if (!e.inUse)
                closeStatement(e);
    }

    @Override
    public synchronized void exportStatements(OutputStream outs) throws SQLException
    {
        try
        {
            // Flushed but not closed, so the caller's stream stays open; the File form closes its
            // own.
            Writer out = new OutputStreamWriter(outs, StandardCharsets.UTF_8);
            for (Entry e : entries)
                out.write(e.kind + "\t" + e.type + "\t" + e.concurrency + "\t" + escape(e.sql) + "\n");
            out.flush();
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
    }

    @Override
    public void exportStatements(File file) throws SQLException
    {
        // The file is closed even when the export fails.
        try (OutputStream out = new FileOutputStream(file))
        {
            exportStatements(out);
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
    }

    @Override
    public void exportStatements(String fileName) throws SQLException
    {
        exportStatements(new File(fileName));
    }

    /**
     * Prepares the statements of an export on the connection and pools them free, while the pool
     * takes them; 6267 for a line that is no statement.
     */
    @Override
    public synchronized void importStatements(InputStream ins) throws SQLException
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (line.length() == 0)
                    continue;
                // At most 4 fields, so the SQL is everything after the third tab.
                String[] fields = line.split("\t", 4);
                int kind;
                int type;
                int concurrency;
                try
                {
                    // A line with too few fields or a field that is not a number fails here, as an
                    // index or number format exception, and both are 6267.
                    kind = Integer.parseInt(fields[0]);
                    type = Integer.parseInt(fields[1]);
                    concurrency = Integer.parseInt(fields[2]);
                }
                catch (RuntimeException e)
                {
                    throw connection.getErrorHandler().createException(6267, new String[] { line }, "HY000");
                }
                // A line with only three fields passes the parsing and is 6267 here.
                if (fields.length < 4 || (kind != TYPE_PREPARED_STATEMENT && kind != TYPE_CALLABLE_STATEMENT))
                    throw connection.getErrorHandler().createException(6267, new String[] { line }, "HY000");
                // Import stops without error at the first statement the pool has no room for;
                // later lines are not read, valid or not.
                if (frozen || entries.size() >= maxSize)
                    return;
                String sql = unescape(fields[3]);
                // Each statement is prepared on the connection now and pooled free, ready for a
                // take.
                add(kind, sql, type, concurrency, connection.newPrepared(kind, sql, type, concurrency), false);
            }
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
    }

    @Override
    public void importStatements(File file) throws SQLException
    {
        // The file is closed even when the import fails.
        try (InputStream in = new FileInputStream(file))
        {
            importStatements(in);
        }
        catch (IOException e)
        {
            throw fileError(e);
        }
    }

    @Override
    public void importStatements(String fileName) throws SQLException
    {
        importStatements(new File(fileName));
    }

    private SQLException fileError(IOException e)
    {
        return connection.getErrorHandler().createException(6265, new String[] { e.toString() }, "HY000");
    }

    private static String escape(String sql)
    {
        // Backslashes are escaped first, so the backslashes added for tab, CR and LF are not
        // doubled again.
        return sql.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String text)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A backslash before any other character keeps just that character, and a trailing
            // backslash stays as it is: "\\" gives "\", "\x" gives "x".
            if (c == '\\' && i + 1 < text.length())
            {
                c = text.charAt(++i);
                c = c == 't' ? '\t' : c == 'r' ? '\r' : c == 'n' ? '\n' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
