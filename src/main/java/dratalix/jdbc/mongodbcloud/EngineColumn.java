package dratalix.jdbc.mongodbcloud;

import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ColumnDescriptor;

/**
 * A result column of the engine: its descriptor, where it comes from and what may be done with
 * it, and the holder its values are read into.
 */
public class EngineColumn extends ColumnDescriptor
{
	static String revision = "$Revision: #1 $";

	public String tableName;
	public String schemaName;
	public String catalogName;
	public boolean readOnly;
	public boolean writable;
	public boolean autoIncrement;
	public boolean signed;
	public boolean caseSensitive;
	/** 4 when the column may be used in a WHERE clause, 1 when not */
	public int searchable;
	/** The column code of the holder kind, 51 to 61 */
	public int sqlTypeCode;
	public BaseValue valueHolder;
	/** The holder again, as what takes the engine values */
	public ValueSetter setter;

	public EngineColumn(int sqlType)
	{
		// sqlType is the field inherited from ColumnDescriptor.
		this.sqlType = sqlType;
	}
}
