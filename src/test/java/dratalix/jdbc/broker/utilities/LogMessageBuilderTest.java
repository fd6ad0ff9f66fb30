/*
 * Checks what a log message builder hands to a java.util.logging Logger: text with appended
 * fields, a "Class.method" source split into source class and method, a record below the logger's
 * level dropped, and a cause attached. A handler that stores each published record in a list
 * captures the output for the assertions.
 */
package dratalix.jdbc.broker.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogMessageBuilderTest {
    @Test
    void writesItsRecords() {
        List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger("test.broker.LogMessageBuilderTest");
        // Without parent handlers the records reach only the handler added below, so the list
        // holds just what the builder publishes.
        logger.setUseParentHandlers(false);
        // INFO lets the INFO and SEVERE records through and filters the FINE one, so exactly 2
        // records are expected.
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        LogMessageBuilder log = new LogMessageBuilder(logger);

        log.setText("Connection Request").appendField("UUID", "u1").appendField("port", 5001);
        log.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
        log.logFine("Server.Heartbeat"); // below the logger's level: no record
        Exception cause = new Exception("refused");
        log.setText("Unable to connect to Broker.  ").append(cause.getMessage());
        log.log(Level.SEVERE, "Session.connect", cause);

        assertEquals(2, records.size());
        LogRecord r = records.get(0);
        assertEquals(Level.INFO, r.getLevel());
        // Each appended field is expected as "[name=value]" after the text, the int 5001 as
        // "5001", with a closing newline.
        assertEquals("Connection Request[UUID=u1][port=5001]\n", r.getMessage());
        assertEquals("BrokerClientPlugin", r.getSourceClassName());
        assertEquals("executeConnectionRequest", r.getSourceMethodName());
        r = records.get(1);
        // setText is expected to start a fresh message: the earlier fields are gone, and append
        // adds the cause's text as it is, with no newline.
        assertEquals("Unable to connect to Broker.  refused", r.getMessage());
        assertEquals("connect", r.getSourceMethodName());
        assertSame(cause, r.getThrown());
    }
}
