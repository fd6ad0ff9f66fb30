/*
 * Holds one named package of metadata objects, reads it from and writes it to a Package XML
 * element, and checks the objects' relationships against each other. readXml builds each object
 * through the subclass's createObject, then hands the list to setObjects, which builds the array
 * and the name index. resolveRelationships must run after all objects are loaded: it validates
 * every object before checking any relationship, since the parent lookup relies on that step. The
 * default flag is kept relative to the metadata's currentPackage, which supplies the value when
 * the attribute is missing and suppresses the attribute when the values match.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.sql.lib.LogRecorder;

public abstract class MetaPackage extends MetadataElement
{
	final protected NativeMetadata metadata;
	protected MetaObject[] objects;
	protected HashMap<String, MetaObject> objectsByName;
	protected boolean defaultFlag = true;

	protected MetaPackage(NativeMetadata metadata)
	{
		this.metadata = metadata;
	}

	public NativeMetadata getMetadata()
	{
		return metadata;
	}

	public boolean isDefault()
	{
		return defaultFlag;
	}

	abstract protected MetaObject createObject();

	protected void readXml(XMLStreamReader in) throws XMLStreamException
	{
		name = in.getAttributeValue(null, "name");
		// A missing isDefault attribute takes the flag of metadata.currentPackage, so that package
		// must already be set when this runs.
		defaultFlag = readBooleanAttribute(in, null, "isDefault",
				metadata.currentPackage.defaultFlag);

		ArrayList<MetaObject> objects = new ArrayList<MetaObject>();
		// Reads child events up to the Package's own end tag, and each start tag must be an Object
		// element.
		for (int type = in.next(); type != XMLStreamReader.END_ELEMENT; type = in
				.next())
		{
			if (type == XMLStreamReader.START_ELEMENT)
			{
				requireElement(in, "Object");
				MetaObject object = createObject();
				object.readAttributes(in);
				objects.add(object);
			}
		}

		setObjects(objects);
	}

	final void writeXml(XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("Package");
		out.writeAttribute("name", name);
		// isDefault is written only when it differs from currentPackage, which mirrors the default
		// that readXml applies.
		if (defaultFlag != metadata.currentPackage.defaultFlag)
		{
			out.writeAttribute("isDefault", Boolean.toString(defaultFlag));
		}
		// Subclasses add attributes here, before any child Object element is opened.
		writeExtra(out);

		for (MetaObject object : objects)
		{
			object.writeXml(out);
		}

		out.writeEndElement();
	}

	protected void writeExtra(XMLStreamWriter out) throws XMLStreamException
	{
	}

	public int getObjectCount()
	{
		return objects.length;
	}

	public MetaObject getObject(int index)
	{
		return objects[index];
	}

	public void setObjects(ArrayList<MetaObject> newObjects)
	{
		MetaObject[] old = objects;
		// New objects go first and existing ones follow, e.g. 2 existing plus 3 new gives a 5-slot
		// array with the new objects at indexes 0 to 2.
		objects = new MetaObject[newObjects.size() + (null == old ? 0 : old.length)];
		newObjects.toArray(objects);
		if (null != old)
		{
			int n = newObjects.size();
			for (int i = 0; i < old.length; i++)
			{
				objects[n+i] = old[i];
			}
		}
		if (null == objectsByName)
		{
			objectsByName = new HashMap<String, MetaObject>();
		}
		
		// Index the new objects
		
		int n = newObjects.size();
		// Only the new objects are indexed, since the old ones were indexed by an earlier call; a
		// duplicate name replaces the earlier map entry.
		for (int i = 0; i < n; i++)
		{
			MetaObject object = objects[i];
			String name = object.getName();
			objectsByName.put(name, object);
		}

	}

	public void attachObject(MetaObject object)
	{
	}

	public MetaObject getObjectByName(String name)
	{
		// Returns null for an unknown name, and throws if setObjects has never run, because the
		// map is created there.
		return objectsByName.get(name);
	}

	final void resolveRelationships()
	{
		// First, initialize the objects
		int n = objects.length;
		// All objects are validated before any relationship is checked, because findParent depends
		// on each child object's initialization.
		for (int i = 0; i < n; i++)
		{
			objects[i].validate();
		}

		// Now, resolve relationships between objects

		LogRecorder log = null;

		for (int iobject = 0; iobject < n; iobject++)
		{
			MetaObject object = objects[iobject];
			int childCount = object.getChildCount();
			// Broken children are collected and removed only after the loop, so the indexes passed
			// to getChild stay valid while iterating.
			ArrayList<ChildRelation> brokenChildren = null;

			for (int i = 0; i < childCount; i++)
			{
				ChildRelation child = object.getChild(i);

				// Find the symmetrical ParentRelationship in the child
				// object. The object-level initialization must have
				// already completed.

				if (child.getChildObjectRef().findParent(
						child.getFirstKeyObject(), object,
						child.getFirstKeyPart()) == null)
				{
					// Nothing can be done about an unsymmetrical
					// relationship, so this child is thrown away.

					if (brokenChildren == null)
					{
						brokenChildren = new ArrayList<ChildRelation>();
					}
					brokenChildren.add(child);

					if (log == null)
					{
						// The logger is created only when the first broken relationship is found.
						log = new LogRecorder(Logger.getLogger("datadirect.cloud.adapter"));
					}
					if (log.isEnabled())
					{
						log.log("Ignoring relationship");
						log.field("childRelationship", child.getName());
						log.field("parentObject", object.getName());
						log.flush("MetaNative.initialize");
					}
				}
			}

			// Remove any unsymmetrical relationships.
			
			if (brokenChildren != null)
			{
				object.removeChildren(brokenChildren);
			}
		}
	}

}
