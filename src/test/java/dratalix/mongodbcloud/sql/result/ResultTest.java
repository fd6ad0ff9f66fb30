/*
 * Builds one Result of each wire form and writes them one after another into a single byte stream,
 * with one PacketOutput each and one shared RowWriter. It then reads them back in the same order
 * with a RowReader made from that writer. The forms are a connect request and reply, an error
 * chained to a warning, a prepare acknowledgement with metadata, an execute with parameters, a
 * batch, a data result over a row navigator, a data request, an end request and a close. Each sent
 * and read pair is compared through describe, which flattens every readable field and value into
 * one string.
 */
package dratalix.mongodbcloud.sql.result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.PacketOutput;
import dratalix.mongodbcloud.sql.navigator.RowNavigator;
import dratalix.mongodbcloud.sql.rowio.RowReader;
import dratalix.mongodbcloud.sql.rowio.RowWriter;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.types.TimeData;

/** The serialised forms: every form of Result, with every value class, read back as it was written. */
class ResultTest {

    /**
     * One value of each class plus a null, so each parameter and row path carries Integer, Long, a
     * scaled BigDecimal, Double, Boolean, String, BinaryData, a raw byte array, DateTimeData,
     * TimeData and null.
     */
    private static final Object[] VALUES = { 7, 7L, new BigDecimal("1.50"), 2.5d, true, "pen",
        new BinaryData(new byte[] { 1, 2 }, true), new byte[] { 3 }, new DateTimeData(1700000000L, 5, 60),
        new TimeData(3600, 7, 0), null };

    private static List<Result> forms() {
        List<Result> forms = new ArrayList<Result>();
        Properties props = new Properties();
        props.setProperty("cloudadapter", "MongoDB");
        forms.add(Result.newConnectRequest("/maps/shop", props, "shop", 0, 10, 2, 1));
        forms.add(Result.newConnectReply(4, "/maps/shop", "00000", "2.7", 1,
            new DriverException[] { new DriverException(null, "late", "01000", 9) }));
        Result error = Result.newError(ErrorFactory.forCode(1301));
        // The warning is appended to the error, so this form is a chain of two Results that
        // describe walks through peekNext.
        error.append(Result.newError(Result.WARNING, ErrorFactory.forCode(1305)));
        forms.add(error);
        SqlType[] types = { SqlType.DOUBLE, SqlType.VARCHAR };
        Result ack = new Result(Result.PREPARE_ACK);
        ack.setStatementId(3);
        ack.metaData = new ResultMetadata(2);
        ack.metaData.names[1] = "item";
        ack.parameterMetaData = new ResultMetadata(1);
        forms.add(ack);
        Result execute = Result.newExecute(types, 3);
        execute.setParameters(VALUES, 5, 0, 100, 0);
        forms.add(execute);
        Result batch = Result.newExecute(types, 3);
        batch.beginBatch();
        batch.addBatch(VALUES);
        // The second batch row holds only two values, while the first holds all of VALUES.
        batch.addBatch(new Object[] { 1, "cup" });
        forms.add(batch);
        RowNavigator rows = new RowNavigator();
        rows.add(VALUES);
        // The data form reuses the acknowledgement's metadata, so it carries the column name
        // "item" too.
        forms.add(Result.newData(ack.metaData, rows));
        Result data = Result.newDataRequest(types, 8);
        data.addRow(VALUES);
        forms.add(data);
        forms.add(Result.newEndRequest(8, 2));
        forms.add(Result.newClose(3));
        return forms;
    }

    private static String show(Object v) {
        // The driver's value classes are rendered from their getters, so the comparison covers
        // bytes, seconds, nanos and zone.
        if (v instanceof BinaryData)
            return "BinaryData" + Arrays.toString(((BinaryData) v).getBytes());
        if (v instanceof DateTimeData)
            return "DateTimeData" + Arrays.asList(((DateTimeData) v).getSeconds(), ((DateTimeData) v).getNanos(), ((DateTimeData) v).getZone());
        if (v instanceof TimeData)
            return "TimeData" + Arrays.asList(((TimeData) v).getSeconds(), ((TimeData) v).getNanos(), ((TimeData) v).getZone());
        // A byte array is shown by content, since its toString gives only an identity. Other
        // values get their simple class name in front, so 7 shows as "Integer7" and 7L as "Long7"
        // and the two stay distinct.
        return v instanceof byte[] ? Arrays.toString((byte[]) v) : v == null ? "null" : v.getClass().getSimpleName() + v;
    }

    /** What a reader of each form reads of it, with the class and content of every value. */
    private static String describe(Result r) {
        StringBuilder s = new StringBuilder();
        for (; r != null; r = r.peekNext()) {
            s.append(Arrays.asList(r.getType(), r.getMainString(), r.getProperties(), r.getMaxRows(), r.getFetchSize(),
                r.getConnectionId(), r.getConnectionInfo(), r.getStatementId(), r.getMessage(), r.getSqlState(),
                r.getErrorCode(), r.streamingMode, r.transactionMode, r.warnings == null ? null : r.warnings[0].getMessage()));
            for (Object v : r.getParameters())
                s.append(show(v));
            for (ResultMetadata m : new ResultMetadata[] { r.metaData, r.parameterMetaData })
                if (m != null)
                    s.append(Arrays.asList(m.names)).append(m.getTypes()[0] == null ? null : m.getTypes()[0].getSqlType());
            while (r.getNavigator() != null && r.getNavigator().next())
                for (Object v : r.getNavigator().getCurrent())
                    s.append(show(v));
        }
        return s.toString();
    }

    /**
     * Sent one after the other as the socket transport sends them and read as its reader reads
     * them, each form comes back whole.
     */
    @Test
    void everyFormRoundTripsOnAStream() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RowWriter writer = new RowWriter(new byte[16], calendar);
        List<Result> forms = forms();
        for (Result r : forms)
            r.write(null, new PacketOutput(wire), writer);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // The reader is made from the writer and the same calendar, so the read side works with
        // the same settings as the write side.
        RowReader reader = new RowReader(writer, calendar);
        for (Result sent : forms)
            assertEquals(describe(sent), describe(Result.read(null, in, reader)));
        // A -1 here shows the reads consumed exactly the bytes written, neither stopping short nor
        // leaving any behind.
        assertEquals(-1, in.read());
    }
}
