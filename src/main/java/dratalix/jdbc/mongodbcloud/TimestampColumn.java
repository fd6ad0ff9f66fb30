/*
 * Holds one TIMESTAMP value as a DateTimeData with a null flag. On the protocol, a value that is
 * not null is written after the flag as seconds (long), nanos (int) and zone (int), and readFrom
 * rebuilds it from the same three fields. getObjectValue turns the seconds and nanos into a
 * java.sql.Timestamp.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;
import java.sql.Timestamp;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.sql.types.DateTimeData;

/**
 * Value holder for the TIMESTAMP type
 *
 */
public class TimestampColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	DateTimeData value;

	/** scale is the column's fraction digits; the engine's values have no more, so it is not kept */
	TimestampColumn(BaseConnection conn, int scale)
	{
		connection = conn;
		valueType = ValueTypes.TIMESTAMP;
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
		{
			protocol.writeLong(value.getSeconds());
			protocol.writeInt(value.getNanos());
			protocol.writeInt(value.getZone());
		}
	}

	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		// Java evaluates constructor arguments left to right, so readLong, readInt, readInt
		// consume seconds, nanos and zone in the order writeTo wrote them.
		value = isNull ? null : new DateTimeData(protocol.readLong(), protocol.readInt(), protocol.readInt());
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		isNull = obj == null;
		value = (DateTimeData) obj;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		// The constructor ignores the scale, so any value serves here.
		TimestampColumn val = new TimestampColumn(connection, 0);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		// Seconds times 1000 gives the millisecond instant, and setNanos then replaces the
		// fraction: seconds 1 and nanos 500000000 give 1.5 seconds. The zone field does not enter
		// the Timestamp. setNanos rejects values outside 0 to 999999999.
		Timestamp ts = new Timestamp(value.getSeconds() * 1000L);
		ts.setNanos(value.getNanos());
		return ts;
	}
}
