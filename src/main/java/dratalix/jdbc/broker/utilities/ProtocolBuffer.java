package dratalix.jdbc.broker.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

/**
 * ProtocolBuffer implements the binary, big-endian protocol used
 * by the Broker.
 */
public class ProtocolBuffer
{
  /**
   * Holds a 6-byte header (type, flags, 4-byte big-endian total length) followed by the body.
   */
  byte[] data;
  /**
   * limit is the number of valid bytes received, and reads past it throw.
   */
  int    limit;
  int    position;

  public ProtocolBuffer()
  {
    data = new byte[1024];
    limit = 0;
    position = 0;
  }

  ///////////////////////////////////////
  // Fill from stream
  ///////////////////////////////////////

  /**
	Receive - receive a message from a stream

	@param in the stream from which to get the message
	@throws SocketTimeoutException if no input in timeout period
	@throws IOException if an error occurs while reading from the stream
	*/
  public void receive(InputStream in) throws IOException, SocketTimeoutException
  {
	// Until the header has arrived, the loop reads only the header. After that it stops at the
	// declared length, so no byte of a following message is taken.
	int total = 0;
	int length = 6;
	boolean gotLength = false;

	position = 0;
	limit = 0;
	do
	  {
		int got = in.read(data, total, length - total);
		if (got == -1)
		  {
			// If we already have stuff, this is a protocol error - short message
			if (total > 0)
			  {
				throw new RuntimeException("Broker message protocol error - message shorter than length indicates");
			  }
			else
			  {
				throw new RuntimeException("Connection closed");
			  }
		  }
		total += got;
		// The length field covers the header as well, so the smallest legal message is 6 bytes. A
		// message larger than the array is rejected rather than grown for.
		if (total >= 6 && !gotLength)
		  {
		length = readLength();
		if (length < 6 || length > data.length)
		  {
			throw new RuntimeException("Broker message protocol error - invalid message length");
		  }
		gotLength = true;
		  }
	  }
	while (total < length);

	limit = total;
	// Reading starts just after the header.
	position = 6;
  }

  /**
   * Each call grows the array by half (1024 becomes 1536). Only bytes up to position are copied,
   * so the buffer holds no received data while writing.
   */
  private final void grow()
  {
    byte[] temp = new byte[data.length + data.length / 2];
    System.arraycopy(data, 0, temp, 0, position);
    data = temp;
  }

  /**
   * Masking each byte drops the sign extension of Java's signed bytes.
   */
  private final int readLength()
  {
    return ((data[2] << 24) & 0xff000000 | (data[3] << 16) & 0xff0000 | (data[4] << 8) & 0xff00 | data[5] & 0xff);
  }

  ///////////////////////////////////////
  // Message header
  ///////////////////////////////////////

  public int getType()
  {
    // Both header values are signed bytes, so values of 0x80 and above come back negative.
    return (data[0]);
  }

  public int getFlags()
  {
    return (data[1]);
  }

  ///////////////////////////////////////
  // Output to stream
  ///////////////////////////////////////

  /**
	send - this message to an outbound stream
	@param out the stream to send to
	@throws IOException if an error occurs while writing
	*/
  public void send(OutputStream out) throws IOException
  {
	try
	  {
		// The length written into the header is the full message size, header included.
		patchLength(position);
		out.write(data, 0, position);
		out.flush();
	  }
	finally
	  {
		// Cleared even if the write fails, so the next message begins fresh.
		limit = 0;
		position = 0;
	  }
  }

  private final void patchLength(int l)
  {
    data[2] = (byte) (l >>> 24);
    data[3] = (byte) ((l >> 16) & 0xff);
    data[4] = (byte) ((l >> 8) & 0xff);
    data[5] = (byte) (l & 0xff);
  }

  ///////////////////////////////////////
  // Write values
  ///////////////////////////////////////

  public void writeByte(int i)
  {
    // A single grow is always enough for these fixed-size writes, because the array is never
    // smaller than 1024.
    if (position + 1 > data.length)
      {
        grow();
      }
    data[position++] = (byte) (i & 0xff);
  }

  public void writeHeader(int messageID, int flags)
  {
    position = 0;
    limit = 0;
    writeByte(messageID);
    writeByte(flags);
	// A placeholder, which patchLength fills in when the message is sent.
	writeInt(0);		// here to reserve space (length)
  }
  
