/*
 * Represents the parent end of a relationship: the parent object, its package, and the parent
 * fields that match this end's key parts by index. readXml and writeXml map it to a Parent XML
 * element with KeyPart children. resolve then turns the stored names into the package, object and
 * field references that the getters return. A null package name means the owner's own package, and
 * the setter stores null in that case so the attribute is left out on write.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.sql.DriverException;

public class ParentRelation extends RelationEnd
{
	static String	revision	= "$Revision: #1 $";

	protected String			parentObjectName;
	protected String			parentPackageName;
	private MetaObject			parentObject;
	private MetaPackage	parentPackage;
	/**
	 * Parent field names, paired by index with keyParts, with the size fixed at construction.
	 */
	protected final String[]	parentKeyParts;
	/**
	 * Filled only by resolve, so entries are null until then.
	 */
	private final MetaField[]	parentKeyColumns;

	public ParentRelation(MetaObject owner, int keyParts)
	{
		super(owner, keyParts);
		this.parentKeyParts = new String[keyParts];
		this.parentKeyColumns = new MetaField[keyParts];
	}

	@Override
	protected void readXml(XMLStreamReader in) throws XMLStreamException
	{
		super.readXml(in);

		parentObjectName = in.getAttributeValue(null, "parentObject");
		parentPackageName = in.getAttributeValue(null, "parentPackage");

		// Key parts fill in document order, and the element must carry no more KeyPart children
		// than the count given to the constructor.
		int i = 0;
		for (int type = in.next(); type != XMLStreamReader.END_ELEMENT; type = in
				.next())
		{
			if (type == XMLStreamReader.START_ELEMENT)
			{
				in.require(XMLStreamReader.START_ELEMENT, null, "KeyPart");

				readKeyPart(in, i);

				i++;
			}
		}
	}

	protected void readKeyPart(XMLStreamReader in, int i)
			throws XMLStreamException
	{
		String keyPartName = in.getAttributeValue(null, "name");
		// The local field is looked up on the owner straight away, by name.
		this.keyParts[i] = owner.getFieldByName(keyPartName);

		this.parentKeyParts[i] = in.getAttributeValue(null, "parentKeyPart");

		// Advances to the KeyPart's end tag, so the caller's loop continues with the next sibling.
		int t = in.getEventType();
		while (t != XMLStreamReader.END_ELEMENT)
		{
			t = in.next();
		}
	}

	@Override
	final void writeXml(XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("Parent");
		// Must follow writeStartElement, because the superclass writes attributes onto the open
		// element.
		super.writeXml(out);
		out.writeAttribute("parentObject", parentObjectName);
		if (parentPackageName != null)
		{
			out.writeAttribute("parentPackage", parentPackageName);
		}

		for (int i = 0; i < keyParts.length; i++)
		{
			// Each key part is written entirely as attributes, so an empty element is enough.
			out.writeEmptyElement("KeyPart");
			out.writeAttribute("name", keyParts[i].name);
			out.writeAttribute("parentKeyPart", parentKeyParts[i]);
		}

		out.writeEndElement();
	}

	public MetaObject getParentObject()
	{
		return parentObject;
	}

	public MetaPackage getParentPackage()
	{
		return parentPackage;
	}

	public MetaField getFirstParentKeyColumn()
	{
		// Null until resolve has run.
		return parentKeyColumns[0];
	}

	public MetaField getParentKeyColumn(int index)
	{
		return parentKeyColumns[index];
	}

	/**
	 * The prefix of the column names read through this relation: the relation's name.
	 */
	public String getQualifier()
	{
		return name;
	}

	public String getParentObjectName()
	{
		return parentObjectName;
	}

	public String getParentPackageName()
	{
		// Falls back to the owner's package name when no package was stored.
		if (parentPackageName == null)
		{
			return ((MetaObject) owner).schema.name;
		}
		else
		{
			return parentPackageName;
		}
	}

	public void setParentObjectName(String parentObjectName)
	{
		this.parentObjectName = parentObjectName;
	}

	public void setParentPackageName(String parentPackageName)
	{
		// Naming the owner's own package stores null, e.g. an owner in package Sales and the
		// argument Sales give null, so writeXml omits the attribute.
		if (parentPackageName != null
				&& !parentPackageName
						.equals(((MetaObject) owner).schema.name))
		{
			this.parentPackageName = parentPackageName;
		}
		else
		{
			this.parentPackageName = null;
		}
	}

	public void setParentKeyPart(int i, String parentKeyPart)
	{
		parentKeyParts[i] = parentKeyPart;
	}

	/**
	 * Resolves the package, then the object, then each parent key field, and throws the
	 * ErrorFactory DriverException for the first name not found; the parent package must already
	 * hold its objects.
	 */
	final void resolve() throws DriverException
	{
		// Resolve the first level (packages)

		if (parentPackageName == null)
		{
			parentPackage = ((MetaObject) owner).schema;
		}
		else
		{
			parentPackage = ((MetaObject) owner).schema.getMetadata().getPackage(parentPackageName);

			if (parentPackage == null)
			{
				throw ErrorFactory.relationPackageNotFound(owner.getName(), name, parentPackageName);
			}
		}

		// Resolve the second level (objects)

		parentObject = parentPackage.getObjectByName(parentObjectName);
		if (parentObject == null)
		{
			throw ErrorFactory.relationObjectNotFound(owner.getName(), name, parentObjectName);
		}

		// Resolve the third level (attributes)

		for (int i = 0; i < parentKeyParts.length; i++)
		{
			// parentKeyColumns[i] pairs with keyParts[i] on the owner's side.
			parentKeyColumns[i] = parentObject.getFieldByName(parentKeyParts[i]);
			if (parentKeyColumns[i] == null)
			{
				throw ErrorFactory.relationKeyPartNotFound(owner.getName(), name, parentKeyParts[i]);
			}
		}
	}

}
