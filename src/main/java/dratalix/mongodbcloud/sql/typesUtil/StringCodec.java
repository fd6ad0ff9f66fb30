package dratalix.mongodbcloud.sql.typesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * The codec of character values (String) of one type. They sort by UTF-16 code units, without
 * case when the type's settings say so. A value is written as its length in chars, then each
 * char in one to three bytes (up to 0x7F in one, up to 0x7FF in two, others in three), so that
 * every String, lone surrogates included, reads back as it was.
 */
public class StringCodec extends ValueCodec {
    static String revision = "$Revision: #1 $";

    private final boolean caseSensitive;

    public StringCodec(SqlType type) {
        // Case-sensitive unless the type has a collation that says otherwise. A type without a
        // collation always uses plain compareTo.
        caseSensitive = !type.hasCollation() || type.getCollation().isCaseSensitive();
    }

    @Override
    public int compare(Object a, Object b) {
        return caseSensitive ? ((String) a).compareTo((String) b)
                             : ((String) a).compareToIgnoreCase((String) b);
    }

    @Override
    void writeValue(OutputStream out, Object value) throws IOException {
        String s = (String) value;
        int n = s.length();
        writeInt(out, n);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c <= 0x7F) {
                out.write(c);
            } else if (c <= 0x7FF) {
                // Two bytes hold 5 + 6 bits, e.g. 0xE9 gives C3 A9.
                out.write(0xC0 | c >> 6);
                out.write(0x80 | c & 0x3F);
            } else {
                // Three bytes hold 4 + 6 + 6 bits. A surrogate is written alone as one char, never
                // joined with its pair into a four-byte code.
                out.write(0xE0 | c >> 12);
                out.write(0x80 | c >> 6 & 0x3F);
                out.write(0x80 | c & 0x3F);
            }
        }
    }

    @Override
    Object readValue(InputStream in) throws IOException {
        int n = readInt(in);
        // n counts chars, not bytes, as writeValue wrote it.
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            int b = readByte(in);
            // The lead byte gives the length: below 0x80 one byte, below 0xE0 two, otherwise
            // three, matching the ranges writeValue chooses.
            if (b < 0x80)
                chars[i] = (char) b;
            else if (b < 0xE0)
                chars[i] = (char) ((b & 0x1F) << 6 | readByte(in) & 0x3F);
            else
                chars[i] = (char) ((b & 0x0F) << 12 | (readByte(in) & 0x3F) << 6 | readByte(in) & 0x3F);
        }
        return new String(chars);
    }
}
