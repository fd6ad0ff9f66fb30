/*
 * Wraps the given stream in a DataOutputStream and writes fixed-size values big-endian, and byte
 * arrays and strings as an int length followed by the bytes. Every IOException becomes an
 * SQLException through failed, so callers see a single exception type.
 */
package dratalix.jdbc.mongodbbase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Writes the values of holders to a stream in the form {@link ProtocolReader} reads back.
 */
public class ProtocolWriter
{
    static String revision = "$Revision: #1 $";

    private final DataOutputStream out;

    public ProtocolWriter(OutputStream out)
    {
        this.out = new DataOutputStream(out);
    }

    public void writeBoolean(boolean value) throws SQLException
    {
        try
        {
            out.writeBoolean(value);
        }
        catch (IOException e)
        {
            throw failed(e);
        }
    }

    public void writeInt(int value) throws SQLException
    {
        try
        {
            out.writeInt(value);
        }
        catch (IOException e)
        {
            throw failed(e);
        }
    }

    public void writeLong(long value) throws SQLException
    {
        try
        {
            out.writeLong(value);
        }
        catch (IOException e)
        {
            throw failed(e);
        }
    }

    public void writeDouble(double value) throws SQLException
    {
        try
        {
            out.writeDouble(value);
        }
        catch (IOException e)
        {
            throw failed(e);
        }
    }

    /** The length, then the bytes. */
    public void writeBytes(byte[] value) throws SQLException
    {
        try
        {
            // The length counts bytes, so an empty array writes just a 0. A null array fails with
            // NullPointerException before anything is written.
            out.writeInt(value.length);
            out.write(value);
        }
        catch (IOException e)
        {
            throw failed(e);
        }
    }

    /** The text as its UTF-8 bytes. */
    public void writeString(String value) throws SQLException
    {
        // The prefix is the UTF-8 byte count, not the char count: "é" writes length 2.
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    static SQLException failed(IOException e)
    {
        // The caller throws what this returns, so the compiler sees each catch end; SQLState 08S01
        // marks a communication failure.
        return new ErrorHandler().createException(6131, new String[] { e.toString() }, "08S01", 6131, e);
    }
}
