package dratalix.mongodbutil;

/**
 * Renders bytes as upper-case hexadecimal text, two digits a byte, and reads such text back.
 */
public class HexUtil {
static String revision = "$Revision: #1 $";
private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
/**
 * The hex text of the first length bytes, e.g. {0x0A, (byte)0xFF} gives "0AFF".
 */
public static String toHexString (byte[] bytes, int length) {
char[] chars = new char[length * 2];
for (int i = 0; i < length; i++) {
// Masking after the shift drops the sign extension of a negative byte, e.g. (byte)0xFF >> 4 is -1,
// and & 0x0F gives F.
chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
}
return new String(chars);
}
/**
 * The bytes that hex text of either case writes, or null when the text is not two hex digits a
 * byte, e.g. "0aFF" gives {0x0A, (byte)0xFF}.
 */
public static byte[] parse (String text) {
// Odd length gives null. Empty text gives an empty array.
if (text.length() % 2 != 0)
return null;
byte[] bytes = new byte[text.length() / 2];
for (int i = 0; i < bytes.length; i++) {
// Character.digit also accepts non-ASCII Unicode digits, not only 0-9, a-f and A-F.
int high = Character.digit(text.charAt(2 * i), 16);
int low = Character.digit(text.charAt(2 * i + 1), 16);
if (high < 0 || low < 0)
return null;
bytes[i] = (byte) (high << 4 | low);
}
return bytes;
}
}
