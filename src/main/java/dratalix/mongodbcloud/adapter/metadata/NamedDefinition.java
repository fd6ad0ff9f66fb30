/*
 * Holds a definition's two column collections, ColumnDescriptor attributes and ColumnInfo infos,
 * along with its owning PackageMetadata. Each collection is kept as an array plus a by-name map.
 * Each setter replaces the array and its map together, so lookups by index and by name stay
 * consistent.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.HashMap;

public class NamedDefinition extends MetadataElement
{
	static String							revision			= "$Revision: #3 $";

	protected String						name;

	private ColumnDescriptor[]				attributes;
	private ColumnInfo[]					infos;
	private HashMap<String, ColumnDescriptor>	attributesByName;
	protected HashMap<String, ColumnInfo>		infosByName;

	private PackageMetadata owner;

	final void setOwner(PackageMetadata owner)
	{
		this.owner = owner;
	}

	public PackageMetadata getOwner()
	{
		return owner;
	}

	/**
	 * Reads and writes the name field declared in this class.
	 */
	public String getName2()
	{
		return this.name;
	}

	public void setName2(String name)
	{
		this.name = name;
	}

	public boolean hasAttributes()
	{
		// Check this before using the count, index or name getters, which throw until
		// setAttributes has run.
		return attributes != null;
	}

	public int getAttributeCount()
	{
		return attributes.length;
	}

	public int getInfoCount()
	{
		return infos.length;
	}

	public ColumnDescriptor getAttribute(int i)
	{
		return attributes[i];
	}

	public ColumnInfo getInfo(int i)
	{
		return infos[i];
	}

	public ColumnDescriptor getAttributeByName(String name)
	{
		return attributesByName.get(name);
	}

	// Rebuilds the name index as well

	public void setAttributes(ColumnDescriptor[] attributes)
	{
		this.attributes = attributes;
		this.attributesByName = new HashMap<String, ColumnDescriptor>();
		// With duplicate names the array keeps every entry, but the map keeps only the last one.
		for (ColumnDescriptor attribute : attributes)
		{
			this.attributesByName.put(attribute.getName(), attribute);
		}
	}

	public void setInfos(ColumnInfo[] infos)
	{
		this.infos = infos;
		this.infosByName = new HashMap<String, ColumnInfo>();
		for (ColumnInfo info : infos)
		{
			this.infosByName.put(info.getName(), info);
		}
	}

}
