/*
 * Abstract read-only description of a column: type code, length, precision, scale, nullability,
 * type name and label. Subclasses fill the protected fields and supply getKind and formatValue,
 * while the getters only return the stored values.
 */
package dratalix.mongodbcloud.adapter.metadata;

public abstract class ColumnDescriptor extends MetadataElement
{
	static String	revision	= "$Revision: #1 $";

	protected int	type;
	protected int	length;
	protected int	precision;
	protected int	scale;
	protected boolean	nullable;
	protected String	typeName;
	protected String	label;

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

	abstract public int getKind();

	abstract public String formatValue(int popi);
}
