/*
 * Reads reply bytes directly from the socket's input stream for InputBuffer, turns I/O failures
 * into SQL errors, and counts every byte it reads or skips in bytesRead.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.io.IOException;
import java.io.InterruptedIOException;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.BsonException;

public class SocketInput extends InputBuffer {
	public static String revision = "$Revision: #1 $";

	public SocketInput(SocketConnection connection, int bufferSizeKb) {
		super(connection, bufferSizeKb);
	}

	@Override
	protected int readRaw(byte[] dest, int offset, int length) throws SqlException {
		int count;
		try {
			count = this.stream.read(dest, offset, length);
		} catch (InterruptedIOException e) {
			this.timedOut = true;
			throw this.connection.errors.fromBson(new BsonException(1029));
		} catch (IOException e) {
			// Receive failures and resets keep their message under error 1032; other I/O errors
			// become 1001.
			if (e.getMessage().indexOf("recv failed") == -1 && e.getMessage().indexOf("Connection reset") == -1) {
				throw this.connection.errors.fromBson(new BsonException(1001, true));
			}

			throw this.connection.errors.fromBson(new BsonException(1032, e.getMessage(), true));
		}

		// Reaching end of stream while reply bytes are still needed is reported as error 1001.
		if (count == -1) {
			throw this.connection.errors.fromBson(new BsonException(1001, true));
		} else {
			this.bytesRead += count;
			return count;
		}
	}

	@Override
	protected void skipRaw(int count) throws SqlException {
		try {
			this.stream.skip(count);
			// bytesRead grows by the requested count, not by the value that skip returns.
			this.bytesRead += count;
		} catch (Exception e) {
			throw this.connection.errors.fromBson(new BsonException(1001, e.getMessage(), true));
		}
	}
}
