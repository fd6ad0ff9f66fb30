/*
 * Holds one boolean column value with a separate null flag. It moves over the protocol as that
 * flag followed by the value, and it takes engine objects through setValue.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the BOOLEAN type
 *
 */
public class BooleanColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	boolean value;

	BooleanColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.BOOLEAN;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		// The null flag goes first and the value only when there is one, so a NULL takes a single
		// boolean on the wire and readFrom must read in the same order.
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeBoolean(value);
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		if (!isNull)
			value = protocol.readBoolean();
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// obj must be a Boolean or null; on null the earlier value stays in the field and only
		// isNull marks it as absent.
		if (!isNull)
			value = ((Boolean) obj).booleanValue();
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		BooleanColumn val = new BooleanColumn(connection);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return Boolean.valueOf(value);
	}
}
