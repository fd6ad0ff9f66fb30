/*
 * Models one object of a schema: its access flags, an ordered array of fields with a name index,
 * and lists of parent and child relations. readAttributes parses an Object element, reading its
 * Fields, Children and Parents sections in any order. writeXml emits the same structure, writing
 * only flags that differ from the metadata's prototype object. setFields, addFields and moveField
 * maintain the field array and name map, and validate, run after loading, checks every field's SQL
 * type before resolving parent relations and then child references.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.schematool.StringInterner;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Base class for object metadata: access flags, fields and parent/child relations.
 */

public abstract class MetaObject extends MetadataElement
{
	static String revision = "$Revision: #7 $";

    //-----------------------------------------------------------------------
    // Member variables
    //-----------------------------------------------------------------------

    protected boolean canQuery = true;
    protected boolean canInsert = true;
    protected boolean canUpdate = true;
    protected boolean canDelete = true;
    protected boolean canQueryDeleted;

    protected String label;

	/**
	 * Fields reach this as owner.schema to find the metadata that holds per-type defaults, and
	 * readAttributes uses it to find the prototype object.
	 */
	protected MetaPackage schema;
    /**
     * Null until setFields or addFields runs; getFieldCount, writeXml and validate need it set.
     */
    private MetaField[] fields;
    /**
     * Name index over the fields array; moveField reorders the array without touching this map.
     */
    private final HashMap<String, MetaField> fieldsByName;

    /**
     * Relations kept in insertion order; the find methods return the first match in this order.
     */
    protected final ArrayList<ChildRelation> children;
    protected final ArrayList<ParentRelation> parents;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------

    public MetaObject(MetaPackage schema)
    {
        this.schema = schema;
        this.parents = new ArrayList<ParentRelation>();
        this.children = new ArrayList<ChildRelation>();
        this.fieldsByName = new HashMap<String, MetaField>();
    }

    public NativeMetadata getContext()
    {
        return this.schema.getMetadata();
    }

    public MetaPackage getSchema()
    {
        return this.schema;
    }

    /**
     * Subclasses build the concrete field; readFields passes the field's position in the Fields
     * list as type.
     */
    protected abstract MetaField createField(String nativeType, int type);

    protected ParentRelation createParent(int keyParts)
    {
        return new ParentRelation(this, keyParts);
    }

    protected ChildRelation createChild(int keyParts)
    {
        return new ChildRelation(this, keyParts);
    }

    @Override
    protected void copyNameFrom(MetadataElement source)
    {
        super.copyNameFrom(source);
        // Copies only the access flags and label; fields and relations stay as they are. source
        // must be a MetaObject or the cast throws.
        MetaObject sourceObject = (MetaObject)source;
        this.canQuery = sourceObject.canQuery;
        this.canInsert = sourceObject.canInsert;
        this.canUpdate = sourceObject.canUpdate;
        this.canDelete = sourceObject.canDelete;
        this.canQueryDeleted = sourceObject.canQueryDeleted;
        this.label = sourceObject.label;
    }

    //-----------------------------------------------------------------------
    // XML I/O
    //-----------------------------------------------------------------------

	protected void readAttributes(XMLStreamReader reader)
	throws XMLStreamException
	{
		this.name = reader.getAttributeValue(null, "name");
        // The metadata's objectFactory serves as the prototype whose flags fill in absent
        // attributes, matching the comparison writeXml makes.
        MetaObject defaults = this.schema.metadata.objectFactory;
		this.canQuery = readBooleanAttribute(reader, null, "canQuery", defaults.canQuery);
		this.canInsert = readBooleanAttribute(reader, null, "canInsert", defaults.canInsert);
		this.canUpdate = readBooleanAttribute(reader, null, "canUpdate", defaults.canUpdate);
		this.canDelete = readBooleanAttribute(reader, null, "canDelete", defaults.canDelete);
		this.canQueryDeleted = readBooleanAttribute(reader, null, "canQueryDeleted", defaults.canQueryDeleted);
		// Labels are interned through StringInterner, presumably to share repeated strings; this
		// relies on intern accepting null when the label attribute is absent.
		this.label = StringInterner.intern(reader.getAttributeValue(null, "label"));

        // Stops at the first END_ELEMENT it meets; this is the Object's own end tag because each
        // section reader leaves the reader on its section's END_ELEMENT before this loop advances.
        for (int e = reader.next();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next())
        {
            if (e == XMLStreamConstants.START_ELEMENT)
            {
                String elementName = reader.getLocalName();
                if (elementName.compareTo("Fields") == 0)
                    this.readFields(reader);
                else if (elementName.compareTo("Children") == 0)
                    this.readChildren(reader);
                else
                {
                    // Any element that is neither Fields nor Children is handled as Parents once
                    // it passes requireElement.
                    this.requireElement(reader, "Parents");
                    this.readParents(reader);
                }
            }
        }
	}

