package dratalix.mongodbutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Bytes copied in from a stream and read back from any position. The first memoryKb kilobytes
 * are kept in memory; bytes past them go to a temporary file, copied chunkKb kilobytes at a time.
 */
public class StreamBuffer {
static String revision = "$Revision: #1 $";
private final int memoryLimit;
private final int chunkSize;
private byte[] memory;
private byte[] chunk;
private File tempFile;
private RandomAccessFile file;
/**
 * The count of bytes held, from position 0.
 */
private long size;
public StreamBuffer (int memoryKb, int chunkKb) {
// Kilobytes to bytes, e.g. 64 gives 65536. A limit of 0 sends every byte to the file.
memoryLimit = memoryKb << 10;
chunkSize = chunkKb << 10;
}
/**
 * Copies up to length bytes of input into the buffer from position on and returns the count
 * copied, which is short only when input ends. Read errors of input are passed on as they are.
 */
public int readFrom (long position, InputStream input, int length) throws IOException, BsonException {
int total = 0;
while (total < length) {
long at = position + total;
int count;
// A copy that spans the limit fills memory first, and the next pass starts at the limit and goes
// to the file.
if (at < memoryLimit) {
// n stops at the limit, e.g. limit 1024, at 1000 and 100 asked gives 24.
int n = (int) Math.min(length - total, memoryLimit - at);
growMemory((int) at + n);
count = input.read(memory, (int) at, n);
} else {
if (chunk == null) {
chunk = new byte[chunkSize];
}
// The chunk is a staging copy, so one pass moves at most chunkSize bytes to the file.
count = input.read(chunk, 0, Math.min(length - total, chunk.length));
if (count > 0) {
try {
// The file holds only bytes past memory, so its offset is the position less memoryLimit.
openFile().seek(at - memoryLimit);
file.write(chunk, 0, count);
} catch (IOException e) {
throw new BsonException(1006, e.getMessage());
}
}
}
// -1 ends the copy. A count of 0 just loops again.
if (count == -1) {
break;
}
total += count;
}
// size never shrinks. Rewriting an earlier range keeps the bytes held past it.
size = Math.max(size, position + total);
return total;
}
/**
 * Copies up to length bytes held from position on into dest and returns the count copied; there
 * must be at least one byte held there.
 */
public int readAt (long position, byte[] dest, int offset, int length) throws BsonException {
if (position >= size) {
// Reading at or past the end is a fatal error (code 1001).
throw new BsonException(1001, true);
}
int count = (int) Math.min(length, size - position);
int done = 0;
if (position < memoryLimit) {
// A range that crosses the limit comes partly from memory, then the rest from the file.
done = (int) Math.min(count, memoryLimit - position);
System.arraycopy(memory, (int) position, dest, offset, done);
}
if (done < count) {
try {
file.seek(position + done - memoryLimit);
file.readFully(dest, offset + done, count - done);
} catch (IOException e) {
throw new BsonException(1006, e.getMessage());
}
}
return count;
}
/**
 * Empties the buffer. With discard the memory is dropped and the temporary file deleted;
 * without, both are kept for the next bytes.
 */
public void release (boolean discard) throws BsonException {
// readAt stops at size, so bytes kept from before cannot be read until they are written again.
size = 0;
if (discard) {
memory = null;
chunk = null;
if (file != null) {
try {
file.close();
} catch (IOException e) {
throw new BsonException(1006, e.getMessage());
} finally {
// Even after a failed close the file is dropped and deleted.
file = null;
tempFile.delete();
tempFile = null;
}
}
}
}
private void growMemory (int needed) {
if (memory == null || memory.length < needed) {
// Doubles, capped at memoryLimit but never below needed, e.g. 4096 held, 5000 needed and limit
// 65536 give 8192.
int length = memory == null ? needed : Math.max(needed, Math.min(memoryLimit, memory.length * 2));
byte[] grown = new byte[length];
if (memory != null) {
System.arraycopy(memory, 0, grown, 0, memory.length);
}
memory = grown;
}
}
private RandomAccessFile openFile () throws IOException {
if (file == null) {
tempFile = File.createTempFile("streambuffer", ".tmp");
// deleteOnExit removes the file at JVM exit if release(true) never runs.
tempFile.deleteOnExit();
file = new RandomAccessFile(tempFile, "rw");
}
return file;
}
}
