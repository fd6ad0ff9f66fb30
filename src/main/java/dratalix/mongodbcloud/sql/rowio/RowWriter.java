package dratalix.mongodbcloud.sql.rowio;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import dratalix.mongodbcloud.sql.lib.PacketOutput;

/**
 * The bytes of one serialised message (Result.serialize), built in a reusable buffer; with an
 * output set, Result.write sends them through it.
 */
public class RowWriter extends ByteArrayOutputStream {
    static String revision = "$Revision: #1 $";

    private final Calendar calendar;

    private PacketOutput output;

    private boolean streaming;

    public RowWriter(byte[] buffer, Calendar calendar) {
        // Size 0 avoids allocating a default buffer that the next line replaces.
        super(0);
        this.buf = buffer;
        this.calendar = calendar;
    }

    public void setOutput(PacketOutput output) {
        this.output = output;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** Starts a new message in the given buffer. */
    public void reset(byte[] buffer) {
        // ByteArrayOutputStream moves buf to a larger new array when a message outgrows it, so
        // buffer holds the message only when it is large enough.
        this.buf = buffer;
        this.count = 0;
    }
}
