/*
 * Abstract holder of a column's type code, nullability, length, precision, scale, type name and
 * label, with one plain getter per field. Subclasses set the protected fields, and unlike
 * ColumnDescriptor it declares no abstract methods.
 */
package dratalix.mongodbcloud.adapter.metadata;

public abstract class ColumnInfo  extends MetadataElement
{
	static String	revision	= "$Revision: #1 $";

	protected int				type;
	protected boolean			nullable;
	protected int				length;
	protected int				precision;
	protected int				scale;
	protected String			typeName;
	protected String			label;

	public int getType()
	{
		return type;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public int getLength()
	{
		return length;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public String getLabel()
	{
		return label;
	}
}
