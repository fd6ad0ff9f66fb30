/*
 * Shared base for the ends of a relationship: the owning object, the local key fields and a
 * navigability flag. Subclasses call readXml and writeXml inside their own element handling and
 * may add attributes through writeExtra.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class RelationEnd extends MetadataElement
{
	static String			revision	= "$Revision: #1 $";

	protected final MetaObject	owner;
	protected final MetaField[]	keyParts;
	protected boolean			navigable	= true;

	protected RelationEnd(MetaObject owner, int keyParts)
	{
		this.owner = owner;
		// The key part count is fixed here, and readXml does not read the keyParts attribute, so
		// the caller must supply it.
		this.keyParts = new MetaField[keyParts];
	}

	protected void readXml(XMLStreamReader in) throws XMLStreamException
	{
		name = in.getAttributeValue(null, "name");
		// canNavigate defaults to true when absent, which matches writeXml writing it only for
		// false.
		navigable = readBooleanAttribute(in, null, "canNavigate", true);
	}

	void writeXml(XMLStreamWriter out) throws XMLStreamException
	{
		// Writes attributes only, so the caller must open the element before this call and close
		// it afterwards.
		out.writeAttribute("name", name);

		if (!navigable)
		{
			out.writeAttribute("canNavigate", "false");
		}

		if (keyParts.length > 1)
		{
			// The key part count is only written when there is more
			// than one key part.

			out.writeAttribute("keyParts", Integer.toString(keyParts.length));
		}
		writeExtra(out);
	}

	protected void writeExtra(XMLStreamWriter out) throws XMLStreamException
	{
	}

	public MetaObject getOwner()
	{
		return owner;
	}

	public MetaField getFirstKeyPart()
	{
		// Throws if the count given at construction was zero.
		return keyParts[0];
	}

	public MetaField getKeyPart(int index)
	{
		return keyParts[index];
	}

	public int getKeyPartCount()
	{
		return keyParts.length;
	}

	public void setKeyPart(int i, MetaField keyPart)
	{
		keyParts[i] = keyPart;
	}

	public boolean isNavigable()
	{
		return navigable;
	}

	public void setNavigable(boolean navigable)
	{
		this.navigable = navigable;
	}

}
