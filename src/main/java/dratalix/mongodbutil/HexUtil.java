package dratalix.mongodbutil;

/**
 * Renders bytes as upper-case hexadecimal text, two digits a byte.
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
chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
}
return new String(chars);
}
}
