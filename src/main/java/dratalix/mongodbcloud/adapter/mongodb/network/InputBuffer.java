/*
 * Base reader for little-endian MongoDB wire replies, holding a window buffer[readPos, limit) over
 * a source that subclasses supply through readRaw and skipRaw. The typed readers call fill when
 * too few bytes remain, and readString decodes text through the connection's decoders. readHeader
 * records messageLength and checks the reply's ids and opcode. discardMessage compares
 * messageLength with bytesRead to drop the rest of a reply, so reset must clear bytesRead before
 * each new message.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.io.InputStream;

import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonReader;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;

public abstract class InputBuffer {
	private static String revision = "$Revision: #1 $";

	boolean timedOut;
	public InputStream stream;
	public SocketConnection connection;
	public byte[] buffer;
	protected char[] charBuffer;
	public int readPos;
	public int limit;
	/**
	 * Counts the bytes the subclass has taken from its source for the current message, whether or
	 * not they have been consumed from the window.
	 */
	public int bytesRead;
	static final int MIN_BUFFER_SIZE = 4096;

	/**
	 * Includes the 16-byte header. While it is zero, readString does not check lengths against it.
	 */
	public int messageLength;

	protected InputBuffer(SocketConnection connection, int bufferSizeKb) {
		// Converts kilobytes to bytes with a floor of MIN_BUFFER_SIZE; 24 gives 24576, while 2
		// gives 2048, which is raised to 4096.
		int size = bufferSizeKb << 10;
		this.buffer = new byte[MIN_BUFFER_SIZE > size ? MIN_BUFFER_SIZE : size];
		this.connection = connection;

		try {
			this.stream = connection.socket.getInputStream();
		} catch (Exception e) {
		}

	}

	public BsonDecoder getSession() {
		return this.connection.driver;
	}

	public void reset() {
		this.limit = 0;
		this.readPos = 0;
		this.bytesRead = 0;
	}

	protected abstract int readRaw(byte[] dest, int offset, int length) throws SqlException;

	protected abstract void skipRaw(int count) throws SqlException;

	public void fill(int bytesRequested) throws SqlException {
		int pendingBytes = this.limit - this.readPos;
		if (pendingBytes > 0) {
			// Unread bytes are moved to index 0 so the whole tail is free. With readPos 6, limit
			// 10 and a request of 8, four bytes move to the front and at least four more are read.
			if (0 != this.readPos) {
				System.arraycopy(this.buffer, this.readPos, this.buffer, 0, pendingBytes);
				this.readPos = 0;
				this.limit = pendingBytes;
			}

			bytesRequested -= pendingBytes;
		} else {
			this.limit = 0;
			this.readPos = 0;
		}

		int count;
		// Each readRaw call may return more than the shortfall, up to the free space. If the
		// pending bytes already cover the request, nothing is read.
		for (int filled = 0; filled < bytesRequested; filled += count) {
			count = this.readRaw(this.buffer, this.limit, this.buffer.length - this.limit);
			this.limit += count;
		}

	}

	public void skip(int bytesToSkip) throws SqlException {
		// If the skip fits in the window, only readPos moves. Otherwise the window is emptied and
		// the rest is skipped at the source; with 10 buffered bytes, a skip of 25 passes 15 to
		// skipRaw.
		if (bytesToSkip <= this.limit - this.readPos) {
			this.readPos += bytesToSkip;
		} else {
			int bytesRemaining = bytesToSkip - (this.limit - this.readPos);
			this.limit = 0;
			this.readPos = 0;
			this.skipRaw(bytesRemaining);
		}

	}

	public byte readByte() throws SqlException {
		if (this.limit - this.readPos < 1) {
			this.fill(1);
		}

		return this.buffer[this.readPos++];
	}

	public int readBytes(byte[] dest, int offset, int length) throws SqlException {
		int remaining = length;
		while (remaining > 0) {
			int available = this.limit - this.readPos;
			if (remaining > available) {
				System.arraycopy(this.buffer, this.readPos, dest, offset, available);
				offset += available;
				remaining -= available;
				this.readPos += available;
				this.fill(remaining < this.buffer.length ? remaining : this.buffer.length);
				continue;
			}
			System.arraycopy(this.buffer, this.readPos, dest, offset, remaining);
			this.readPos += remaining;
			remaining = 0;
		}

		return length;
	}

	public short readShort() throws SqlException {
		int pos = this.readPos;
		int avail = this.limit - pos;
		byte[] buff = this.buffer;
		if (avail < 2) {
			// pos is read again after fill because compaction moves unread bytes to index 0. buff
			// stays valid because fill never replaces the array.
			this.fill(2);
			pos = this.readPos;
		}

		this.readPos += 2;
		return (short)((255 & buff[pos]) | (buff[pos + 1] << 8));
	}

	public int readInt() throws SqlException {
		int pos = this.readPos;
		int avail = this.limit - pos;
		byte[] buff = this.buffer;
		if (avail < 4) {
			this.fill(4);
			pos = this.readPos;
		}

		this.readPos += 4;
		// The top byte is left unmasked, so its sign gives the sign of the result: 01 00 00 00
		// reads as 1, and FF FF FF FF reads as -1.
		return (255 & buff[pos])
				| ((255 & buff[pos + 1]) << 8)
				| ((255 & buff[pos + 2]) << 16)
				| (buff[pos + 3] << 24);
	}

	public long readLong() throws SqlException {
		int pos = this.readPos;
		int avail = this.limit - pos;
		byte[] buff = this.buffer;
		if (avail < 8) {
			this.fill(8);
			pos = this.readPos;
		}

		this.readPos += 8;
		return (255 & (long)buff[pos]) | ((255 & (long)buff[pos + 1]) << 8) | ((255 & (long)buff[pos + 2]) << 16)
				| ((255 & (long)buff[pos + 3]) << 24) | ((255 & (long)buff[pos + 4]) << 32)
				| ((255 & (long)buff[pos + 5]) << 40) | ((255 & (long)buff[pos + 6]) << 48)
				| ((long)buff[pos + 7] << 56);
	}

	public double readDouble() throws SqlException {
		byte[] buff = this.buffer;
		int pos = this.readPos;
		if (this.limit - pos < 8) {
			this.fill(8);
			pos = this.readPos;
		}

		this.readPos += 8;
		return Double.longBitsToDouble((255 & (long)buff[pos]) | ((255 & (long)buff[pos + 1]) << 8)
				| ((255 & (long)buff[pos + 2]) << 16) | ((255 & (long)buff[pos + 3]) << 24)
				| ((255 & (long)buff[pos + 4]) << 32) | ((255 & (long)buff[pos + 5]) << 40)
				| ((255 & (long)buff[pos + 6]) << 48) | ((long)buff[pos + 7] << 56));
	}

	public String readString(int length) throws SqlException {
		// Rejects a negative length, or one longer than the whole reply once its length is known,
		// with error 1001 before any byte is consumed.
		if (length < 0 || (this.messageLength > 0 && length > this.messageLength)) {
			throw this.connection.errors.fromBson(new BsonException(1001, true));
		}

		byte[] buff = this.buffer;
		int available = this.limit - this.readPos;

		try {
			String result;
			// There are three cases: the string is already in the window, it fits in the buffer
			// after one refill, or it is larger than the buffer and is decoded piece by piece.
			if (length <= available) {
				result = this.connection.driver.decode(buff, this.readPos, length);
				this.readPos += length;
			} else if (length < buff.length) {
				// The char decoder gets the buffered part as non-final input. consumed() can
				// report fewer bytes than that when a multi-byte character is cut at the window
				// edge, and those leftover bytes are kept for the final decode after fill.
				this.connection.protocol.reset();
				char[] chars = new char[length];
				int decoded = this.connection.protocol.decode(buff, this.readPos, available, chars, 0, length, false);
				int count = this.connection.protocol.consumed();
				length -= count;
				this.readPos += count;
				this.fill(length);
				count = this.connection.protocol.decode(buff, this.readPos, length, chars, decoded, length, true);
				result = new String(chars, 0, decoded + count);
				this.readPos += length;
			} else {
				if (null == this.charBuffer || this.charBuffer.length < length) {
					// Grows the scratch array to length plus 1024, rounded down to a multiple of
					// 1024, so 30000 becomes 30720. The array is kept for later calls.
					this.charBuffer = new char[length + 1024 & 2147482624];
				}

				int remaining = length;
				int charCount = 0;
				this.connection.protocol.reset();

				while (remaining > 0) {
					int inBuffer = this.limit - this.readPos;
					if (remaining > inBuffer) {
						charCount += this.connection.protocol.decode(buff, this.readPos, inBuffer, this.charBuffer,
								charCount, inBuffer, false);
						int consumed = this.connection.protocol.consumed();
						remaining -= consumed;
						this.readPos += consumed;
						this.fill(remaining < buff.length ? remaining : buff.length);
					} else {
						charCount += this.connection.protocol.decode(buff, this.readPos, remaining, this.charBuffer,
								charCount, remaining, true);
						int consumed = this.connection.protocol.consumed();
						length -= consumed;
						this.readPos += consumed;
						remaining = 0;
					}
				}

				result = new String(this.charBuffer, 0, charCount);
			}

			return result;
		} catch (BsonException e) {
			throw this.connection.errors.fromBson(e);
		}
	}

	// Reads the message header and checks the reply's request id and opcode
	public void readHeader(int expectedOpCode, int expectedResponseTo) throws SqlException {
		// The second int, the reply's own request id, is ignored. responseTo must equal the id of
		// the request being answered.
		this.messageLength = this.readInt();
		this.readInt();
		int responseTo = this.readInt();
		int opCode = this.readInt();
		if (expectedResponseTo != responseTo) {
			this.fail(8004);
		}

		if (opCode != expectedOpCode) {
			this.fail(8003);
		}
	}

	public void readInto(BsonReader reader) throws SqlException {
		reader.readFrom(this);
	}

	final void fail(int code) throws SqlException {
		this.discardMessage();
		throw ErrorFactory.wireError(code);
	}

	public void discardMessage() throws SqlException {
		// Buffered bytes already count in bytesRead, so they are dropped, and only messageLength
		// minus bytesRead is left at the source to skip.
		this.readPos = this.limit;
		if (this.messageLength != this.bytesRead) {
			this.skip(this.messageLength - this.bytesRead);
		}

		// Leaves the window empty whatever skip did, including a negative difference that made
		// skip move readPos backwards.
		this.readPos = this.limit;
	}
}