	protected void readFields(XMLStreamReader reader)
	throws XMLStreamException
	{
        // Collected in a list first so each field's ordinal is the list size at creation and
        // setFields builds the array once.
        ArrayList<MetaField> fields = new ArrayList<MetaField>();
		for (int e = reader.next();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next())
		{
			if (e == XMLStreamConstants.START_ELEMENT)
			{
                this.requireElement(reader, "Field");
				MetaField field =
                        this.createField(StringInterner.intern(reader.getAttributeValue(null, "nativeType")),
                            fields.size());
				// The field's readAttributes leaves the reader on the Field's END_ELEMENT, so this
				// loop's next END_ELEMENT is the one closing Fields.
				field.readAttributes(reader);
				fields.add(field);
			}
		}
        // Replaces the array rather than appending to it; addFields is the merging path.
        this.setFields(fields);
	}

	protected void readChildren(XMLStreamReader reader)
	throws XMLStreamException
	{
		for (int e = reader.next();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next())
		{
			if (e == XMLStreamConstants.START_ELEMENT)
			{
                this.requireElement(reader, "Child");
				// keyParts defaults to 1 when absent; the relation's readXml reads the rest and
				// must leave the reader on the Child end tag for this loop to go on to the next
				// sibling.
				ChildRelation rel =
                        this.createChild(readIntAttribute(reader, null, "keyParts", 1));
				rel.readXml(reader);
                this.children.add(rel);
			}
		}
	}

	protected void readParents(XMLStreamReader reader)
	throws XMLStreamException
	{
		for (int e = reader.next();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next())
		{
			if (e == XMLStreamConstants.START_ELEMENT)
			{
                this.requireElement(reader, "Parent");
				// Same pattern as readChildren, with Parent elements and createParent.
				ParentRelation rel =
                        this.createParent(readIntAttribute(reader, null, "keyParts", 1));
				rel.readXml(reader);
                this.parents.add(rel);
			}
		}
	}

	final void writeXml(XMLStreamWriter writer)
	throws XMLStreamException
	{
		writer.writeStartElement("Object");
        writer.writeAttribute("name", this.name);
        // Flags are written only when they differ from the prototype used in readAttributes, so
        // absent attributes restore the same values on reading.
        MetaObject defaults = this.schema.metadata.objectFactory;
		if (this.canQuery != defaults.canQuery)
			writer.writeAttribute("canQuery", Boolean.toString(this.canQuery));
		if (this.canInsert != defaults.canInsert)
			writer.writeAttribute("canInsert", Boolean.toString(this.canInsert));
		if (this.canUpdate != defaults.canUpdate)
			writer.writeAttribute("canUpdate", Boolean.toString(this.canUpdate));
		if (this.canDelete != defaults.canDelete)
			writer.writeAttribute("canDelete", Boolean.toString(this.canDelete));
		if (this.canQueryDeleted != defaults.canQueryDeleted)
			writer.writeAttribute("canQueryDeleted", Boolean.toString(this.canQueryDeleted));
		if (this.label != null) writer.writeAttribute("label", this.label);

        // Called right after the start tag, while attributes can still be added and before any
        // child element is written.
        this.writeExtra(writer);

        // Fields is always written, even when empty, while Children and Parents appear only when
        // their lists are non-empty; readAttributes accepts the sections in any order.
        writer.writeStartElement("Fields");
        for (MetaField field : this.fields)
            field.writeXml(writer);
        writer.writeEndElement();

		int count = this.children.size();
		if (count > 0)
		{
			writer.writeStartElement("Children");
			for (int i = 0; i < count; i++)
			{
				ChildRelation rel = this.children.get(i);
				rel.writeXml(writer);
			}
			writer.writeEndElement();
		}

		count = this.parents.size();
		if (count > 0)
		{
			writer.writeStartElement("Parents");
			for (int i = 0; i < count; i++)
			{
				ParentRelation rel = this.parents.get(i);
				rel.writeXml(writer);
			}
			writer.writeEndElement();
		}

		writer.writeEndElement();
	}

