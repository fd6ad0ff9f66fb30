/*
 * Base class for metadata elements read from XML. It holds a name and provides StAX helpers for
 * reading attributes, checking start elements and reading text content, plus string constants for
 * element, attribute and namespace names and file extensions. Subclasses read their own elements
 * with these helpers and compare event codes as plain numbers: 1 for START_ELEMENT, 2 for
 * END_ELEMENT and 4 for CHARACTERS.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class MetadataElement
{
    static String revision = "$Revision: #7 $";
    
    /**
     * Set directly by subclasses and by setName; copyNameFrom copies it between elements.
     */
    protected String name;
    public static final String CONFIG_EXTENSION = ".config";
    public static final String MAP_EXTENSION = ".map";
    public static final String NATIVE_EXTENSION = ".native";
    public static final String DATABASE = "Database";
    public static final String SCHEMA = "Schema";
    public static final String USE_SCHEMA = "UseSchema";
    public static final String CONFIG_OPTIONS = "ConfigOptions";
    public static final String SESSION_OPTIONS = "SessionOptions";
    public static final String USER = "User";
    public static final String PROPERTY = "Property";
    public static final String PASSWORD = "Password";
    public static final String DEFAULT_SCHEMA = "defaultSchema";
    public static final String TYPE = "type";
    public static final String MODE = "mode";
    public static final String MAPPING = "Mapping";
    public static final String MAP = "Map";
    public static final String TABLE = "Table";
    public static final String COLUMN = "Column";
    public static final String RELATIONSHIP = "Relationship";
    public static final String EXPORTED_KEYS = "ExportedKeys";
    public static final String IMPORTED_KEYS = "ImportedKeys";
    public static final String EXPORTED_KEY = "ExportedKey";
    public static final String IMPORTED_KEY = "ImportedKey";
    public static final String SCHEMA_ATTR = "schema";
    public static final String NATIVE = "Native";
    public static final String PACKAGE = "Package";
    public static final String PACKAGES = "Packages";
    public static final String OBJECT = "Object";
    public static final String FIELD = "Field";
    public static final String FIELDS = "Fields";
    public static final String PARENTS = "Parents";
    public static final String PARENT = "Parent";
    public static final String CHILDREN = "Children";
    public static final String CHILD = "Child";
    public static final String OPTIONS = "Options";
    public static final String OPTION = "Option";
    public static final String OPTION_SET = "OptionSet";
    public static final String KEY_PART = "KeyPart";
    public static final String CAN_QUERY = "canQuery";
    public static final String CAN_INSERT = "canInsert";
    public static final String CAN_UPDATE = "canUpdate";
    public static final String CAN_DELETE = "canDelete";
    public static final String CAN_QUERY_DELETED = "canQueryDeleted";
    public static final String NAME = "name";
    public static final String NATIVE_TYPE = "nativeType";
    public static final String NULLABLE = "nullable";
    public static final String FILTERABLE = "filterable";
    public static final String UNIQUE = "unique";
    public static final String UPDATEABLE = "updateable";
    public static final String CREATEABLE = "createable";
    public static final String GENERATED = "generated";
    public static final String LENGTH = "length";
    public static final String CASE_SENSITIVE = "caseSensitive";
    public static final String PRECISION = "precision";
    public static final String SCALE = "scale";
    public static final String REF_ID = "refid";
    public static final String ROW_ID = "rowid";
    public static final String PRIMARY_KEY_ORDINAL = "primaryKeyOrdinal";
    public static final String EXTERNAL_ID = "externalId";
    public static final String PARENT_OBJECT = "parentObject";
    public static final String PARENT_PACKAGE = "parentPackage";
    public static final String PARENT_FIELD = "parentField";
    public static final String CHILD_OBJECT = "childObject";
    public static final String CHILD_PACKAGE = "childPackage";
    public static final String CHILD_FIELD = "childField";
    public static final String CASCADE_DELETE = "cascadeDelete";
    public static final String PARENT_ROLE = "parent";
    public static final String CHILD_ROLE = "child";
    public static final String CHILD_KEY_PART = "childKeyPart";
    public static final String PARENT_KEY_PART = "parentKeyPart";
    public static final String KEY_PARTS = "keyParts";
    public static final String OPTION_SET_REF = "optionSet";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String LABEL = "label";
    public static final String IS_DEFAULT = "isDefault";
    public static final String OBJECT_NAME = "objectName";
    public static final String FIELD_NAME = "fieldName";
    public static final String SQL_TYPE = "sqlType";
    public static final String PRIMARY_KEY_ATTR = "primaryKey";
    public static final String FOREIGN_KEY = "foreignKey";
    public static final String FK_SCHEMA = "fkSchema";
    public static final String PK_SCHEMA = "pkSchema";
    public static final String FK_TABLE = "fkTable";
    public static final String PK_TABLE = "pkTable";
    public static final String FK_COLUMN = "fkColumn";
    public static final String PK_COLUMN = "pkColumn";
    public static final String CAN_NAVIGATE = "canNavigate";
    public static final String PARENT_TO_CHILD = "parentToChild";
    public static final String CHILD_TO_PARENT = "childToParent";
    public static final String VERSION = "version";
    public static final String NATIVE_VERSION = "nativeVersion";
    public static final String VALUE = "value";
    public static final String NATIVE_NAMESPACE = "http://datadirect.com/cloud/native";
    public static final String MAP_NAMESPACE = "http://datadirect.com/cloud/map";
    public static final String CONFIG_NAMESPACE = "http://datadirect.com/cloud/config";
    public static final String SCRIPT_NAMESPACE = "http://datadirect.com/cloud/script";
    public static final String SCHEMA_VIEW = "SchemaView";
    /**
     * Same value as XMLStreamConstants.END_ELEMENT, the event that ends the loops in readText and
     * in the subclass readers.
     */
    public static final int END_EVENT = 2;
    public static final String MAPPED_SCHEMA = "MappedSchema";
    public static final String REFRESH_MAP_NEW = "REFRESH_MAP_NEW";
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    /**
     * Copies the reference only, so both elements then hold the same String.
     */
    protected void copyNameFrom(final MetadataElement elt) {
        this.name = elt.name;
    }
    
    /**
     * A missing attribute gives defaultValue. Any present text other than "true", ignoring case,
     * reads as false, so "yes" and "1" both give false.
     */
    protected static boolean readBooleanAttribute(final XMLStreamReader reader, final String ns, final String name, final boolean defaultValue) throws XMLStreamException {
        final String str = reader.getAttributeValue(ns, name);
        return (str == null) ? defaultValue : Boolean.parseBoolean(str);
    }
    
    /**
     * A missing attribute gives dflt. Present text must be a decimal int; otherwise
     * Integer.parseInt throws NumberFormatException, which is unchecked and not wrapped in
     * XMLStreamException.
     */
    public static int readIntAttribute(final XMLStreamReader reader, final String ns, final String name, final int dflt) throws XMLStreamException {
        final String str = reader.getAttributeValue(ns, name);
        return (str == null) ? dflt : Integer.parseInt(str);
    }
    
    /**
     * Requires the reader to sit on a START_ELEMENT with the given local name. The null namespace
     * argument lets any namespace match. Otherwise require throws XMLStreamException.
     */
    protected static void requireElement(final XMLStreamReader reader, final String element) throws XMLStreamException {
        reader.require(1, null, element);
    }
    
    /**
     * Call with the reader on a start element. It reads events up to the next END_ELEMENT and
     * joins the CHARACTERS events in between; other events, such as comments, are skipped. It
     * returns null when there is no text and the chunk itself when there is exactly one, so a
     * StringBuilder is built only for two or more chunks. Because the first END_ELEMENT ends the
     * loop, the element is expected to hold text only.
     */
    protected static String readText(final XMLStreamReader reader) throws XMLStreamException {
        int evt = reader.next();
        String str = null;
        StringBuilder sb = null;
        while (evt != 2) {
            if (evt == 4) {
                if (str != null) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append(str);
                }
                // Holds the latest chunk; the previous one, if any, was moved into sb just above.
                str = reader.getText();
            }
            evt = reader.next();
        }
        // Appends the last chunk, which the loop holds back in str. For chunks "ab", "cd" and
        // "ef", the loop leaves sb as "abcd" and str as "ef", and the result is "abcdef".
        if (sb != null) {
            sb.append(str);
            str = sb.toString();
        }
        return str;
    }
}
