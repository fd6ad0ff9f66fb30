/*
 * Holds the child end of a relation: owner key fields paired by position with named fields of a
 * child object, which may live in another package, plus a cascade-delete flag. readXml and
 * writeXml move the names to and from a Child element, leaving the package and cascade flag out
 * when they hold their defaults. resolveReferences must run once every package is loaded. It turns
 * the stored names into the package, object and field references the getters return, and those
 * stay null until then.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.sql.SqlException;

public class ChildRelation extends RelationEnd {
    static String REVISION = "$Revision: #2 $";

    protected String childObject;
    protected String childPackage;

    private MetaObject childObjectRef;
    private MetaPackage childPackageRef;

    /**
     * Entry i names the child field matched with the owner's key part i.
     */
    protected final String[] childKeyParts;
    private final MetaField[] keyObjects;

    protected boolean cascadeDelete;

    public ChildRelation(final MetaObject owner, final int keyCount) {
        super(owner, keyCount);
        childKeyParts = new String[keyCount];
        keyObjects = new MetaField[keyCount];
    }

    @Override
    protected void readXml(final XMLStreamReader reader) throws XMLStreamException {
        super.readXml(reader);
        childObject = reader.getAttributeValue(null, "childObject");
        childPackage = reader.getAttributeValue(null, "childPackage");
        // A missing attribute reads as false, which matches writeXml writing it only when true.
        cascadeDelete = readBooleanAttribute(reader, null, "cascadeDelete", false);

        int event = reader.next();
        int index = 0;

        // Each child element must be a KeyPart, stored in document order into slots 0, 1 and so
        // on, so more than keyCount of them overruns the arrays. The loop ends on the Child end
        // tag because readKeyPart leaves the reader on each KeyPart's end tag.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                reader.require(XMLStreamReader.START_ELEMENT, null, "KeyPart");
                readKeyPart(reader, index++);
            }
            event = reader.next();
        }
    }

    protected void readKeyPart(final XMLStreamReader reader, final int index) throws XMLStreamException {
        final String column = reader.getAttributeValue(null, "name");
        keyParts[index] = owner.getFieldByName(column);
        childKeyParts[index] = reader.getAttributeValue(null, "childKeyPart");
        int event = reader.getEventType();
        while (event != XMLStreamReader.END_ELEMENT)
            event = reader.next();
    }

    @Override
    final void writeXml(final XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Child");
        // Every attribute is written before the first writeEmptyElement, since a StAX writer
        // accepts attributes only while a start tag is still open.
        super.writeXml(writer);
        writer.writeAttribute("childObject", childObject);
        // Null means the owner's own schema, so it is omitted here and readXml reads it back as
        // null.
        if (childPackage != null) {
            writer.writeAttribute("childPackage", childPackage);
        }
        if (cascadeDelete) {
            writer.writeAttribute("cascadeDelete", "true");
        }

        for (int i = 0; i < keyParts.length; i++) {
            writer.writeEmptyElement("KeyPart");
            writer.writeAttribute("name", keyParts[i].name);
            writer.writeAttribute("childKeyPart", childKeyParts[i]);
        }
        writer.writeEndElement();
    }

    public MetaObject getChildObjectRef() {
        return childObjectRef;
    }

    public MetaPackage getChildPackageRef() {
        return childPackageRef;
    }

    public MetaField getFirstKeyObject() {
        return keyObjects[0];
    }

    public MetaField getKeyObject(final int part) {
        return keyObjects[part];
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(final boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public void setChildObject(final String objectName) {
        this.childObject = objectName;
    }

    public void setChildPackage(String packageName) {
        if (packageName != null) {
            // A name equal to the owner's schema is stored as null, so the same-schema case has
            // one form. With owner schema SALES, setChildPackage("SALES") keeps null and
            // getChildPackageName still returns SALES.
            if (packageName.equals(((MetaObject)owner).schema.name)) {
                packageName = null;
            }
        }
        this.childPackage = packageName;
    }

    public String getChildPackageName() {
        return (childPackage == null) ? ((MetaObject)owner).schema.name : childPackage;
    }

    public String getChildObject() {
        return childObject;
    }

    public void setChildKeyPart(final int index, final String keyPart) {
        childKeyParts[index] = keyPart;
    }

    final void resolveReferences() throws SqlException {
        if (childPackage == null) {
            childPackageRef = ((MetaObject)owner).schema;
        } else {
            childPackageRef = ((MetaObject)owner).schema.getMetadata().getPackage(childPackage);
            if (childPackageRef == null) {
                throw ErrorFactory.relationPackageNotFound(owner.getName(), this.name, childPackage);
            }
        }
        childObjectRef = childPackageRef.getObjectByName(childObject);
        if (childObjectRef == null) {
            throw ErrorFactory.relationObjectNotFound(owner.getName(), name, childObject);
        }

        for (int i = 0; i < childKeyParts.length; i++) {
            keyObjects[i] = childObjectRef.getFieldByName(childKeyParts[i]);
            // A missing child field is fatal only for a navigable relation. Otherwise
            // keyObjects[i] stays null and getKeyObject(i) returns null.
            if (keyObjects[i] == null && navigable) {
                throw ErrorFactory.relationKeyPartNotFound(owner.getName(), this.name, childKeyParts[i]);
            }
        }
    }
}