    protected void writeExtra(XMLStreamWriter writer)
    throws XMLStreamException { }

    //-----------------------------------------------------------------------
    // Validation and object linking
    //-----------------------------------------------------------------------

    public void setFields(ArrayList<MetaField> fields)
    {
        // The list order becomes the field order; two fields with the same name both stay in the
        // array, but the map keeps the later one.
        this.fields = new MetaField[fields.size()];
        fields.toArray(this.fields);
        for (MetaField field : this.fields)
            this.fieldsByName.put(field.getName(), field);
    }

    public void addFields(ArrayList<MetaField> fields)
    {
        // The first call behaves like setFields; later calls merge into the existing array.
        if (this.fields == null)
        {
            this.setFields(fields);
        }
        else
        {
            // Removes from the caller's list, in place, each field whose name is already indexed:
            // existing [a, b] plus [b, c] leaves the list as [c] and the array as [a, b, c].
            Iterator<MetaField> newField = fields.iterator();
            while (newField.hasNext())
            {
                MetaField field = newField.next();
                if (this.fieldsByName.containsKey(field.getName()))
                    newField.remove();
            }
            MetaField[] oldFields = this.fields;
            this.fields = new MetaField[this.fields.length + fields.size()];
            System.arraycopy(oldFields, 0, this.fields, 0, oldFields.length);
            // Converts the filtered list so only the surviving fields are appended and indexed.
            MetaField[] newFields = fields.toArray(new MetaField[0]);
            System.arraycopy(newFields, 0, this.fields, oldFields.length, newFields.length);
            for (MetaField field : newFields)
                this.fieldsByName.put(field.getName(), field);
        }
    }

    /**
     * Swaps field with whatever holds ordinal rather than shifting the others: [a, b, c] with
     * moveField(c, 0) gives [c, b, a]. A field not in the array changes nothing, and an ordinal
     * outside the array throws ArrayIndexOutOfBoundsException once the field is found at another
     * index.
     */
    public void moveField(MetaField field, int ordinal)
    {
        for (int i = 0; i < this.fields.length; i++)
        {
            if (field == this.fields[i])
            {
                if (i != ordinal)
                {
                    this.fields[i] = this.fields[ordinal];
                    this.fields[ordinal] = field;
                }
                break;
            }
        }
    }

    //-----------------------------------------------------------------------
    // Functional Methods
    //-----------------------------------------------------------------------

	public boolean canQuery()                     { return this.canQuery; }
	public boolean canInsert()                    { return this.canInsert; }
	public boolean canDelete()                 { return this.canDelete; }
	public boolean canUpdate()                    { return this.canUpdate; }
	public boolean canQueryDeleted()                 { return this.canQueryDeleted; }

	/**
	 * Returns the internal array itself, so writes through it change this object's field order.
	 */
	public MetaField[] getFields()	     { return this.fields; }
	public int getFieldCount()	         { return this.fields.length; }
	public MetaField getField(int index) { return this.fields[index]; }
    /**
     * This and findField do the same map lookup and return null for an unknown name.
     */
    public MetaField getFieldByName(String name) { return this.fieldsByName.get(name); }

    public MetaField findField(String name) { return this.fieldsByName.get(name); }

    public int getChildCount() 							{ return this.children.size(); }

	public ChildRelation getChild(int index)
	{
		return this.children.get(index);
    }

	public int getParentCount()
    {
return this.parents.size();
}

    /**
     * Linear scan by relation name where the first match wins and null means none; targeName must
     * be non-null because compareTo is called on it.
     */
    public ParentRelation findParentByName(String targeName)
    {
        ParentRelation parent = null;
        boolean loop = true;
        for (int i = 0, count = this.parents.size(); loop && (i < count); i++)
        {
            ParentRelation candidateParent = this.parents.get(i);
            if (targeName.compareTo(candidateParent.getName()) == 0)
            {
                parent = candidateParent;
                loop = false;
            }
        }
        return parent;
    }

    public ChildRelation findChildByName(String targeName)
    {
        ChildRelation child = null;
        boolean loop = true;
        for (int i = 0, count = this.children.size(); loop && (i < count); i++)
        {
            ChildRelation candidateChild = this.children.get(i);
            if (targeName.compareTo(candidateChild.getName()) == 0)
            {
                child = candidateChild;
                loop = false;
            }
        }
        return child;
    }