  public void writeInt(int i)
  {
    if (position + 4 > data.length)
      {
        grow();
      }
    data[position++] = (byte) (i >>> 24);
    data[position++] = (byte) ((i >> 16) & 0xff);
    data[position++] = (byte) ((i >> 8) & 0xff);
    data[position++] = (byte) (i & 0xff);
  }

  public void writeLong(long l)
  {
    if (position + 8 > data.length)
      {
        grow();
      }
    data[position++] = (byte) (l >>> 56);
    data[position++] = (byte) ((l >> 48) & 0xff);
    data[position++] = (byte) ((l >> 40) & 0xff);
    data[position++] = (byte) ((l >> 32) & 0xff);
    data[position++] = (byte) ((l >> 24) & 0xff);
    data[position++] = (byte) ((l >> 16) & 0xff);
    data[position++] = (byte) ((l >> 8) & 0xff);
    data[position++] = (byte) (l & 0xff);
  }

  public void writeShort(int i)
  {
    if (position + 2 > data.length)
      {
        grow();
      }
    data[position++] = (byte) ((i >> 8) & 0xff);
    data[position++] = (byte) (i & 0xff);
  }

  public void writeString(String s)
  {
    byte b[] = null;
	
    try
      {
        b = s.getBytes("UTF8");
      }
    catch (UnsupportedEncodingException e)
      {
        // If a string cannot be turned into a utf8 byte array, we have
        // much bigger problems.
      }
    // The length prefix is an unsigned 16-bit value, so strings over 65535 UTF-8 bytes get a
    // truncated length.
    writeBytes(b, 0, (int)b.length);
  }

  public void writeBytes(byte[] value, int offset, int length)
  {
    writeShort(length);
    // Looping here is needed because a single grow adds only half the current size.
    while (position + length > data.length)
      {
        grow();
      }
    System.arraycopy(value, offset, data, position, length);
    position += length;
  }

  ///////////////////////////////////////
  // Read values
  ///////////////////////////////////////

  public int readByte() throws RuntimeException
  {
    if (position + 1 > limit)
      {
        throw new RuntimeException("Broker message protocol error - reading past end of message");
      }
    // Sign-extended, so byte values of 0x80 and above come back negative.
    return (int)(data[position++]);
  }

  public int readShort() throws RuntimeException
  {
    if (position + 2 > limit)
      {
        throw new RuntimeException("Broker message protocol error - reading past end of message");
      }
    // Unsigned, giving a range of 0 to 65535.
    return (((data[position++] << 8) & 0xff00 | (data[position++] & 0xff)));
  }

  public int readInt() throws RuntimeException
  {
    if (position + 4 > limit)
      {
        throw new RuntimeException("Broker message protocol error - reading past end of message");
      }
    // The top byte is not masked, because the shift to bit 24 already carries the sign correctly.
    return ((data[position++] << 24) |
			((data[position++] << 16) & 0xff0000) | 
			((data[position++] << 8) & 0xff00) |
			(data[position++] & 0xff));
  }

  public long readLong() throws RuntimeException
  {
    if (position + 8 > limit)
      {
        throw new RuntimeException("Broker message protocol error - reading past end of message");
      }
    return (((long)(data[position++] & 0xff) << 56) |
			((long)(data[position++] & 0xff) << 48) |
			((long)(data[position++] & 0xff) << 40) |
			((long)(data[position++] & 0xff) << 32) |
			((long)(data[position++] & 0xff) << 24) |
			((long)(data[position++] & 0xff) << 16) |
			((long)(data[position++] & 0xff) << 8) |
			((long)(data[position++] & 0xff)));
  }

  public String readString() throws RuntimeException
  {
    String s = null;
	int length = readShort();

	if (position + length > limit)
	  {
        throw new RuntimeException("Broker message protocol error - reading past end of message");
	  }

    try
      {
        // The check above ensures the string bytes lie within the received message.
        s = new String(data, position, length, "UTF8");
      }
    catch (UnsupportedEncodingException e)
	  {
		// If we can't parse into from utf8 to a string, we have
		// much worse problems.
	  }

    position += length;
    return(s);
  }

}
