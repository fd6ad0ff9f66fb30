/*
 * Holds one floating-point column value as a double, whatever the column's SQL type. It narrows
 * the value to a Float only when a REAL is read out as an object.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;
import java.sql.Types;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the FLOAT, REAL and DOUBLE types
 *
 */
public class DoubleColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	double value;
	/** The java.sql.Types type of the column: a REAL reads as a Float, the others as a Double */
	final int columnType;

	/**
	 * columnType is kept so that duplicate and getObjectValue know whether the column is a REAL.
	 */
	DoubleColumn(BaseConnection conn, int columnType)
	{
		connection = conn;
		valueType = ValueTypes.DOUBLE;
		this.columnType = columnType;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
			protocol.writeDouble(value);
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		if (!isNull)
			value = protocol.readDouble();
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		// Any Number is taken through doubleValue, so an Integer 3 becomes 3.0. A large Long may
		// lose its low digits: 9007199254740993 becomes 9007199254740992.
		if (!isNull)
			value = ((Number) obj).doubleValue();
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		DoubleColumn val = new DoubleColumn(connection, columnType);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		// Narrowing to float rounds to about seven digits, so 0.1 held as a double comes back as
		// the float 0.1f.
		if (columnType == Types.REAL)
			return Float.valueOf((float) value);
		return Double.valueOf(value);
	}
}
