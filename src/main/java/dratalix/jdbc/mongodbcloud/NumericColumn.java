/*
 * Holds one NUMERIC or DECIMAL value as a BigDecimal with a null flag. The engine value arrives
 * through setValue, is sent over the protocol as the flag followed, when not null, by the
 * decimal's toString text, and is parsed back from that text by readFrom. new
 * BigDecimal(toString()) gives back the same value and scale, so 0.0000001 travels as "1E-7" and
 * returns with scale 7.
 */
package dratalix.jdbc.mongodbcloud;

import java.math.BigDecimal;
import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the NUMERIC and DECIMAL types
 *
 */
public class NumericColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	BigDecimal value;

	NumericColumn(BaseConnection conn)
	{
		connection = conn;
		valueType = ValueTypes.DECIMAL;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeString(value.toString());
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		// readFrom must consume exactly what writeTo produced: the flag first, then the text only
		// when the flag is false.
		value = isNull ? null : new BigDecimal(protocol.readString());
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		value = (BigDecimal) obj;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		NumericColumn val = new NumericColumn(connection);
		// BigDecimal is immutable, so the copy can share the instance.
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return value;
	}

	// The digits without an exponent, as the column shows them: 0.0000001, not 1E-7
	@Override
	public String getStringValue() throws SQLException
	{
		return value.toPlainString();
	}
}
