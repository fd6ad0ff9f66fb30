/*
 * Encodes chars to bytes through a lookup table that gives each char a one- or two-byte code. When
 * the destination fills mid-code, the low byte is held and written at the start of the next call.
 */
package dratalix.mongodbutil;

public class CharTableEncoder extends CharsetCoder {
public CharTableEncoder(int[] table) {
this.table = table;
}
@Override
public int encode(char[] src, int srcoff, int srclen, byte[] dest, int destoff, int destlen, boolean trailing) throws BsonException {
// With no room or nothing to write, no progress is possible. On a trailing call a held byte is an
// error; otherwise the state resets.
if (destlen == 0 || (srclen == 0 && !pending)) {
if (trailing) {
if (pending) {
throw BsonException.create("Destination buffer too small or partial character encountered!");
} else {
reset ();
}
}
super.charsConsumed = 0;
super.bytesProduced = 0;
return super.bytesProduced;
}
int srclenAtStart = srclen;
int destlenAtStart = destlen;
if (pending) {
dest[destoff++] = pendingByte;
destlen--;
pending = false;
}
while (destlen > 0 && srclen > 0) {
char ch = src[srcoff++];
srclen--;
int value = table[ch];
// Codes above 255 are written high byte first: 0x1234 becomes 0x12, then 0x34.
if (value > 255) {
dest[destoff++] = (byte)((value>>>8)&0xff);
if (destlen == 1) {
if (trailing) {
throw BsonException.create("Destination buffer too small.");
} else {
// keep the low byte of a two-byte code for the next call
pendingByte = (byte)(value&0xff);
pending = true;
destlen = 0;
}
} else {
dest[destoff++] = (byte)(value&0xff);
destlen -= 2;
}
} else {
dest[destoff++] = (byte)value;
destlen--;
}
}
// Counts come from what remains, so a split code counts one byte in this call and one in the next.
super.charsConsumed = srclenAtStart-srclen;
super.bytesProduced = destlenAtStart-destlen;
return super.bytesProduced;
}
@Override
public boolean isPending () {return pending;}
@Override
public void reset () {pending = false;}
private int[] table;
private byte pendingByte = 0;
private boolean pending = false;
}
