/*
 * Base for schema tree items, holding a native name and a lookup key derived from it, uppercased
 * when upperCaseKey is set. useNativeName chooses which of the two names getName, toString and
 * compareTo use. The node also carries display and selection flags and a kind code, and copyFields
 * transfers these between nodes.
 */
package dratalix.mongodbcloud.adapter.schematool;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.MetadataElement;
import dratalix.mongodbcloud.adapter.metadata.NameMapper;

/** Database source item carrying its native and mapped names
  * as well as modeling information.
  */

public abstract class SchemaNode extends MetadataElement implements Comparable<SchemaNode> {

    static String   revision="$Revision: #9 $";

    protected String  nativeName;     // database name as given
    protected String  lookupKey;      // may be uppercased

    /**
     * Set only by the constructor, and only when the native name is non-null.
     */
    protected boolean useNativeName;  // name, toString and ordering use nativeName when set

    public boolean               enabled;
    public boolean               sortable;
    public boolean               selectable;     // can be selected
    public boolean               modified=false;

    public boolean               visible;
    public boolean               internal;
    protected int                  kind;

    public static final int        KIND_STANDARD =0;
    public static final int        KIND_SIMPLE   =1;
    public static final int        KIND_COMPLEX  =2;

    /*
     * Attributes referenced during serialization.
     */
    public static final String     MAPPED_NAME_ATTR    = "mappedName";
    public static final String     NATIVE_NAME_ATTR    = "nativeName";
    public static final String     SIMPLE_NAME_ATTR    = "simpleName";
    public static final String     VISIBLE_ATTR        = "visible";
    public static final String     INTERNAL_ATTR       = "internal";
    public static final String     NATIVE_TAG          = "NATIVE";
    public static final String     USER_DEFINED_TAG    = "USER_DEFINED";
    public static final String     MAPPED_SQL_TYPE_ATTR     = "mappedSqlType";
    public static final String     MAPPED_LENGTH_ATTR       = "mappedLength";
    public static final String     MAPPED_NATIVE_TYPE_NAME_ATTR  = "mappedNativeTypeName";
    public static final String     NORMAL_BASE_ATTR         = "normalBase";

    /*
     * Reused attribute values.
     */
    public static final String     TRUE_VALUE          = "true";
    public static final String     FALSE_VALUE         = "false";

    protected boolean upperCaseKey;

    /**
     * When nativeName is null, lookupKey stays null and useNativeName stays false, so getName
     * returns null. The four flags become true in every case.
     */
    public SchemaNode(String nativeName, boolean upperCaseKey) {
        this.nativeName    = nativeName;
        this.upperCaseKey    = upperCaseKey;
        if (null != this.nativeName) {
             StringInterner.intern(this.nativeName);
             // For example, "orders" with upperCaseKey gives the key "ORDERS".
             if (upperCaseKey)      this.lookupKey =
                                           StringInterner.intern(nativeName.toUpperCase());
             else                   this.lookupKey = StringInterner.intern(nativeName);
             this.useNativeName=true; }
             this.visible=true;
             this.selectable=true;
             this.sortable=true;
             this.enabled=true; }

    public void   setUseNativeName(boolean f) {   useNativeName=f; }

    public String getNativeName()             {   return  nativeName; }
    /**
     * With resetMappedName false, the lookup key is left as it was. With true, the key is rebuilt
     * through setLookupKey, so the length limit and uppercasing apply.
     */
    public void   setNativeName(String source, boolean resetMappedName) {
        nativeName=source;
        if (resetMappedName) if (upperCaseKey) setLookupKey(nativeName.toUpperCase());
                       else setLookupKey(nativeName); }

    public String getLookupKey()              {   return lookupKey;  }
    public void   setLookupKey(String mappedName)     {
        // Keys longer than 128 characters are shortened by NameMapper.abbreviate before interning;
        // a 128-character key is kept as is.
        if (null != mappedName && mappedName.length() > 128)
            mappedName = NameMapper.abbreviate(mappedName);
        lookupKey = StringInterner.intern(mappedName); }
    /**
     * The adapter argument is ignored here, so the key goes straight through setLookupKey.
     */
    public void   assignKey(String k, DataAdapter proto) { setLookupKey(k); }

    @Override
    public String getName()                           {   return useNativeName
                                                                 ? nativeName
                                                                 : lookupKey; }
    public void   setVisible(boolean f)               {   visible=f;            }
    public boolean   isVisible()                         {   return          visible; }
    public void      setKind(int kind)                   { this.kind = kind; }
    public boolean   isSimple()                          { return (kind == KIND_SIMPLE); }
    public boolean   isComplex()                         { return (kind == KIND_COMPLEX); }
    public void      setInternal(boolean f)              {   internal=f;           }
    public boolean   isInternal()                        {   return          internal; }

    /**
     * Copies the lookup key, flags and kind, but not nativeName, useNativeName or upperCaseKey.
     */
    protected void copyFields(SchemaNode t) {
        lookupKey=t.lookupKey;
        enabled=t.enabled;
        sortable=t.sortable;
        selectable=t.selectable;
        visible=t.visible;
        internal=t.internal;
        modified=t.modified;
        kind = t.kind; }

    @Override
    public String toString() { return  useNativeName ? nativeName : lookupKey; }

    /**
     * Uses this node's mode to pick the name and reads that same name from o, whatever o's own
     * mode is. For example, native names "b" against "a" give a positive result.
     */
    @Override
    public int compareTo(SchemaNode o) {
        if (useNativeName) {
            return nativeName.compareTo(o.getNativeName()); }
        else return lookupKey.compareTo(o.getLookupKey()); }

}
