/*
 * Holds one TINYINT, SMALLINT or INTEGER value as an int with a null flag. Over the protocol it is
 * written and read as the flag, then the int when it is not null.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the TINYINT, SMALLINT and INTEGER types
 *
 */
public class IntegerColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	int value;

	IntegerColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.INTEGER;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeInt(value);
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		if (!isNull)
			value = protocol.readInt();
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// Any Number is narrowed through intValue, so a Double 2.9 gives 2 and a Long 4294967297
		// keeps only its low 32 bits, giving 1.
		if (!isNull)
			value = ((Number) obj).intValue();
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		// The copy gets the same connection, value and null flag, so a later change to one holder
		// leaves the other as it was.
		IntegerColumn val = new IntegerColumn(connection);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return Integer.valueOf(value);
	}
}
