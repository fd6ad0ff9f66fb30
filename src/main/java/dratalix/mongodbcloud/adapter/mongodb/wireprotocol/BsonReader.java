package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.util.Arrays;
import java.util.HashMap;

import dratalix.mongodbcloud.adapter.mongodb.MongoField;
import dratalix.mongodbcloud.adapter.mongodb.network.InputBuffer;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.MongoConstants;

/**
 * The <code>BsonReader</code> class scans BSON data and locates elements by name. A document is a sequence of
 * elements, each of which consists of a type byte followed by a name string and a value. Values are not decoded:
 * the scanning methods only delimit an element with an offset triple (element start, value start, value size).
 *
 * <p>Offsets of elements already scanned are kept in a cache keyed by field name, so that later lookups do not
 * need to scan the buffer again.
 *
 * @see dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType
 */

public class BsonReader {

    // RCS revision string
    public static String revision = "$Revision: #10 $";

    /**
     * The buffer being scanned.
     */

    byte[] buffer = MongoConstants.EMPTY_BYTES;

    /**
     * This flag is only reported by isCacheEnabled; the offset cache below is filled whether or
     * not it is set.
     */
    private final boolean cacheEnabled;

    private int dataLength    = 0;
    /**
     * This is the offset of the next element's type byte. The top-level scan in locateElement
     * resumes from here, so elements it has already passed are found only through the cache.
     */
    private int position      = 0;
    /**
     * This is the exclusive end of the scanned region, which ends with the enclosing document's
     * zero terminator.
     */
    private int limit         = 0;

    /**
     * This maps a field name to its offset triple, or to notFoundOffsets after a failed search.
     * Triples are stored by reference, so an array must not be reused once it is cached.
     */
    private HashMap<ByteArraySlice,int[]> offsetCache;

    byte[] rawBuffer  = null;

    /**
     * Initial capacity of a buffer allocated by {@link #readFrom(InputBuffer)}; the buffer grows as data arrives.
     */

    private static final int initialReadSize = 64 * 1024;

    /**
     * A buffer containing offsets used when reading elements.
     */

    int[] scratchOffsets = new int[3];

    /** 
     * Offsets cached for names that were not found.
     */

    public static final int[] notFoundOffsets = new int[] {-1, -1, -1};

    /**
     * Default constructor.
     */

    public BsonReader() {
        cacheEnabled = false;
    }

    /**
     * Enabled constructor.
     */

    public BsonReader(boolean isCacheEnabled) {
        cacheEnabled = isCacheEnabled;
    }

    /**
     * Resets all <i>positioning</i> state required to scan a document or array.
     *
     * @param buf buffer containing encoded BSON document or element
     */

    public void reset(byte[] buf) {
        buffer     = buf;
        dataLength = 0;
        position   = 0;
        // buf must hold exactly the elements and the terminator, without the leading length
        // prefix.
        limit      = buf.length;

        if (null == offsetCache) offsetCache = new HashMap<ByteArraySlice,int[]>();
        else offsetCache.clear();
    }

