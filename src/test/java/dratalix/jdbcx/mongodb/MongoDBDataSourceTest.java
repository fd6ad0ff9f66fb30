/*
 * Exercises MongoDBDataSource against an in-memory MongoServer whose shop.items holds one
 * document: plain connections, the JNDI Reference round trip through MongoDBDataSourceFactory,
 * pooled connection handles and their close event, XA branches through an XAResource, the prepared
 * statement pool with its monitor and MBean, and switching logging off. Each test starts from a
 * data source aimed at the server's port, with BatchEmulated transactions and a SchemaMap in the
 * temp directory. count returns the item count, which most tests read to check whether a write was
 * kept or undone, and failures are checked through their SQLException or XAException codes.
 */
package dratalix.jdbcx.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import dratalix.jdbc.extensions.ExtConnection;
import dratalix.jdbc.extensions.ExtStatementPoolMonitor;

/** The DataSource jobs: connections, JNDI, pooled and XA connections, statement pool, log control. */
class MongoDBDataSourceTest {

    @TempDir
    Path dir;
    private MongoServer server;
    private MongoDBDataSource ds;

    @BeforeEach
    void start() {
        MemoryBackend backend = new MemoryBackend();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("items", CollectionOptions.withDefaults())
            .addDocument(new Document("_id", 1).append("name", "pen"));
        server = new MongoServer(backend);
        ds = new MongoDBDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(server.bind().getPort());
        ds.setDatabaseName("shop");
        ds.setSchemaMap(dir.resolve("shop").toString());
        // BatchEmulated is what lets the first test turn autocommit off and roll back, and what
        // the XA branches rely on; the XA test switches to NoTransactions at its end to see start
        // refused.
        ds.setTransactionMode("BatchEmulated");
    }

    @AfterEach
    void stop() {
        server.shutdownNow();
    }

