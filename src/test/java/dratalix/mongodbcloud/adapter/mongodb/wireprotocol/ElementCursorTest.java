/*
 * Tests a cursor over BSON arrays and the reader beneath it, using documents that small helpers
 * build byte by byte. doc, element and frame encode name/value pairs recursively, so nested lists
 * become embedded arrays and Object arrays become embedded documents. Each test gives the reader
 * the bytes after the leading length, finds a top-level element, and points an ElementCursor at
 * the positions it returns. One test chains an inner cursor under an outer one and checks the
 * rows, index paths and final depth that the chain reports.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A chain of element cursors walks an array nested in the elements of an outer array row by row,
 * skipping outer elements whose inner array is empty or missing.
 */
class ElementCursorTest {

    /** BSON of a document given as name/value pairs; values are Integer, List, Object[] or byte[] (type, value). */
    private static byte[] doc(Object... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            element(out, (String) pairs[i], pairs[i + 1]);
        return frame(out.toByteArray());
    }

    private static void element(ByteArrayOutputStream out, String name, Object value) {
        byte[] body;
        int type;
        if (value instanceof Integer) {
            type = 0x10;
            int v = (Integer) value;
            // Little-endian int32 with type 0x10: for example, 300 becomes 44, 1, 0, 0.
            body = new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
        } else if (value instanceof byte[]) {
            // A raw byte[] supplies its own BSON type in its first byte and the value body after
            // it. The 0x0F array in the third test yields type 0x0F and a 15-byte body.
            type = ((byte[]) value)[0];
            body = java.util.Arrays.copyOfRange((byte[]) value, 1, ((byte[]) value).length);
        } else if (value instanceof List) {
            // Lists become type 0x04 arrays whose keys are the decimal indexes "0", "1", and so
            // on, framed like a document.
            type = 0x04;
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++)
                element(items, Integer.toString(i), list.get(i));
            body = frame(items.toByteArray());
        } else {
            type = 0x03;
            body = doc((Object[]) value);
        }
        out.write(type);
        out.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.writeBytes(body);
    }

    private static byte[] frame(byte[] elements) {
        // The length counts its own four bytes and the trailing zero. Two int32 elements named "a"
        // and "b" take 7 bytes each, so n = 14 + 5 = 19.
        int n = elements.length + 5;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.writeBytes(elements);
        out.write(0);
        return out.toByteArray();
    }

    private static Object[] order(Object items) {
        // An order without items still needs one element, so it gets "n": 0; this is the outer
        // element that has no inner array.
        return items == null ? new Object[] {"n", 0} : new Object[] {"items", items};
    }

    @Test
    void chainWalksInnerArraysOfOuterElements() {
        // {orders: [{items: [10, 11]}, {items: []}, {n: 0}, {items: [12]}]}
        byte[] buf = doc("orders", List.of(order(List.of(10, 11)), order(List.of()), order(null), order(List.of(12))));
        BsonReader reader = new BsonReader();
        // The reader gets the buffer without its first four length bytes, and the cursors are
        // given the reader's own buffer from getBuffer().
        reader.reset(java.util.Arrays.copyOfRange(buf, 4, buf.length));
        int[] orders = reader.findInBuffer("orders".getBytes(StandardCharsets.UTF_8));
        byte[] data = reader.getBuffer();

        ElementCursor outer = new ElementCursor(null);
        outer.resetTo(data, orders);
        assertTrue(outer.next());
        int[] items = ElementCursor.locate(data, outer.getPositions(), new String[] {"items"}, 0);
        ElementCursor inner = new ElementCursor(null);
        // The inner cursor is tied to the outer's innermost cursor and then appended as its child.
        // Each outer next() steps the inner array first and moves to the next outer element only
        // when that array is used up.
        inner.advanceNested(data, items, null, outer.getInnermost());
        assertTrue(inner.next());
        outer.appendChild(inner);

        List<String> rows = new ArrayList<String>();
        do {
            int[] v = outer.getPositions();
            rows.add(outer.getIndexPath() + "|" + outer.getChildIndexPath() + "|" + inner.getPath() + "|"
                    + BsonReader.readInt32(data, v[1]));
        } while (outer.next());
        // Outer elements 1 (empty items) and 2 (no items) yield no rows, so the index path jumps
        // from 0,1 to 3,0. v[1] is the value offset, read as an int32.
        assertEquals(List.of("0,0|0|orders.0.items|10", "0,1|0|orders.0.items|11", "3,0|3|orders.3.items|12"), rows);
        assertFalse(outer.hasMore());
        assertEquals(2, outer.getDepth());
        int[] indexes = new int[2];
        outer.fillIndexes(indexes, 0);
        // After the last row the chain still reports two levels and its final indexes: outer 3,
        // inner 0.
        assertArrayEquals(new int[] {3, 0}, indexes);
    }

    @Test
    void findsNamesInsideTheCurrentRow() {
        // {result: [{_id: {a: 1}, c: 2}]}
        byte[] buf = doc("result", List.of((Object) new Object[] {"_id", new Object[] {"a", 1}, "c", 2}));
        BsonReader reader = new BsonReader();
        reader.reset(java.util.Arrays.copyOfRange(buf, 4, buf.length));
        ElementCursor rows = new ElementCursor(null);
        rows.resetTo(reader.getBuffer(), reader.findInBuffer("result".getBytes(StandardCharsets.UTF_8)));
        assertTrue(rows.next());
        // A dotted name descends into the current row's embedded _id document; an absent leaf
        // gives null.
        assertEquals(1, BsonReader.readInt32(reader.getBuffer(), rows.findElementByName("_id.a")[1]));
        assertEquals(2, BsonReader.readInt32(reader.getBuffer(), rows.findElementByName("c")[1]));
        assertNull(rows.findElementByName("_id.b"));
        assertFalse(rows.next());
    }

    @Test
    void readerSizesCodeWithScopeAndRegexAndScansPastThem() throws Exception {
        // {js: code "x" with scope {}, re: /a/i, n: 7}; the code's length counts itself
        byte[] js = {0x0F, 15, 0, 0, 0, 2, 0, 0, 0, 'x', 0, 5, 0, 0, 0, 0};
        byte[] buf = doc("js", js, "re", new byte[] {0x0B, 'a', 0, 'i', 0}, "n", 7);
        BsonReader reader = new BsonReader();
        reader.reset(java.util.Arrays.copyOfRange(buf, 4, buf.length));
        assertEquals(7, BsonReader.readInt32(reader.getBuffer(), reader.findInBuffer("n".getBytes(StandardCharsets.UTF_8))[1]));
        // The third slot is compared with each value's byte length. Code with scope takes 4 + 4 +
        // 2 + 5 = 15 bytes, and the regex's two cstrings take 4. Finding n after both shows that
        // the scan stepped over them.
        assertEquals(15, reader.findInBuffer("js".getBytes(StandardCharsets.UTF_8))[2]);
        assertEquals(4, reader.findInBuffer("re".getBytes(StandardCharsets.UTF_8))[2]);
    }
}