    public ParentRelation getParent(int index)
    {
        return this.parents.get(index);
    }

	/**
	 * Matches only on the identity of the relation's first key part, so a multi-part relation is
	 * found by its leading field.
	 */
	public ParentRelation findParentByField(MetaField field)
	{
		ParentRelation relation = null;
		boolean cont = true;
		int count = this.parents.size();
		for (int i = 0; (cont) && (i < count); i++)
		{
			ParentRelation candidateRelation = this.parents.get(i);
			if (candidateRelation.getFirstKeyPart() == field)
			{
				relation = candidateRelation;
				cont = false;
			}
		}
		return relation;
	}

	public void addChild(ChildRelation rel) { this.children.add(rel); }

	public void addParent(ParentRelation rel) { this.parents.add(rel); }

	/**
	 * ArrayList.removeAll drops every relation equal to any in the given list.
	 */
	final void removeChildren(ArrayList<ChildRelation> childrenToRemove)
	{
		this.children.removeAll(childrenToRemove);
	}

    /**
     * All three tests use reference identity (==), not equals.
     */
    public ChildRelation findChild(MetaField childField, MetaObject childObject,
			MetaField childKeyObject)
	{
		ChildRelation match = null;
		boolean cont = true;
		int count = this.children.size();
		for (int i = 0; (cont) && (i < count); i++)
		{
			ChildRelation candidate = this.children.get(i);
			if ((candidate.getFirstKeyPart() == childField) &&
				(candidate.getChildObjectRef() == childObject) &&
				(candidate.getFirstKeyObject() == childKeyObject))
			{
				match = candidate;
				cont = false;
			}
		}
		return match;
	}

	/**
	 * Finds this object's parent relation that mirrors sample, a child relation owned by another
	 * object. The candidate's parent must be sample.owner and the key counts must agree. At each
	 * position k, sample's key object must be the candidate's key part and sample's key part the
	 * candidate's parent key column; with two key parts, positions 0 and 1 must both match this
	 * way.
	 */
	public ParentRelation findMatchingParent(ChildRelation sample)
	{
		ParentRelation match = null;
		boolean cont = true;
		int keyParts = sample.getKeyPartCount();
		MetaObject sourceMetadata = sample.owner;
		int count = this.parents.size();
		for (int i = 0; (cont) && (i < count); i++)
		{
			ParentRelation candidate = this.parents.get(i);
			if ((candidate.getParentObject() == sourceMetadata) &&
				(candidate.getKeyPartCount() == keyParts))
			{
				boolean yes = true;
				for (int k = 0; k < keyParts; k++)
				{
					if (sample.getKeyObject(k) !=
						candidate.getKeyPart(k)) yes = false;
					else if (sample.getKeyPart(k) !=
						candidate.getParentKeyColumn(k)) yes = false;
				}
				if (yes)
				{
					match = candidate;
					cont = false;
				}
			}
		}
		return match;
	}

    /**
     * Checks whether there is a parent relationship that matches
	 * the passed criteria
	 *
     */

    public ParentRelation findParent(MetaField childField,
			MetaObject parentMetadata, MetaField parentKeyObject)
    {
        // Same identity tests as findChild, applied to parents and comparing the first parent key
        // column.
        ParentRelation match = null;
        boolean cont = true;
		int count = this.parents.size();
        for (int i = 0; (cont) && (i < count); i++)
        {
            ParentRelation candidate = this.parents.get(i);
            if ((candidate.getFirstKeyPart() == childField) &&
				(candidate.getParentObject() == parentMetadata) &&
                (candidate.getFirstParentKeyColumn() == parentKeyObject))
            {
                match = candidate;
                cont = false;
            }
        }
        return match;
    }

    /**
     * Works in three passes: each field's SQL type is checked, then each parent relation is
     * resolved, then each child relation resolves its references; an exception from any step ends
     * validation there.
     */
    final void validate()
    throws SqlException
    {
        for (MetaField field : this.fields)
            field.checkHsqlType();
        for (int i = 0, count = this.parents.size(); i < count; i++)
            this.parents.get(i).resolve();
        for (int i = 0, count = this.children.size(); i < count; i++)
            this.children.get(i).resolveReferences();
    }

    public String getLabel()						{ return this.label; }
    public void setLabel(String label)              { this.label = label; }

}
