package dratalix.jdbc.mongodbcloud;

import java.sql.Date;
import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ValueTypes;

/**
 * Value holder for the DATE type: the engine's value is the instant its day starts in the local
 * time zone, held as a TIMESTAMP's is
 *
 */
public class DateColumn extends TimestampColumn
{
	static String revision = "$Revision: #1 $";

	DateColumn(BaseConnection conn)
	{
		super(conn, 0);
		// Set after the super call, so the holder reports DATE rather than TimestampColumn's type.
		valueType = ValueTypes.DATE;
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
		// Seconds times 1000 gives milliseconds; the 1000L keeps the product in long, e.g. 86400
		// seconds gives 86400000.
		return new Date(value.getSeconds() * 1000L);
	}
}