    /**
     * Returns the single COUNT(*) value of items, failing the test if no row comes back.
     */
    private static long count(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM items")) {
            assertTrue(rs.next());
            return rs.getLong(1);
        }
    }

    /**
     * Every Xid has format id 7 and branch qualifier {1}, with n as a one-byte global id, so two
     * calls with the same n are taken as the same branch even though they are separate objects.
     */
    private static Xid xid(int n) {
        return new Xid() {
            public int getFormatId() { return 7; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    /**
     * Runs an XA call that must throw XAException and returns its errorCode.
     */
    private static int xaError(Executable call) {
        return assertThrows(XAException.class, call).errorCode;
    }

    @Test
    void dataSourceConnectsWithItsProperties() throws SQLException {
        ds.setConfigOptions("(uppercaseidentifiers=false;)"); // a value the URL quotes
        try (Connection c = ds.getConnection()) {
            assertEquals(1, count(c));
            c.setAutoCommit(false); // TransactionMode reached the connection: NoTransactions refuses this
            c.createStatement().executeUpdate("INSERT INTO items (_id, name) VALUES (2, 'ink')");
            // The rollback removes the inserted row, so the count stays 1.
            c.rollback();
            assertEquals(1, count(c));
        }
    }

    @Test
    void jndiReferenceGivesAnEqualDataSource() throws Exception {
        // A non-default value, so the copy shows it came through the Reference.
        ds.setResultMemorySize(5000);
        Reference ref = ds.getReference();
        // The factory rebuilds a data source from the Reference; an equal Reference from the copy
        // means the stored properties match.
        MongoDBDataSource copy = (MongoDBDataSource) new MongoDBDataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals(ref, copy.getReference());
        assertEquals(5000, copy.getResultMemorySize());
        try (Connection c = copy.getConnection()) {
            assertEquals(1, count(c));
        }
        // A Reference naming another class gives null from the factory.
        assertNull(new MongoDBDataSourceFactory().getObjectInstance(new Reference("x.OtherDataSource"), null, null, null));
    }

    @Test
    void pooledHandleCloseFiresEventAndInvalidates() throws SQLException {
        PooledConnection pc = ds.getPooledConnection();
        List<ConnectionEvent> closed = new ArrayList<>();
        pc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { closed.add(e); }
            public void connectionErrorOccurred(ConnectionEvent e) { }
        });
        Connection first = pc.getConnection();
        Statement s = first.createStatement();
        // The statement and the metadata both report the handle, not some other connection object.
        assertSame(first, s.getConnection());
        assertSame(first, first.getMetaData().getConnection());
        // Taking a second handle closes the first one and its statements, and using the first
        // afterwards gives 6262.
        Connection second = pc.getConnection();
        assertTrue(first.isClosed());
        assertTrue(s.isClosed());
        assertEquals(6262, assertThrows(SQLException.class, first::createStatement).getErrorCode());
        assertEquals(1, count(second));
        second.close();
        // Only the explicit close of the second handle fired connectionClosed, with the pooled
        // connection as source; the forced close of the first fired none.
        assertEquals(1, closed.size());
        assertSame(pc, closed.get(0).getSource());
        pc.close();
    }

    @Test
    void xaBranchesCommitAndRollBack() throws Exception {
        XAConnection xc = ds.getXAConnection();
        XAResource r = xc.getXAResource();
        Connection h = xc.getConnection();
        r.start(xid(1), XAResource.TMNOFLAGS);
        h.createStatement().executeUpdate("INSERT INTO items (_id, name) VALUES (2, 'ink')");
        // Starting the same Xid again while its branch is active gives XAER_DUPID.
        assertEquals(XAException.XAER_DUPID, xaError(() -> r.start(xid(1), XAResource.TMNOFLAGS)));
        assertEquals(6263, assertThrows(SQLException.class, h::commit).getErrorCode()); // still in the branch
        r.end(xid(1), XAResource.TMSUCCESS);
        // Committing branch 1 in one phase keeps row 2.
        r.commit(xid(1), true);
        r.start(xid(2), XAResource.TMNOFLAGS);
        h.createStatement().executeUpdate("INSERT INTO items (_id, name) VALUES (3, 'cap')");
        r.end(xid(2), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, r.prepare(xid(2)));
        // While branch 2 is prepared, starting another branch gives XAER_PROTO, and recover lists
        // exactly that one prepared branch.
        assertEquals(XAException.XAER_PROTO, xaError(() -> r.start(xid(3), XAResource.TMNOFLAGS)));
        assertEquals(1, r.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        r.rollback(xid(2));
        // After the rollback, branch 2 is unknown, so committing it gives XAER_NOTA.
        assertEquals(XAException.XAER_NOTA, xaError(() -> r.commit(xid(2), false)));
        r.start(xid(4), XAResource.TMNOFLAGS);
        // Closing the XA connection while branch 4 is active is refused with 6264.
        assertEquals(6264, assertThrows(SQLException.class, xc::close).getErrorCode());
        r.end(xid(4), XAResource.TMFAIL);
        // Ending with TMFAIL marks the branch rollback-only, so prepare throws XA_RBROLLBACK, and
        // the handle returns to autocommit.
        assertEquals(XAException.XA_RBROLLBACK, xaError(() -> r.prepare(xid(4))));
        assertTrue(h.getAutoCommit());
        xc.close();
        try (Connection c = ds.getConnection()) {
            // 2 rows: row 2 from the committed branch, and nothing from the rolled-back branch 3.
            assertEquals(2, count(c));
        }
        ds.setTransactionMode("NoTransactions");
        XAConnection none = ds.getXAConnection();
        // Under NoTransactions the resource refuses to start a branch with XAER_RMERR.
        assertEquals(XAException.XAER_RMERR, xaError(() -> none.getXAResource().start(xid(5), XAResource.TMNOFLAGS)));
        none.close();
    }

    @Test
    void statementPoolReusesAndCounts() throws Exception {
        // The pool holds one statement at most.
        ds.setMaxPooledStatements(1);
        String a = "SELECT name FROM items WHERE _id = ?", b = "SELECT _id FROM items";
        Path export = dir.resolve("pool.txt");
        try (Connection c = ds.getConnection()) {
            ExtStatementPoolMonitor monitor = ((ExtConnection) c).getStatementPoolMonitor();
            PreparedStatement first = c.prepareStatement(a);
            first.setInt(1, 1);
            first.close();
            PreparedStatement again = c.prepareStatement(a);
            // Closing puts the statement in the pool and the same SQL gets the same object back;
            // the monitor then shows 1 hit, 1 miss and 1 pooled statement.
            assertSame(first, again);
            assertThrows(SQLException.class, again::executeQuery); // its parameter is unbound
            assertEquals(Arrays.asList(1L, 1L, 1), Arrays.asList(monitor.getHitCount(), monitor.getMissCount(), monitor.getCurrentSize()));
            PreparedStatement other = c.prepareStatement(b); // 'again' leaves the full pool
            again.close();
            other.close();
            // With room for only one statement, preparing a again does not give back the earlier
            // object.
            assertNotSame(again, c.prepareStatement(a));
            // The pooled statements are written to a file, which the next connection is told to
            // import.
            monitor.exportStatements(export.toString());
        }
        ds.setImportStatementPool(export.toString());
        ds.setRegisterStatementPoolMonitorMBean(true);
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        ObjectName name;
        try (Connection c = ds.getConnection()) {
            ExtStatementPoolMonitor monitor = ((ExtConnection) c).getStatementPoolMonitor();
            // The MBean is registered under a name built from the monitor's name; CurrentSize 1
            // shows the imported statement, and preparing a counts as one hit.
            name = new ObjectName("dratalix.jdbc:type=StatementPoolMonitor,name=" + monitor.getName());
            assertEquals(1, beans.getAttribute(name, "CurrentSize"));
            c.prepareStatement(a).close();
            assertEquals(1, monitor.getHitCount());
        }
        // Closing the connection unregisters the MBean.
        assertFalse(beans.isRegistered(name));
    }

    @Test
    void loggingOnWritesRecordsAndOffWritesNone() throws SQLException {
        ds.setSchemaMap(dir.resolve("logmap").toString());
        // the connection's logger is below the root one, which FINER reaches
        Logger logger = Logger.getLogger("");
        Level level = logger.getLevel();
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        // Raises the root level and captures records with its own handler; the finally block
        // restores both.
        logger.setLevel(Level.FINER);
        logger.addHandler(handler);
        try (Connection c = ds.getConnection()) {
            assertEquals(1, count(c));
            assertTrue(records.stream().anyMatch(r -> r.getMessage().contains("SELECT COUNT(*) FROM items")), records.toString());
            // Turning logging off on the data source also stops records from the connection that
            // is already open.
            ds.setEnableLogging(false);
            records.clear();
            assertEquals(1, count(c));
            assertFalse(records.stream().anyMatch(r -> r.getMessage().contains("SELECT COUNT(*) FROM items")), records.toString());
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
        String url = "jdbc:dratalix:mongodb://127.0.0.1:" + ds.getPortNumber() + ";SchemaMap=" + dir.resolve("shop");
        // A connection made from the URL alone, whose spyAttributes ask for a log file, is refused
        // with 6260.
        assertEquals(6260, assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url + ";spyAttributes=(log=(file)x.log)")).getErrorCode());
    }
}
