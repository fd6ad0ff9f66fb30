/*
 * Holds one character value as a String with a null flag. The value arrives through setValue. On
 * the protocol it is the flag followed, when not null, by the string. readFrom reads the same
 * sequence back, and duplicate copies the value and the flag into a new holder on the same
 * connection.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the CHAR, VARCHAR and LONGVARCHAR types
 *
 */
public class StringColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	String value;

	StringColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.STRING;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeString(value);
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		// The string is read only when the flag is false, mirroring writeTo. Reading it
		// unconditionally would take the next value's bytes.
		value = isNull ? null : protocol.readString();
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// The cast throws ClassCastException for any non-String engine value. A null gives isNull
		// true with a null value.
		value = (String) obj;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		StringColumn val = new StringColumn(connection);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return value;
	}

	@Override
	public String getStringValue() throws SQLException
	{
		return value;
	}
}
