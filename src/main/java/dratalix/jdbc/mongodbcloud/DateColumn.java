package dratalix.jdbc.mongodbcloud;

import java.sql.Date;
import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.sql.types.DateTimeData;

/**
 * Value holder for the DATE type: the engine's value is the instant its day starts in the local
 * time zone
 *
 */
public class DateColumn extends BaseValue
	implements ValueSetter
{
	static String revision = "$Revision: #1 $";

	DateTimeData value;

	DateColumn(BaseConnection conn)
	{
		connection = conn;
		sqlType = ValueTypes.DATE;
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
		DateColumn val = new DateColumn(connection);
		val.value = value;
		val.isNull = isNull;
		return val;
	}

	@Override
	public Object getObjectValue() throws SQLException
	{
		return new Date(value.getSeconds() * 1000L);
	}
}
