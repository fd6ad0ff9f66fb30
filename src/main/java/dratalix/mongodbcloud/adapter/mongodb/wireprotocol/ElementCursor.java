package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.mongodb.MongoDbReader;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Iterates the elements of a BSON array of the document a reader holds. Cursors over arrays nested
 * in the elements of an outer array are chained as children: the chain steps like an odometer, the
 * innermost array first, and when it runs out the outer cursor moves to its next element and the
 * inner cursor is placed again on the same array inside that element. Each cursor keeps the offset
 * triple {type position, value position, value size} of its current element, its 0-based index
 * and the dotted path of its array (indexes of outer arrays included, e.g. "orders.2.items").
 *
 * <p>The cursors of a nested reader (one that follows a parent reader's row) step only their
 * innermost array: the outer arrays stay on the parent's current elements.
 */
public class ElementCursor {

    // RCS revision string
    static String revision = "$Revision: #1 $";

    private static final String[] NO_NAMES = new String[0];

    /**
     * True for the cursors of a nested reader; next() and hasMore() then stop when the innermost
     * array runs out instead of stepping an outer cursor.
     */
    private final boolean pinned;

    private byte[] buffer;

    /**
     * Offsets of the array element itself.
     */
    private int[] arrayPos;

    private MongoField field;

    private String path;

    /**
     * Names that lead from the outer cursor's current element to this cursor's array; empty when
     * the outer element is the array itself. Null for an outermost cursor.
     */
    private String[] relative;

    private ElementCursor outer;

    private ElementCursor child;

    /**
     * Offset of the next element's type byte, and of the array's terminating zero.
     */
    private int position;
    private int end;

    /**
     * Offset triple of the current element, or null before the first step, after the last one and
     * after reset().
     */
    private int[] current;

    /**
     * The 0-based index of current; -1 until the first step after a rewind.
     */
    private int index = -1;

    /**
     * @param reader the reader whose document this cursor walks
     */
    public ElementCursor(MongoDbReader reader) {
        pinned = null != reader && null != reader.parent;
    }

    // Positioning

    /**
     * Places this cursor, with no field, before the first element of the array at pos; the path is
     * the array's own name.
     */
    public void resetTo(byte[] buf, int[] pos) {
        place(buf, pos, null, null, NO_NAMES);
        path = elementName(buf, pos[0]);
    }

    /**
     * Places this outermost cursor before the first element of field's array at pos.
     */
    public void positionOn(byte[] buf, int[] pos, MongoField field) {
        place(buf, pos, field, null, null);
        path = fieldName(field);
    }

    /**
     * Places this cursor before the first element of field's array at pos, which lies inside the
     * current element of outerCursor (or is that element).
     */
    public void advanceNested(byte[] buf, int[] pos, MongoField field, ElementCursor outerCursor) {
        // When the array's type byte is the outer current element's own type byte, the outer
        // element is the array itself and no names lead to it.
        String[] names = (pos[0] == outerCursor.current[0]) ? NO_NAMES : namesTo(buf, outerCursor.current, pos[0]);
        place(buf, pos, field, outerCursor, null == names ? NO_NAMES : names);
        path = buildPath();
    }

    private void place(byte[] buf, int[] pos, MongoField aField, ElementCursor anOuter, String[] names) {
        buffer = buf;
        arrayPos = pos;
        field = aField;
        outer = anOuter;
        // An outermost cursor keeps null here; enter() and buildPath() use relative, and they are
        // only reached through an outer cursor.
        relative = (null == anOuter) ? null : names;
        child = null;
        rewind();
    }

    private void rewind() {
        // A BSON document or array value starts with its int32 length, and its last byte is the
        // terminating zero. For a value at 100 with size 20, the first element is at 104 and end
        // is 119.
        position = arrayPos[1] + 4;
        end = arrayPos[1] + arrayPos[2] - 1;
        current = null;
        index = -1;
    }

    private String buildPath() {
        // Outer path, outer index, then the names inside the outer element. For "orders" at index
        // 2 with relative {"items"} this gives "orders.2.items".
        StringBuilder sb = new StringBuilder(outer.getPath()).append('.').append(outer.getIndex());
        for (String name : relative)
            sb.append('.').append(name);
        return sb.toString();
    }

    /**
     * Forgets the position and the inner cursors; the cursor must be placed again before use.
     */
    public void reset() {
        child = null;
        current = null;
        index = -1;
        position = end = 0;
    }

    /**
     * Chains inner below the innermost cursor of this chain.
     */
    public void appendChild(ElementCursor inner) {
        ElementCursor last = getInnermost();
        last.child = inner;
        // A cursor already placed with advanceNested keeps the outer cursor it was given.
        if (null == inner.outer)
            inner.outer = last;
    }

    // Stepping

    /**
     * Moves to the next row of the chain: the next element of the innermost array, or else the
     * next outer element whose inner arrays have elements.
     */
    public boolean next() throws SqlException {
        if (null == child)
            return stepOwn();
        // Odometer step: the inner chain moves first, and only when it is exhausted does this
        // cursor advance.
        if (child.next())
            return true;
        // A pinned chain must not move its outer cursors off the parent reader's current row.
        if (pinned)
            return false;
        // Skips outer elements whose inner array is missing, is not an array, or yields no row.
        while (stepOwn()) {
            if (child.enter())
                return true;
        }
        return false;
    }

    /**
     * Whether a row may follow the current one.
     */
    public boolean hasMore() {
        if (null != child) {
            if (child.hasMore())
                return true;
            if (pinned)
                return false;
        }
        // Only this cursor's own array is checked here. A row may still be skipped later by next()
        // when inner arrays are empty.
        return position < end;
    }

    /**
     * Places this inner cursor on its array inside the outer cursor's new current element and on
     * the first row below it; false if the array is missing or yields no row.
     */
    private boolean enter() throws SqlException {
        // With empty relative names, locate returns the outer current element itself, so that
        // element must be the array.
        int[] pos = locate(buffer, outer.current, relative, 0);
        if (null == pos || BsonType.typeArray != buffer[pos[0]])
            return false;
        arrayPos = pos;
        path = buildPath();
        rewind();
        // Deeper cursors must also find a row; otherwise this cursor moves on to its own next
        // element.
        while (stepOwn()) {
            if (null == child || child.enter())
                return true;
        }
        return false;
    }

    private boolean stepOwn() throws SqlException {
        if (position >= end) {
            current = null;
            return false;
        }
        int[] e = new int[3];
        e[0] = position;
        int p = position + 1;
        // Skips the element's zero-terminated name. p ends one past the zero, at the value.
        while (0 != buffer[p++]) {
        }
        e[1] = p;
        // After this, position is the type byte of the next element, or end when this was the last
        // one.
        position = p + BsonReader.elementValueSize(buffer[e[0]], buffer, e, p);
        current = e;
        index++;
        return true;
    }

    // State of the chain

    /**
     * Offsets of the current element of the innermost cursor.
     */
    public int[] getPositions() {
        return getInnermost().current;
    }

    /**
     * Offsets of the current element of the cursor at level (0 is this cursor).
     */
    public int[] getPositionsAt(int level) {
        ElementCursor c = this;
        // A level deeper than the chain gives the innermost cursor's offsets.
        while (level-- > 0 && null != c.child)
            c = c.child;
        return c.current;
    }

    public ElementCursor getInnermost() {
        ElementCursor c = this;
        while (null != c.child)
            c = c.child;
        return c;
    }

    public MongoField getField() {
        return field;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Number of cursors in the chain from this one down.
     */
    public int getDepth() {
        return (null == child) ? 1 : 1 + child.getDepth();
    }

    /**
     * Writes the current index of each cursor of the chain into indexes, from position from on.
     */
    public void fillIndexes(int[] indexes, int from) {
        // The array must have room for from + getDepth() entries.
        indexes[from] = index;
        if (null != child)
            child.fillIndexes(indexes, from + 1);
    }

    /**
     * The indexes of the chain, outermost first, separated by commas: "2,5".
     */
    public String getIndexPath() {
        StringBuilder sb = new StringBuilder();
        for (ElementCursor c = this; null != c; c = c.child) {
            if (c != this)
                sb.append(',');
            sb.append(c.index);
        }
        return sb.toString();
    }

    /**
     * The indexes of the chain without the innermost one, i.e. those of the row that holds the
     * innermost array: "2" for "2,5".
     */
    public String getChildIndexPath() {
        StringBuilder sb = new StringBuilder();
        // Stops before the innermost cursor; a chain of one cursor gives "".
        for (ElementCursor c = this; null != c.child; c = c.child) {
            if (c != this)
                sb.append(',');
            sb.append(c.index);
        }
        return sb.toString();
    }

    // Lookup in the current row

    /**
     * Offsets of the dotted name inside the current element of the innermost cursor, or null.
     */
    public int[] findElementByName(String name) {
        int[] row = getPositions();
        if (null == row)
            return null;
        // "a.b" looks up "a" in the row and then "b" inside it.
        return locate(buffer, row, name.split("\\."), 0);
    }

    /**
     * Offsets of column's value in the current row: the cursor whose array field's name is the
     * longest prefix of the column's name holds the element, and the rest of the name leads into
     * it (no rest: the element itself). Index markers ("#", "$", digits) in names are ignored.
     */
    public int[] findElement(MongoField column) {
        String[] names = nameParts(fieldName(column));
        ElementCursor holder = null;
        int used = 0;
        for (ElementCursor c = this; null != c; c = c.child) {
            if (null == c.field)
                continue;
            String[] prefix = nameParts(fieldName(c.field));
            // The comparison uses >=, so on equal prefix lengths the deeper cursor wins. An empty
            // prefix never matches.
            if (prefix.length >= used && isPrefix(prefix, names)) {
                holder = c;
                used = prefix.length;
            }
        }
        String[] rest;
        if (null == holder) {
            holder = getInnermost();
            // With no matching cursor, only the last name part is looked up in the innermost row.
            // For column "x.y" that is "y".
            rest = (names.length == 0) ? NO_NAMES : new String[] {names[names.length - 1]};
        } else {
            // For holder field "orders.items" and column "orders.#.items.price", names are
            // {orders, items, price} and rest is {price}.
            rest = new String[names.length - used];
            System.arraycopy(names, used, rest, 0, rest.length);
        }
        if (null == holder.current)
            return null;
        return locate(buffer, holder.current, rest, 0);
    }

    private static boolean isPrefix(String[] prefix, String[] names) {
        if (prefix.length == 0 || prefix.length > names.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (!prefix[i].equals(names[i]))
                return false;
        }
        return true;
    }

    private static String[] nameParts(String name) {
        ArrayList<String> parts = new ArrayList<String>();
        for (String s : name.split("\\.")) {
            // "orders.$.items", "orders.#.items" and "orders.0.items" all reduce to {orders,
            // items}.
            if (s.isEmpty() || "#".equals(s) || "$".equals(s) || isIndex(s))
                continue;
            parts.add(s);
        }
        return parts.toArray(NO_NAMES);
    }

    private static boolean isIndex(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i)))
                return false;
        }
        return true;
    }

    private static String fieldName(MongoField f) {
        return (null != f.getBuffer()) ? f.getBuffer().toString() : f.getName();
    }

    // Scanning

    /**
     * Follows names[from..] from the container at pos; the container itself when no names are
     * left, null when a name is missing or a non-container is reached too early.
     */
    static int[] locate(byte[] buf, int[] pos, String[] names, int from) {
        // With no names left, the container itself is the result. A non-container is accepted
        // here, when it is the end of the path.
        if (from == names.length)
            return pos;
        byte type = buf[pos[0]];
        if (BsonType.typeObject != type && BsonType.typeArray != type)
            return null;
        byte[] wanted = names[from].getBytes(StandardCharsets.UTF_8);
        int p = pos[1] + 4;
        int stop = pos[1] + pos[2] - 1;
        while (p < stop) {
            int[] e = new int[3];
            e[0] = p;
            int nameStart = p + 1;
            int q = nameStart;
            while (0 != buf[q])
                q++;
            e[1] = q + 1;
            int size = BsonReader.elementValueSize(buf[p], buf, e, e[1]);
            // Lengths are compared first, so a name that only starts with the wanted bytes does
            // not match.
            if (q - nameStart == wanted.length && regionMatches(buf, nameStart, wanted))
                return locate(buf, e, names, from + 1);
            p = e[1] + size;
        }
        return null;
    }

    /**
     * The names leading from the container at pos down to the element whose type byte is at
     * target, or null if it is not inside.
     */
    static String[] namesTo(byte[] buf, int[] pos, int target) {
        byte type = buf[pos[0]];
        if (BsonType.typeObject != type && BsonType.typeArray != type)
            return null;
        int p = pos[1] + 4;
        int stop = pos[1] + pos[2] - 1;
        while (p < stop) {
            int[] e = new int[3];
            e[0] = p;
            int q = p + 1;
            while (0 != buf[q])
                q++;
            e[1] = q + 1;
            int size = BsonReader.elementValueSize(buf[p], buf, e, e[1]);
            // When target lies inside an element's value, the walk descends into that value. A
            // target inside a non-container value gives null.
            if (p == target)
                return new String[] {elementName(buf, p)};
            if (target > p && target < e[1] + size) {
                String[] inner = namesTo(buf, e, target);
                if (null == inner)
                    return null;
                String[] names = new String[inner.length + 1];
                names[0] = elementName(buf, p);
                System.arraycopy(inner, 0, names, 1, inner.length);
                return names;
            }
            p = e[1] + size;
        }
        return null;
    }

    private static boolean regionMatches(byte[] buf, int off, byte[] wanted) {
        for (int i = 0; i < wanted.length; i++) {
            if (buf[off + i] != wanted[i])
                return false;
        }
        return true;
    }

    /**
     * The name of the element whose type byte is at typePos.
     */
    static String elementName(byte[] buf, int typePos) {
        int q = typePos + 1;
        while (0 != buf[q])
            q++;
        return new String(buf, typePos + 1, q - typePos - 1, StandardCharsets.UTF_8);
    }
}
