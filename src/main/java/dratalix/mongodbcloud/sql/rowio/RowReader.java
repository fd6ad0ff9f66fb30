package dratalix.mongodbcloud.sql.rowio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Reads serialised messages: from a byte range of a buffer, or from a stream set with setInput
 * (then each message is read whole into the buffer of the writer it was made with).
 */
public class RowReader {
    static String revision = "$Revision: #1 $";

    private final Calendar calendar;

    private byte[] buffer;

    private int offset;

    private int length;

    private InputStream input;

    private boolean streaming;

    public RowReader(byte[] buffer, int offset, int length, Calendar calendar) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.calendar = calendar;
    }

    public RowReader(RowWriter writer, Calendar calendar) {
        this(writer.toByteArray(), 0, 0, calendar);
    }

    public void setInput(InputStream input) {
        this.input = input;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** Drops the bytes read, keeping a buffer of at least the given size. */
    public void reset(int size) {
        // The buffer only grows. A new one is zero-filled, and an old one keeps its bytes, but
        // none of them are in hand.
        if (buffer.length < size)
            buffer = new byte[size];
        offset = 0;
        length = 0;
    }

    /**
     * The bytes in hand, as a stream.
     */
    public DataInputStream stream() {
        // Each call gives a new stream from the first byte in hand, so reads through an earlier
        // stream do not move it.
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
    }

    /**
     * Reads length bytes from the input into the buffer; they become the bytes in hand.
     */
    public void fill(DataInputStream in, int length) throws IOException {
        // A message no larger than the buffer reuses it.
        if (buffer.length < length)
            buffer = new byte[length];
        // Blocks until all length bytes arrive; a stream that ends sooner throws EOFException, and
        // the bytes in hand are then not updated.
        in.readFully(buffer, 0, length);
        this.offset = 0;
        this.length = length;
    }
}
