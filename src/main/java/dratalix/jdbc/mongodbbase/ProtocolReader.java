/*
 * Reads back the booleans, numbers, byte arrays and text that ProtocolWriter put on a stream,
 * using DataInputStream's big-endian encodings. Nothing in the stream marks a value's type, so
 * callers must read values in the same order and with the same types they were written. Every
 * IOException, including an early end of stream, is rethrown as the SQLException that
 * ProtocolWriter.failed gives.
 */
package dratalix.jdbc.mongodbbase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads the values of holders from a stream that {@link ProtocolWriter} wrote.
 */
public class ProtocolReader
{
    static String revision = "$Revision: #1 $";

    private final DataInputStream in;

    public ProtocolReader(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    public boolean readBoolean() throws SQLException
    {
        try
        {
            return in.readBoolean();
        }
        catch (IOException e)
        {
            throw ProtocolWriter.failed(e);
        }
    }

    public int readInt() throws SQLException
    {
        try
        {
            return in.readInt();
        }
        catch (IOException e)
        {
            throw ProtocolWriter.failed(e);
        }
    }

    public long readLong() throws SQLException
    {
        try
        {
            return in.readLong();
        }
        catch (IOException e)
        {
            throw ProtocolWriter.failed(e);
        }
    }

    public double readDouble() throws SQLException
    {
        try
        {
            return in.readDouble();
        }
        catch (IOException e)
        {
            throw ProtocolWriter.failed(e);
        }
    }

    public byte[] readBytes() throws SQLException
    {
        try
        {
            // A byte array is a four-byte length followed by that many bytes. readFully waits for
            // all of them or throws EOFException, so a short stream never gives a partly filled
            // array.
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            return value;
        }
        catch (IOException e)
        {
            throw ProtocolWriter.failed(e);
        }
    }

    public String readString() throws SQLException
    {
        // Text is a byte array of UTF-8, so "é-a" takes 4 bytes after its length.
        return new String(readBytes(), StandardCharsets.UTF_8);
    }
}
