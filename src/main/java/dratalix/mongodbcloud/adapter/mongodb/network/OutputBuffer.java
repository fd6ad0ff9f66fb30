/*
 * Builds an outgoing wire message in a byte array and sends it through the socket's output stream.
 * startMessage sizes the array and writes the length prefix. The write methods append
 * little-endian values at count without bounds checks. flush sends bytes 0 to count and then
 * resets count.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.BsonException;

public class OutputBuffer {
	private static String revision = "$Revision: #1 $";

	public SocketConnection connection;
	private OutputStream out;
	protected byte[] buffer;
	protected int count;

	public OutputBuffer(SocketConnection connection, int bufferSizeKb) {
		this.connection = connection;
		this.buffer = new byte[bufferSizeKb << 10];

		try {
			this.out = connection.socket.getOutputStream();
		} catch (Exception e) {
		}

	}

	public void writeByte(byte value) {
		this.buffer[this.count++] = value;
	}

	public void writeBytes(byte[] bytes, int length) {
		int pos = this.count;

		int index;
		for (index = 0; index < length; ++index) {
			this.buffer[pos++] = bytes[index];
		}

		this.count += length;
	}

	public void writeInt(int value) {
		int pos = this.count;
		this.buffer[pos] = (byte)value;
		this.buffer[pos + 1] = (byte)(value >> 8);
		this.buffer[pos + 2] = (byte)(value >> 16);
		this.buffer[pos + 3] = (byte)(value >> 24);
		this.count += 4;
	}

	public void writeLong(long value) {
		int pos = this.count;
		this.buffer[pos++] = (byte)value;
		this.buffer[pos++] = (byte)(value >> 8);
		this.buffer[pos++] = (byte)(value >> 16);
		this.buffer[pos++] = (byte)(value >> 24);
		this.buffer[pos++] = (byte)(value >> 32);
		this.buffer[pos++] = (byte)(value >> 40);
		this.buffer[pos++] = (byte)(value >> 48);
		this.buffer[pos++] = (byte)(value >> 56);
		this.count += 8;
	}

	public void writeDouble(double value) {
		this.writeLong(Double.doubleToLongBits(value));
	}

	/**
	 * Writes a BSON C string, meaning the UTF-8 bytes followed by a 0 terminator. UTF-8 is a
	 * standard Java charset, so the catch is not reached.
	 */
	public void writeString(String value) {
		byte[] bytes = null;

		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		this.writeBytes(bytes, bytes.length);
		this.writeByte((byte)0);
	}

	protected void flushRange(int offset, int length) throws SqlException {
		if (length != 0) {
			try {
				this.out.write(this.buffer, offset, length);
				this.out.flush();
			} catch (InterruptedIOException e) {
				String message = BsonException.describe(1033, null);
				throw this.connection.errors.fromBson(new BsonException(1018, message));
			} catch (IOException e) {
				throw this.connection.errors.fromBson(new BsonException(1018, e.getMessage()));
			}

			// count is reset only after a successful write, so a failed flush leaves the message
			// in place.
			this.count = 0;
		}
	}

	public void startMessage(int messageLength) {
		if (this.buffer.length < messageLength) {
			// Grows the array to messageLength plus 4096, rounded down to a multiple of 4096, so
			// 70000 becomes 73728. The old contents are lost, so this must happen before any
			// writes.
			this.buffer = new byte[messageLength + 4096 & 2147479552];
		}

		this.count = 0;
		this.writeInt(messageLength);
	}

	public void flush() throws SqlException {
		this.flushRange(0, this.count);
	}
}
