/*
 * Abstract base for a column node in a schema tree. It lazily resolves a display name, and it
 * counts recorded value widths in a fixed array of ColumnInfo buckets; subclasses choose how a
 * width maps to a bucket and what else each bucket records. Bucket maxima are computed once and
 * then cached. Columns can hold child columns, which can be searched by native name or lookup key.
 * The same attribute set is written to and read back from a Column XML element.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.XmlWriterBase;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.types.SqlTypes;

public abstract class Column extends SchemaNode {

    static String      revision="$Revision: #8 $";

    public String      getDisplayName()        {   return resolveName(null); }
    /**
     * The display name is computed only on the first call, when displayName is still null. Later
     * calls return the stored value and ignore scs, so the table passed first decides the name;
     * getDisplayName passes null.
     */
    public String      resolveName(Table scs)  {   if (null == displayName)
                                                        computeName(scs);
                                                   return displayName;  }
    protected abstract void computeName(Table scs);

    /**
     * For an array member that has a parent, every call overwrites fullName with the display name.
     * Otherwise the stored value is returned, which the constructor sets to the native name.
     */
    public String      getFullName()           {   if (arrayMember && getParent() != null) fullName = getDisplayName();
                                                   return fullName;   }

    public void        setFullName(String s)   {   fullName=s;        }

    protected ArrayList<Column>  children;
    /**
     * Filled by the first getMaxCount call. Nothing in this class clears it, so later recordValue
     * or mergeCounts calls do not change what getMaxCount returns.
     */
    private   Long               cachedMaxCount;
    protected Long               cachedMaxTotal;

    protected int                bucketCount;
    /**
     * Holds bucketCount slots that stay null until createBucket fills them; setBuckets can make
     * two columns share the same array.
     */
    protected ColumnInfo[] buckets;

    protected String   sqlType;
    protected int      sqlTypeCode;
    protected int      precision;
    protected int      position;
    protected Integer  mappedLength;
    protected String   mappedNativeTypeName;

    public static final String PRIMARY_KEY_COL_ATTR  = "primaryKeyCol";
    protected boolean  primaryKey;
    protected boolean  rowid;
    protected String   fkTable;
    protected String   fkColumn;
    private   String   simpleName;
    protected String   displayName;
    private   String   fullName;  //this attribute generally compute by getFullName();

    public static final String IS_NORMALIZED_ARRAY_ATTR = "isNormalizedArray";
    protected boolean normalizedArray;

    public static final String IS_ARRAY_MEMBER_ATTR = "isArrayMember";
    protected boolean arrayMember;

    public boolean     isNormalizedArray()                  { return normalizedArray;                               }
    public void        setNormalizedArray(boolean b)        { normalizedArray = b; }
    public void        setArrayMember(boolean f)            { arrayMember = f; }
    public boolean     isArrayMember()                      { return arrayMember; }

    public boolean     isRowid()                            { return rowid;                                         }
    public void        setSqlType(String typeName)      throws SqlException {
        sqlType=typeName;
        // A null type name gives the VARCHAR code without a lookup, while sqlType itself stays
        // null. Precision is not recomputed for the new type.
        sqlTypeCode = typeName == null ? Types.VARCHAR : SqlTypes.codeOf(sqlType);
    }
    public String      getSqlType()                         { return sqlType;                                       }
    public int         getSqlTypeCode()                     { return sqlTypeCode;                                   }
    protected abstract int precisionFor(int sqlTypeCode);
    public int         getPrecision()                       { return precision;                                     }
    public void        setPrecision(int width)              { precision=width;                                      }
    public void        setPrimaryKey(boolean c)             { primaryKey=c;                                         }
    public boolean     isPrimaryKey()                       { return primaryKey;                                    }
    public boolean     hasForeignKey()
    {
        // A foreign key counts only when both the table and the column names are non-null and
        // non-empty.
        return fkTable != null && !fkTable.isEmpty() && fkColumn != null && !fkColumn.isEmpty();
    }
    public String      getFkTable()                         { return fkTable;                                       }
    public String      getFkColumn()                        { return fkColumn;                                      }
    public void        setForeignKey(String t, String c)    { fkTable=t; fkColumn=c;                                }
    public void        setRowid(boolean f)                  { rowid=f;                                              }
    public boolean isContainer() { return false; }
    public boolean hasChildren() { if (null != children) return !children.isEmpty(); return false; }
    /**
     * Creates the list on first access so that callers can add to it directly.
     */
    public ArrayList<Column> getChildren() { if (null == children) children = new ArrayList<Column>();  return children; }
    public abstract void validateChild(Column child) throws SqlException;
    public void onChildAdded(Column child) {}
    /**
     * Hides every descendant recursively, but leaves this column's own visibility and the child
     * list unchanged.
     */
    public void resetChildren() { if (null == children) return; for (Column child : children) { child.setVisible(false); child.resetChildren(); } }
    public String getSimpleNameLabel() { return simpleName; }
    public abstract Column getParent();
    public abstract void attachParent(Column parent);

    protected Integer length = null;
    protected int offset = 0;
    protected int sizeAdjust = 0;

    public Integer     getLength()                          { return length;                                        }
    public void        setLength(int l)                     { length=l;                                             }
    public int         getOffset()                          { return offset;                                        }
    public void        setOffset(int o)                     { offset=o;                                             }
    public int         getSizeAdjust()                      { return sizeAdjust;                                    }
    public void        setSizeAdjust(int a)                 { sizeAdjust=a;                                         }

    protected final static String DEFAULT_SQL_TYPE="VARCHAR";

    /**
     * The bucket array is allocated before initBuckets so the subclass can fill slots. Type and
     * precision then start from the VARCHAR default, with precision taken from the subclass's
     * precisionFor. fullName starts as the native name that the SchemaNode constructor stored.
     */
    public Column(String name, String simpleName, int bucketCount, boolean uc)  throws SqlException {
        super(name, uc);
        this.bucketCount=bucketCount;
        buckets = new ColumnInfo[bucketCount];
        initBuckets();
        sqlType=DEFAULT_SQL_TYPE;
        sqlTypeCode = SqlTypes.codeOf(sqlType);
        precision=precisionFor(sqlTypeCode);
        this.simpleName = StringInterner.intern(simpleName);
        fullName     = super.nativeName;
    }

    protected abstract void initBuckets();
    public abstract void bindContext(DataAdapter proto);

    /**
     * Takes the largest getLength over the non-null buckets, or 0 when there are none. For
     * example, buckets with lengths 3, null and 7 give 7, which is cached and returned from then
     * on.
     */
    public long        getMaxCount()   { if (null == cachedMaxCount) { long n=0; 
                                                                        for (ColumnInfo bk : buckets)
                                                                            { long nt;
                                                                              if (null != bk
                                                                                  && (nt=bk.getLength()) > n)
                                                                                n=nt; }
                                                                                cachedMaxCount=n; }
                                         return cachedMaxCount; }
    /**
     * Same scan as getMaxCount, but over getScale. This cache is protected, so a subclass can
     * clear it to force a rescan.
     */
    public long        getMaxTotal()   { if (null == cachedMaxTotal) { long n=0; 
                                                                       for (ColumnInfo bk : buckets)
                                                                           { long nt;
                                                                             if (null != bk
                                                                                 && (nt=bk.getScale()) > n)
                                                                               n=nt; }
                                                                               cachedMaxTotal=n; }
                                         return cachedMaxTotal; }
    public String      getMappedNativeTypeName() {      return mappedNativeTypeName; }
    public Integer     getMappedLength()         {      return mappedLength;         }
    public void        setMappedLength(int i)    {      mappedLength = NumberMapper.toInteger(i); }
    public int         getBucketCount()          {      return bucketCount;          }
    public String      getParentFieldName()      {      return parentFieldName;      }
    public ColumnInfo  getBucket(int i)          {      return buckets[i];           }
    /**
     * Returns whatever createBucket returns. recordValue, by contrast, rereads buckets[bi] after
     * createBucket, so createBucket must store the new bucket in the array.
     */
    public ColumnInfo  getOrCreateBucket(int i)  {      if (null != buckets[i]) return buckets[i];
                                                        else return createBucket(i);     }
    protected abstract ColumnInfo createBucket(int i);
    protected abstract int bucketIndex(int n);
                                                                                       
    /**
     * Adds each source bucket's position count into the bucket at the same index here. Source
     * buckets that are null or have a count of 0 are skipped, so no empty bucket is created. For
     * example, a source count of 4 added to a local count of 2 gives 6. fromCol must have at least
     * bucketCount buckets.
     */
    public void mergeCounts(Column fromCol) { for (int i=0; i<bucketCount; i++) { ColumnInfo s = fromCol.getBucket(i);
                                                                                  int sc = 0; if (null != s && (sc=s.getPosition()) != 0)
                                                                                              { ColumnInfo d = getOrCreateBucket(i);
                                                                                                d.setPosition(d.getPosition() + sc); } } }

    /**
     * Maps the width to a bucket index, creates that bucket if it is missing, and bumps its hit
     * count, so a count of 2 becomes 3. The subclass's recordInto then records the width and bus.
     */
    public void recordValue(int width, int bus) { int bi = bucketIndex(width);
                                      if (null == buckets[bi]) createBucket(bi);
                                      ColumnInfo bucket = buckets[bi];
                                      bucket.position++; recordInto(width, bucket, bus); }

    protected      abstract void recordInto(int width, ColumnInfo ci, int bus);

    public int  getPosition() { return position;     }
    public void setPosition(int p ) { position = p; }

    /**
     * Shares the array reference instead of copying it, so later recordings through either column
     * show up in both. Neither column's cached maxima are cleared.
     */
    public void setBuckets(Column fromCol) { buckets = fromCol.buckets; }
    /**
     * n must be a Column, or the cast throws. Buckets, offset, length and precision are taken only
     * when move is true. The parent is attached only when the source has one. copyFields then
     * copies the lookup key and flags, but not the native name.
     */
    public void copyFrom(SchemaNode n, boolean move) {
        Column col = (Column) n;
        sqlType         = col.sqlType;
        sqlTypeCode     = col.sqlTypeCode;
        if (move) { setBuckets(col); offset = col.offset; length = col.length; precision = col.precision; }
        position        = col.position;
        mappedLength    = col.mappedLength;
        mappedNativeTypeName = col.mappedNativeTypeName;
        simpleName      = col.simpleName;
        rowid           = col.rowid;
        primaryKey      = col.primaryKey;
        fkTable         = col.fkTable;
        fkColumn        = col.fkColumn;
        arrayMember     = col.arrayMember;
        normalizedArray = col.normalizedArray;
        if (col.getParent() != null)
            attachParent(col.getParent());
        super.copyFields(n); }

    private String parentFieldName;
    private static final String PARENT_FIELD_ATTR = "parentField";

    /**
     * A container opens an element that is closed at the end, so writeExtra can add nested
     * content; a leaf writes an empty element. Optional attributes appear only when set or true,
     * while visible and nativeName are always written.
     */
    public void writeXml(XmlWriterBase w) throws XMLStreamException {
        if (isContainer()) w.startElement("Column");
                           else w.emptyElement("Column");
        if (null != super.lookupKey)                                  { w.addAttribute("mappedName",         super.lookupKey); }
                                                                        w.addAttribute("nativeName",         super.nativeName);
        if (null != simpleName)                                         w.addAttribute("simpleName",         simpleName);
                                                                        w.addBooleanAttribute("visible",     super.visible);
        if (                                                   super.internal)
                                                                        w.addBooleanAttribute("internal", super.internal);
        if (null != mappedNativeTypeName)                               w.addAttribute("mappedNativeTypeName", mappedNativeTypeName);
        if (null != sqlType)                                            w.addAttribute("mappedSqlType",        sqlType);
        if (null != mappedLength)                                       w.addIntAttribute("mappedLength",      mappedLength);
        if (rowid)                                                      w.addBooleanAttribute("rowid",         rowid);
        if (primaryKey)                                                 w.addBooleanAttribute("primaryKeyCol", primaryKey);
        if (null != fkTable && null != fkColumn) { w.addAttribute("fkTable",    fkTable);
                                                   w.addAttribute("fkColumn",   fkColumn); }
        if (normalizedArray)                                            w.addBooleanAttribute(IS_NORMALIZED_ARRAY_ATTR, true);
        if (arrayMember)                                                w.addBooleanAttribute(IS_ARRAY_MEMBER_ATTR,     true);
        Column parent = getParent();
        // A live parent's native name takes precedence over a parentFieldName that an earlier
        // readXml stored.
        if (parent != null)
            w.addAttribute(PARENT_FIELD_ATTR,  parent.getNativeName());
        else if (parentFieldName != null)
            w.addAttribute(PARENT_FIELD_ATTR,  parentFieldName);

        writeExtra(w);
        if (isContainer()) w.endIndentedElement(); }
    public void readExtra(XMLStreamReader xsr) throws XMLStreamException { }
    public void writeExtra(XmlWriterBase w) throws XMLStreamException { }

    public void writeAuxiliary(XmlWriterBase writer) throws XMLStreamException {}

    /**
     * Expects the reader on the Column start element and leaves it on the matching end element.
     * Names are not read here; only type, length, flag, key and parent attributes are read.
     */
    public void readXml(XMLStreamReader xsr) throws XMLStreamException, SqlException {

        super.visible =           readBooleanAttribute(xsr, null, "visible",  true);
        super.internal =          readBooleanAttribute(xsr, null, "internal", false);
        sqlType =                 StringInterner.intern(xsr.getAttributeValue(null,   "mappedSqlType"));
        // Same defaulting as setSqlType: a missing type leaves sqlType null and the code set to
        // VARCHAR.
        sqlTypeCode = null == sqlType ? Types.VARCHAR : SqlTypes.codeOf(sqlType);
        String                    lengthValue = xsr.getAttributeValue(null, "mappedLength");

        // A missing attribute makes Integer.parseInt(null) throw NumberFormatException, as does a
        // non-numeric one, so mappedLength keeps its previous value.
        try { mappedLength = Integer.parseInt(lengthValue); }
        catch (NumberFormatException e) { }

        mappedNativeTypeName =    StringInterner.intern(xsr.getAttributeValue(null, "mappedNativeTypeName"));

        parentFieldName = StringInterner.intern(xsr.getAttributeValue(null, PARENT_FIELD_ATTR));

        rowid =                   readBooleanAttribute(xsr, null, "rowid", false);
        primaryKey =              readBooleanAttribute(xsr, null, "primaryKeyCol", false);

        fkTable =                 StringInterner.intern(xsr.getAttributeValue(null, "fkTable"));
        fkColumn =                StringInterner.intern(xsr.getAttributeValue(null, "fkColumn"));

        normalizedArray =         readBooleanAttribute(xsr, null, IS_NORMALIZED_ARRAY_ATTR, false);
        arrayMember     =         readBooleanAttribute(xsr, null, IS_ARRAY_MEMBER_ATTR, false);

        // Called while the reader is still on the start element, so subclasses can read their own
        // attributes.
        readExtra(xsr);

        // Walks forward to this element's END_ELEMENT and ignores text and comments. Any nested
        // element is skipped with a depth counter. For example, for a nested x that contains y,
        // the start of x sets the depth to 1, y's start and end take it to 2 and back to 1, and
        // x's end brings it to 0, which stops the skip.
        for (int event = xsr.next(); event  != xsr.END_ELEMENT; event = xsr.next()) {
            if (event == xsr.START_ELEMENT) {
                // skip the nested element and everything inside it
                int unknownElementLevel = 1;
                for (boolean skipping=true; skipping;)
                     switch (xsr.next()) {
                       case XMLStreamConstants.START_ELEMENT: unknownElementLevel++; break;
                       case XMLStreamConstants.END_ELEMENT:   skipping= (0 != --unknownElementLevel); break;
                }
            }
        }
    }

    public abstract ArrayList<Table> collectGroups(DataAdapter proto, Schema schema, Table group, List<Column> matchPaths, int cMap, HashSet<String> sidSet) throws SqlException;
    public void collectColumns(DataAdapter proto,  Schema schema, Table group, int cMap, ArrayList<Table> everyGroup, HashSet<String> seenSet) {}

    public void init(DataAdapter proto) {}

    /**
     * Appends without calling validateChild or onChildAdded and without checking for duplicates.
     */
    public void addChild(Column child) {
        if (null == children) 
            children = new ArrayList<Column>(); 
        children.add(child); }

    public Column findChild(String targetName) {
        return findChildBy(targetName, true);  // per native name
    }

    /**
     * Searches depth first, matching native names when byNn is true and lookup keys otherwise. It
     * descends into a child only when the target starts with that child's name. For example,
     * "addr.city" is searched under the child "addr", and so is "address", since it shares the
     * prefix.
     */
    public Column findChildBy(String targetName, boolean byNn) {
        if (children == null)
            return null;
        for (Column child : children) {
            if (byNn) {
                if (child.getNativeName().equals(targetName))
                    return child;
                else if (child.hasChildren()) {
                    if (child.startsWithNativeName(targetName)) {
                        Column sub= child.findChildBy(targetName, byNn);
                        if (null != sub)
                            return sub;
                    }
                }
            } else {
                if (child.getLookupKey().equals(targetName))
                    return child;
                else if (child.hasChildren()) {
                    if (child.startsWithMappedName(targetName)) {
                        Column sub = child.findChildBy(targetName, byNn);
                        if (null != sub)
                            return sub;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefix test used by findChildBy to decide whether a subtree can contain the target.
     */
    final boolean startsWithNativeName(String targetName) {
        return targetName.startsWith(getNativeName());
    }

    final boolean startsWithMappedName(String targetName) {
        return targetName.startsWith(getLookupKey());
    }


}