    /**
     * Returns the buffer being scanned.
     * @return {@link #buffer}
     */

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Prepares the reader to scan for BSON elements. This method <b>completely consumes</b> the reply's
     * data, storing it in {@link #buffer}.
     *
     * @param in source of the length-prefixed BSON data
     * @throws SqlException forwarded from reading the input
     */

    public void readFrom(InputBuffer in)
            throws SqlException {
        // The length prefix counts its own 4 bytes, which have just been consumed. A prefix of 5
        // leaves only the 1-byte terminator to read.
        int length = in.readInt() - 4;

        // A prefix below 4 cannot describe a document.
        if (length < 0) {
            throw new SqlException(null
                    , "Invalid BSON document length: " + (length + 4)
                    , "HY000"
                    , BsonType.minusOneValue);
        }

        dataLength = length;

        // An existing buffer at least as large is reused, possibly with spare bytes past limit.
        // Otherwise allocation starts at no more than initialReadSize.
        byte[] buf = (buffer.length < dataLength) ? new byte[Math.min(dataLength, initialReadSize)] : buffer;
        int read = 0;

        while (read < dataLength) {
            if (buf.length == read) {
                // Capacity doubles until it reaches dataLength, and the long arithmetic keeps 2 *
                // length from overflowing. For 200000 bytes the sizes are 65536, 131072, then
                // 200000.
                buf = Arrays.copyOf(buf, (int) Math.min((long) dataLength, 2L * buf.length));
            }
            // Each pass reads only up to the current capacity, so the buffer is full before it
            // grows.
            int n = Math.min(dataLength, buf.length) - read;
            in.readBytes(buf, read, n);
            read += n;
        }

        buffer = buf;

        position   = 0;
        limit      = dataLength;

        if (null == offsetCache) offsetCache = new HashMap<ByteArraySlice,int[]>();
        else offsetCache.clear();
    }

    /**
     * Points this reader at the payload of a container element.
     *
     * @param btr byte array
     * @param v   offsets of the container element (value start and value size)
     */

    public void wrap(byte[] btr, int[] v) {
        buffer     = btr;
        // v[1] + 4 skips the container's own length prefix, and v[2] - 4 leaves its elements plus
        // the terminator. For v = {10, 13, 20} this scans offsets 17 to 32, with the terminator at
        // 32.
        position   = v[1] + 4; // v[valuePos]
        dataLength = v[2] - 4; // v[valueSize]
        limit      = position + dataLength;

        if (null == offsetCache) offsetCache = new HashMap<ByteArraySlice,int[]>();
        else offsetCache.clear();
    }

    /**
     * Tells whether another element follows.
     *
     * @return <code>true</code> if more data follows; <code>false</code> otherwise.
     */

    public boolean hasNext() {
        // At least two bytes must remain, so a lone trailing terminator ends the scan.
        return (position + 1) < limit;
    }

    /**
     * Extracts the offsets of the current element without advancing to the next element. The values are:
     * <ul>
     * <li>[0] offset of the element (its type byte)</li>
     * <li>[1] offset of the value</li>
     * <li>[2] size of the value</li>
     * </ul>
     *
     * @param oArray array of 3 integers that receives the values above
     * @return <code>false</code> if no more data; <code>true</code> otherwise
     */

    public boolean nextElement(int[] oArray) {
        // Unlike nextElementWithSize, this leaves position unchanged, so repeated calls return the
        // same element. The name scan relies on the name's zero terminator being present.
        if (!hasNext()) return false;

        int p = position;

        // Get element type

        oArray[0] = p;
        byte type = buffer[p++];

        // Get element name
        //   Hunt for the NULL to determine end of string

        while (0 != buffer[p++]) {
        }

        // The name runs from oArray[0] + 1 up to oArray[1] - 2. For the name "ab" at offset 0, the
        // value starts at 4 and the name length is 4 - 0 - 2 = 2.
        oArray[1] = p;

        // Get elements value size.

        elementValueSize(type, buffer, oArray, p);

        return true;
    }

    /**
     * Like <code>nextElement(int[])</code>, but also advances the position past the element.
     *
     * @param   oArray array of three integers used for reading elements
     * @return <code>true</code> if an element was read; <code>false</code> otherwise
     * @throws dratalix.mongodbcloud.sql.SqlException if the element type is not handled
     */

    public boolean nextElementWithSize(int[] oArray) throws SqlException {
        if (false == hasNext()) return false;

        oArray[0] = position;

        // Get element type

        byte type = buffer[position++];

        // Get element name
        //   Hunt for the NULL to determine end of string

        while (0 != buffer[position++]) {
        }

        // position then moves past the value to the next element's type byte.
        oArray[1] = position;

        // Get elements value size.

        position += elementValueSize(type, buffer, oArray, position);

        return true;
    }

    /**
     * Places within an array the length of a value - for a null-terminated string value, the null-terminator is included
     * in this count.
     *
     * @param type BSON type of the element
     * @param btr  byte array obtained from the parent reader's buffer
     * @param v    offsets array; v[2] receives the value size
     * @param p starting offset of value
     * @return the number of bytes skipped while constructing the value (needed to advance "next" element position)
     * @throws dratalix.mongodbcloud.sql.SqlException if the type is not handled
     */

    public static final int elementValueSize(byte type, byte[] btr, int[] v, int p)
            throws SqlException {
        // Every case sets v[2] to the same number it returns.
        int count = 0;

        switch (type) {

            case BsonType.typeDouble: {    // 0x01
                v[2] = 8;                   // eight bytes of data
                count = 8;
            }
            break;

            case BsonType.typeString:
            case BsonType.typeJavascript:
            case BsonType.typeSymbol: {   // 0x02, 0x0D and 0x0E
                // BSON string lengths include the terminator, so "hi" has l = 3 and occupies 4 + 3
                // = 7 bytes.
                int l = readInt32(btr, p);     // integer character array length
                v[2] = 4 + l;
                count = 4 + l;
            }
            break;

            case BsonType.typeObject:        // nested object, embedded object, etc.
            case BsonType.typeArray:     // 0x04
            case BsonType.typeJavascriptWithScope: {   // 0x0F: code and scope, its length counting itself too
                // These lengths already count their own 4 bytes, so no prefix size is added.
                int l = readInt32(btr, p);
                v[2] = l;
                count = l;
            }
            break;

            case BsonType.typeBinData: {   // 0x05
                int l = readInt32(btr, p);
                // The value is the length prefix, the subtype byte, then l data bytes.
                v[2] = 4 + 1 + l;   // 1 is for extra binary marker byte
                count = 4 + 1 + l;
            }
            break;

            case BsonType.typeObjectId: {  // 0x07
                v[2] = 12;
                count = 12;
            }
            break;

            case BsonType.typeBoolean: {   // 0x08
                v[2] = 1;
                count = 1;
            }
            break;

            case BsonType.typeDate:
            case BsonType.typeTimestamp: {   // DateTime and timestamp (Java 64-bit int)
                v[2] = 8;
                count = 8;
            }
            break;

            case BsonType.typeInteger: {   // 0x10
                v[2] = 4;
                count = 4;
            }
            break;

            case BsonType.typeBigInt: {
                v[2] = 8;
                count = 8;
            }
            break;

            case BsonType.typeDecimal128: {
                v[2] = 16;
                count = 16;
            }
            break;

            case BsonType.typeUndefined:
            case BsonType.typeNull:
            case BsonType.typeMinKey:
            case BsonType.typeMaxKey: {
                v[2] = 0;
                count = 0;
            }
            break;

            // A regex is two C strings with no length prefix. The scan counts both terminators, so
            // pattern "a" with options "i" spans 4 bytes.
            case BsonType.typeRegex: {
                // There are two null-terminated strings.
                int nullCount = 2;
                while (nullCount > 0) if (0 == btr[p + (count++)]) nullCount--;
                v[2] = count;
            }
            break;

            case BsonType.typeDbPointer: {
                // A string followed by 12 bytes
                int l = readInt32(btr, p);
                // A DbPointer is a string (prefix and bytes) followed by a 12-byte ObjectId.
                v[2] = 4 + l + 12;
                count = 4 + l + 12;
            }
            break;

            default:
                // typeUnknown and every unlisted code land here. The scan stops because the value
                // size cannot be known.
                throw new SqlException(null
                        , "Unhandled BSON type: " + type
                        , "HY000"
                        , BsonType.minusOneValue);
        }

        return count;
    }

    /**
     * Place the indicated field (column) reference into the cache using the given offset triple.
     *
     * @param key a <code>ByteArraySlice</code> containing a MongoDB field name
     * @param oArray a integer array 3 elements containing an offset/size triplet for the field/key
     */

    public void cacheOffset(ByteArraySlice key, int[] oArray) {
        // The array is kept by reference, so callers must pass a fresh one afterwards.
        offsetCache.put(key, oArray);
    }

    /**
     * Returns a cached value given a key.
     *
     * @param key a <code>ByteArraySlice</code> containing a MongoDB field name
     * @return integer array 3 elements containing an offset/size triplet corresponding to a given field/property
     */

    public int[] cachedOffset(ByteArraySlice key) {
        return offsetCache.get(key);
    }

    /**
     * Finds the offsets of the element with the given name.
     *
     * @param byteArraySlice BSON field name for which to find offsets
     * @return offsets of the element, or <code>null</code> if not found
     * @throws dratalix.mongodbcloud.sql.SqlException if the contents cannot be scanned
     */

    public int[] findOffset(ByteArraySlice byteArraySlice) throws SqlException {
        return locateElement(byteArraySlice, null);
    }

    /**
     * Finds the offsets of the element with the given name.
     *
     * @param name of field
     * @return offsets of the element, or <code>null</code> if not found
     * @throws dratalix.mongodbcloud.sql.SqlException if the contents cannot be scanned
     */

    public int[] findInBuffer(byte[] name) throws SqlException {
        return locateElement(new ByteArraySlice(name, 0, name.length), null);
    }

    /** 
     * Returns the BSON type of the element described by a given array of offsets.
     *
     * @param oArray a array containing element offsets
     * @return on of the <code>BsonType.type*</code> class constants.
     */

    private final int typeAt(int[] oArray) {
        return buffer[oArray[0]] & 0xFF;
    }

    /**
     * Looks up an element matching a given field name. If the field has a parent, the parent is located first and
     * the search continues within that container; otherwise the buffer is scanned until the name is found.
     *
     * @param byteArraySlice an object with key/name contained therein
     * @param field          the field definition, or <code>null</code>
     * @return offsets if match found; <code>null</code> otherwise
     * 
     * @see #locatePath
     * @throws dratalix.mongodbcloud.sql.SqlException if reply data cannot be parsed
     */

    public int[] locateElement(ByteArraySlice byteArraySlice, MongoField field)
            throws SqlException
    {
        // A cache hit may be notFoundOffsets, which is turned into null on return.
        int[] oArray = cachedOffset(byteArraySlice);
        if (null == oArray) {
            // Not previously cached -- search the buffer!

            if (null != field) {
                // See if our path exists

                MongoField parent = field.getParent();
                // A nested field is resolved through its parent first, recursively up the chain of
                // parents.
                if (null != parent) {
                    // A: Find my parent
                    int[] parentOffsets = locateElement(parent.getBuffer(), parent);
                    if (null == parentOffsets) {
                        cacheOffset(byteArraySlice, notFoundOffsets);

                        return null;
                    }

                    // B: Verify that parent is a container type

                    int type = typeAt(parentOffsets);
                    // Only objects and arrays are descended into; a field under any other type is
                    // cached as not found.
                    if (!BsonType.isContainerType((byte)type)) {
                        cacheOffset(byteArraySlice, notFoundOffsets);
                        return null;
                    }

                    // C: Wrap a Bson reader around the parent element's payload

                    BsonReader parentReader = new BsonReader();
                    // The child reader shares this buffer, so the offsets it yields are absolute
                    // and usable in this reader.
                    parentReader.wrap(buffer, parentOffsets);

                    // D: Scan for a match within the parent's elements, storing each name/offset set in this reader's cache

                    return scanMatches(parent.getBuffer(), byteArraySlice, parentReader);
                }
            }

            // Scan ... and repeat until finished or found

            boolean found = false;
            while (!found) {
                // The search continues from position, not from the start; earlier elements were
                // cached as the scan passed them.
                int[] currOffsets = scratchOffsets;

                if (!nextElementWithSize(currOffsets)) {
                    cacheOffset(byteArraySlice, notFoundOffsets);

                    return null;
                }

                // Check key/name

                int l = (currOffsets[1] - currOffsets[0]) - 2;

                // The name starts after the type byte, and l excludes the type byte and the name
                // terminator.
                if (byteArraySlice.matchesRegion(buffer, currOffsets[0] + 1, l)) {
                    found = true;
                    oArray = currOffsets;
                    cacheOffset(byteArraySlice, oArray);

                    // Save current offsets array and start a new one

                    scratchOffsets = new int[3];
                    break;
                }

                // Non-matching names are cached too, so a later lookup for one of them needs no
                // rescan.
                cacheOffset(new ByteArraySlice(buffer, currOffsets[0] + 1, l), currOffsets);

                // The cache keeps the current offsets array, so start a new one.

                scratchOffsets = new int[3];
            }
        }

        // This compares identity with the shared sentinel, not array contents.
        return (notFoundOffsets == oArray) ? null : oArray;
    }

    /**
     * Scans all elements of a container, caching each element's qualified name and offsets in this reader,
     * and returns the offsets of the last element matching the given key.
     *
     * @param parent name of parent
     * @param key search key
     * @param arrayReader bson reader for elements of the container
     * @return offsets of the match; <code>null</code> if none
     * @throws dratalix.mongodbcloud.sql.SqlException if elements cannot be scanned
     */

    public int[] scanMatches(ByteArraySlice parent, ByteArraySlice key, BsonReader arrayReader)
            throws SqlException
    {
        int[] currOffsets = new int[3];
        int[] result = null;

        // All children are scanned even after a match, so every child gets cached and the last
        // match wins.
        while (arrayReader.nextElementWithSize(currOffsets))
        {
            ByteArraySlice elementKey = new ByteArraySlice();

            // The offsets come from arrayReader but are read from this reader's buffer, so they
            // are valid only while both readers hold the same array.
            elementKey.setQualified(buffer
                    ,(currOffsets[0] + 1)
                    ,(currOffsets[1] - currOffsets[0]) - 2
                    ,parent.getBytes()
                    ,parent.getOffset()
                    ,parent.getLength());

            cacheOffset(elementKey, currOffsets);

            if (key.matchesRegion( elementKey.getBytes( ), elementKey.getOffset( ), elementKey.getLength( ))) {
                result = currOffsets;
            }

            currOffsets = new int[3];
        }

        return result;
    }

    /**
     * Locates a value within a parent specified by a dotted <code>String</code>, using the cache first.
     *
     * @param pOffsets a reference to the offsets of <i>parent</i>
     * @param pKey a key for the parent (a quick reference name to be used for caching)
     * @param pName beginning of dotted String to be used as a key
     * @param lName remaining element of dotted String to be used as a key
     * @return offsets of the element, or <code>null</code> if not found
     * @throws dratalix.mongodbcloud.sql.SqlException if the contents cannot be scanned
     */

    public int[] locateDotted(int[] pOffsets, ByteArraySlice pKey, String pName, String lName)
            throws SqlException {
        // First see if result was previously cached.
        //  If not cached, break up path and call locatePath

        ByteArraySlice dottedKey = new ByteArraySlice();
        // The full dotted name is checked in the cache before the path is walked.
        dottedKey.setString(pName + "." + lName);

        int[] result = cachedOffset(dottedKey);
        if (null != result) return result;

        // split takes a regex, so the dot is escaped; "b.c" gives ["b", "c"].
        return locatePath(pOffsets, pKey, pName, lName.split("\\."), 0);
    }

    /**
     * Use a sequence of field names (array elements) to access a potentially nested field/property.
     *
     * @param pOffsets offsets of the parent element
     * @param pKey key of the parent element
     * @param pName name of the parent element
     * @param part remaining parts of the dotted name
     * @param index index of the next part to use
     * @return offsets of the element, or <code>null</code> if not found
     * @throws dratalix.mongodbcloud.sql.SqlException if the contents cannot be scanned
     */

    public int[] locatePath(int[] pOffsets, ByteArraySlice pKey, String pName, String[] part, int index)
            throws SqlException {
        int[] result = null;

        // A: Is the parent a container?

        int pType = typeAt(pOffsets);

        // A parent that is not a container yields null.
        if (BsonType.isContainerType((byte)pType)) {

            // B: Check for successive paths

            ByteArraySlice currKey = new ByteArraySlice();
            currKey.setString(pName);
            String n = pName;
            while (index < part.length) {
                // Each pass tries a longer name. With pName "a" and parts ["b", "c"], it tries
                // "a.b" and then "a.b.c", which covers a field whose own name contains a dot.
                n = n + "." + part[index++];

                currKey.setString(n);
                result = cachedOffset(currKey);

                if (null == result) {

                    // C: Not found in cache -- scan and verify that we have a complete path

                    BsonReader reader = new BsonReader();
                    reader.wrap(buffer, pOffsets);

                    result = scanMatches(pKey, currKey, reader);

                    if (null != result) break;
                } else
                    break;
            }

            // Once a prefix matches and parts remain, the matched element becomes the parent for
            // the rest of the path.
            if (null != result && index < part.length) {
                // Our nested path has matched up and we wish to check for more
                result = locatePath(result, currKey, n, part, index);
            }
        }

        return result;
    }

    /**
     * Returns a <code>boolean</code> indicating if caching was requested for this reader.
     *
     * @return <code>true</code> if caching is enabled; <code>false</code> otherwise (this is the default setting)
     */

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Clears the offset cache, creating it if needed.
     *
     * @throws dratalix.mongodbcloud.sql.SqlException
     */

    protected void clearCache() throws SqlException {
        if (null == offsetCache) offsetCache = new HashMap<ByteArraySlice,int[]>();
        else offsetCache.clear();
    }

    /**
     * Returns whether the least-significant bit of the byte at the given offset is set.
     *
     * @param curr    at least one byte of data
     * @param offset current offset
     * @return <code>true</code> if first bit in first byte is set; <code>false</code> otherwise
     */

    static final boolean isTrueFlag(byte[] curr, int offset) {
        // Only bit 0 is tested.
        return ((curr[offset] & 1) != 0) ? true : false;
    }

    /**
     * Returns an <code>int</code> decoded from four little-endian <code>byte</code>s.
     *
     * @param btr four bytes of data
     * @param off current offset
     * @return the decoded <code>int</code> value
     */

    static final int readInt32(byte[] btr, int off) {
        // The bytes are little-endian, and only the top byte is left unmasked, so its sign becomes
        // the result's sign. Bytes 05 00 00 00 give 5, and FF FF FF FF give -1.
        return (((int)btr[off + 3]) << (3 * 8))
                + ((btr[off + 2] & 0xFF) << (2 * 8))
                + ((btr[off + 1] & 0xFF) << (1 * 8))
                + ((btr[off] & 0xFF)      );
    }

    /**
     * Returns an <code>long</code> decoded from eight little-endian <code>byte</code>s.
     *
     * @param btr eight bytes of data
     * @param off current offset
     * @return the decoded <code>long</code> value
     */


    protected static final long readInt64(byte[] btr, int off) {
        // The byte order is the same as in readInt32, over eight bytes.
        return ((long)(btr[off + 7]) << (7 * 8))
                + ((long)(btr[off + 6] & 0xFF) << (6 * 8))
                + ((long)(btr[off + 5] & 0xFF) << (5 * 8))
                + ((long)(btr[off + 4] & 0xFF) << (4 * 8))
                + ((long)(btr[off + 3] & 0xFF) << (3 * 8))
                + ((long)(btr[off + 2] & 0xFF) << (2 * 8))
                + ((long)(btr[off + 1] & 0xFF) << (1 * 8))
                + ((btr[off] & 0xFF)      );
    }

    static final double readDouble(byte[] btr, int off) {
        int msB = ((btr[off + 7] << 3 * 8)
                + ((btr[off + 6] & 0XFF) << 2 * 8)
                + ((btr[off + 5] & 0XFF) << 1 * 8)
                + ((btr[off + 4]) & 0xFF));

        int lsB = ((btr[off + 3] << 3 * 8)
                + ((btr[off + 2] & 0XFF) << 2 * 8)
                + ((btr[off + 1] & 0XFF) << 1 * 8)
                + ((btr[off]) & 0xFF));

        // lsB is masked to 32 bits so that its sign cannot spill into the high half. The double
        // 1.0 is stored as 00 00 00 00 00 00 F0 3F, which gives the bits 0x3FF0000000000000.
        return Double.longBitsToDouble(((long) msB << 32) + (lsB & 0xFFFFFFFFL));
    }
} // end of BsonReader.java
