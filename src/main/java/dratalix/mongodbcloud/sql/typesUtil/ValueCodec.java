package dratalix.mongodbcloud.sql.typesUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compares, writes and reads the values of one column type, as the sorted cursor does when it
 * orders rows and spills them to a file. A value is written as a flag byte, 0 for null and 1
 * otherwise, followed by its bytes; read gives back an equal value of the same class. compare
 * takes two values that are not null.
 */
public abstract class ValueCodec {
    static String revision = "$Revision: #1 $";

    /** Negative, zero or positive as a sorts before, with or after b. */
    public abstract int compare(Object a, Object b);

    public void write(OutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(1);
        writeValue(out, value);
    }

    public Object read(InputStream in) throws IOException {
        // Any flag other than 0 counts as a value. An ended stream raises EOFException.
        return readByte(in) == 0 ? null : readValue(in);
    }

    abstract void writeValue(OutputStream out, Object value) throws IOException;

    abstract Object readValue(InputStream in) throws IOException;

    static int readByte(InputStream in) throws IOException {
        // read gives -1 at end of stream. Throwing here means callers never take it for data.
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    static void writeShort(OutputStream out, int v) throws IOException {
        // High byte first. OutputStream.write keeps only the low 8 bits, so no mask is needed.
        out.write(v >>> 8);
        out.write(v);
    }

    static int readShort(InputStream in) throws IOException {
        // The left operand is read first, so the first byte is the high one. The cast
        // sign-extends, e.g. 0xFF 0xFE gives -2.
        return (short) (readByte(in) << 8 | readByte(in));
    }

    static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v >>> 16);
        writeShort(out, v);
    }

    static int readInt(InputStream in) throws IOException {
        // The mask stops the low half's sign extension from filling the high bits, e.g. halves
        // 0x0001 and 0xFFFF give 0x0001FFFF.
        return readShort(in) << 16 | readShort(in) & 0xFFFF;
    }

    static void writeLong(OutputStream out, long v) throws IOException {
        writeInt(out, (int) (v >>> 32));
        writeInt(out, (int) v);
    }

    static long readLong(InputStream in) throws IOException {
        // The same mask for the low 32 bits, so a negative low half does not overwrite the high
        // one.
        return (long) readInt(in) << 32 | readInt(in) & 0xFFFFFFFFL;
    }

    /** A byte count, then the bytes. */
    static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    static byte[] readBytes(InputStream in) throws IOException {
        // A negative count read from the stream raises NegativeArraySizeException.
        byte[] bytes = new byte[readInt(in)];
        int n = 0;
        // read may return fewer bytes than asked, so the loop runs until the array is full.
        while (n < bytes.length) {
            int r = in.read(bytes, n, bytes.length - n);
            if (r < 0)
                throw new EOFException();
            n += r;
        }
        return bytes;
    }
}
