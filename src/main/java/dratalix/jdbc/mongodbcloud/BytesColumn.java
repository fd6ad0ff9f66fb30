/*
 * Holds one binary column value as a BinaryData. It is sent over the protocol as a null flag and
 * then the byte array, and read back into a new BinaryData.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.sql.types.BinaryData;

/**
 * Value holder for the BINARY, VARBINARY and LONGVARBINARY types
 *
 */
public class BytesColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	BinaryData value;

	BytesColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.BYTES;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeBytes(value.getBytes());
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		// Unlike the numeric holders, the value is set to null when the flag says NULL, so no
		// earlier array stays held.
		value = isNull ? null : new BinaryData(protocol.readBytes(), false);
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// obj must be a BinaryData or null, because a byte[] fails this cast.
		value = (BinaryData) obj;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		BytesColumn val = new BytesColumn(connection);
		// The copy shares the same BinaryData object rather than a copy of its bytes.
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	// A copy, so that the caller cannot change the value held
	@Override
	public Object getObjectValue() throws SQLException
	{
		return value.getBytes().clone();
	}

	// The bytes as hexadecimal digits
	@Override
	public String getStringValue() throws SQLException
	{
		return value.toString();
	}
}
