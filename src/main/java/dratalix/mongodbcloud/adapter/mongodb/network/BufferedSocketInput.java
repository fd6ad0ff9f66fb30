/*
 * Serves reply bytes from an in-memory StreamBuffer instead of the socket. readFrom copies a block
 * from a stream into the store, and the InputBuffer readers then pull from it through readRaw,
 * which moves streamOffset forward. bytesRead is counted when data is copied in, not when it is
 * served, so discardMessage in the base class sees the whole copied block. resetStream empties
 * both the store and the base window before the next block.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.io.InputStream;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.BsonException;
import dratalix.mongodbutil.StreamBuffer;

/**
 * Input that is first copied from a stream into a StreamBuffer and then served from it, tracking
 * its own read offset in streamOffset.
 */
public class BufferedSocketInput extends InputBuffer {
    public static String revision = "$Revision: #2 $";
    public StreamBuffer streamBuffer;
    public long streamOffset;

    public BufferedSocketInput(SocketConnection connection, int bufferSizeKb) {
        super(connection, bufferSizeKb);
    }

    public void readFrom(InputStream input, int length) throws SqlException {
        // Created lazily on the first copy, so readRaw depends on readFrom having run first.
        if (this.streamBuffer == null) {
            this.streamBuffer = new StreamBuffer(64, 24);
        }

        int count;
        try {
            count = this.streamBuffer.readFrom(0L, input, length);
        } catch (Exception e) {
            // Receive failures and connection resets become error 1032 and keep the original
            // message; any other failure is wrapped as it is.
            if (e.getMessage().indexOf("recv failed") != -1 || e.getMessage().indexOf("Connection reset") != -1) {
                throw this.connection.errors.fromBson(new BsonException(1032, e.getMessage(), true));
            }

            throw this.connection.errors.wrap(e);
        }

        this.bytesRead += count;
    }

    @Override
    protected int readRaw(byte[] dest, int offset, int length) throws SqlException {
        try {
            int count = this.streamBuffer.readAt(this.streamOffset, dest, offset, length);
            this.streamOffset += count;
            return count;
        } catch (BsonException e) {
            throw this.connection.errors.fromBson(e);
        }
    }

    @Override
    protected void skipRaw(int count) throws SqlException {
        // Nothing is read; the offset just moves past the skipped bytes in the store.
        this.streamOffset += count;
    }

    public void resetStream() throws SqlException {
        if (this.streamBuffer != null) {
            try {
                this.streamBuffer.release(true);
                this.streamOffset = 0L;
            } catch (BsonException e) {
                throw this.connection.errors.fromBson(e);
            }
        }

        this.readPos = 0;
        this.limit = 0;
    }
}
