/*
 * Holds one BIGINT value as a long with a null flag. The flag goes over the protocol ahead of the
 * value, and readFrom reads them back in the same order.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the BIGINT type
 *
 */
public class LongColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	long value;

	LongColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.LONG;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeLong(value);
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		// When the flag says NULL, the old value is left in place and only isNull marks it as
		// absent.
		if (!isNull)
			value = protocol.readLong();
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// Any Number is taken through longValue, so a Double 2.9 gives 2 and a BigDecimal beyond
		// the long range keeps only its low 64 bits.
		if (!isNull)
			value = ((Number) obj).longValue();
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		LongColumn val = new LongColumn(connection);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return Long.valueOf(value);
	}
}
