/*
 * Holds one TIME column value as a TimeData of seconds, nanoseconds and precision, moves it over
 * the protocol, and converts it to java.sql.Time, a timestamp or text. readFrom and writeTo must
 * agree on the order: a null flag, then long seconds, int nanoseconds and int precision.
 * Conversions anchor the seconds on the epoch day, using the connection's calendar unless a caller
 * passes one. The setters and readers clear timeValue whenever the null flag is set.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.BaseTimestamp;
import dratalix.jdbc.mongodbbase.BaseValue;
import dratalix.jdbc.mongodbbase.ErrorHandler;
import dratalix.jdbc.mongodbbase.ProtocolReader;
import dratalix.jdbc.mongodbbase.ProtocolWriter;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.sql.types.TimeData;

/**
 * Value holder for the TIME type
 *
 */
public class TimeValue extends BaseValue
	implements ValueSetter
{
	TimeData timeValue;
	Calendar calendar;
	/**
	 * Reused across getStringValue calls and reset to empty each time, so repeated conversions
	 * avoid new allocations.
	 */
	StringBuilder builder = null; // Build time values of time type with sub-seconds
	/**
	 * Nine zero digits whose tail is overwritten by the nanosecond digits, which keeps leading
	 * zeros in the fraction.
	 */
	static final String nanoSuffix = ".000000000";
	
	TimeValue(BaseConnection conn)
	{
		connection = conn;

		valueType = ValueTypes.TIME;
		// The connection's implementation must be a CloudConnection, or the cast throws
		// ClassCastException.
		calendar = ((CloudConnection) conn.implementation).getCalendar();
	}

	@Override
	public void writeTo(ProtocolWriter protocol) throws SQLException
	{
		protocol.writeBoolean(isNull);
		if (!isNull)
		{
		    	protocol.writeLong(timeValue.getSeconds());
	                protocol.writeInt(timeValue.getNanos());
			protocol.writeInt(timeValue.getPrecision());
		}
	}
	
	@Override
	public void readFrom(ProtocolReader protocol) throws SQLException
	{
		isNull = protocol.readBoolean();
		if (isNull)
			timeValue = null;
		else
		{
			// Seconds arrive as a long and are narrowed to int; precision is read, but later
			// conversions use only seconds and nanoseconds.
			int seconds = (int) protocol.readLong();
			int nanos = protocol.readInt();
			int precision = protocol.readInt();
			timeValue = new TimeData(seconds, nanos, precision);
		}
	}

	@Override
	public void setValue(Object obj) throws SQLException
	{
		if (obj == null)
		{
			timeValue = null;
			isNull = true;
		}
		else
		{
			isNull = false;
			timeValue = (TimeData) obj;
		}
	}

	@Override
	public void setNull(int tp) throws SQLException
	{
		timeValue = null;
		isNull = true;
	}

	@Override
	public BaseValue duplicate() throws SQLException
	{
		TimeValue val = new TimeValue(connection);
		// The copy shares the same TimeData object and takes its calendar from the connection.
		val.timeValue = timeValue;
		val.isNull = isNull;
		return val;
	}
	
	// Overrides of the base value accessors
	@Override
	public Object getObjectValue() throws SQLException
	{
		if (isNull)
			return null;
		// Goes through toTime, so the returned Time carries whole seconds only and any nanoseconds
		// are dropped.
		return toTime(null);
	}

	@Override
	public String getStringValue() throws SQLException
	{
		String result = toTime(null).toString();
		int nanos = timeValue.getNanos();
		if (nanos > 0) // if there is sub-second information add them.
		{
			if (builder == null)
				builder = new StringBuilder(100); // Make space 
			else
				builder.setLength(0);
			builder.append(result); // append "00:00:12"
			builder.append(nanoSuffix);
			result = String.valueOf(nanos);
			int len = result.length();
			// Example: 00:00:12 with nanos 5000 gives 00:00:12.000000000; cutting the last 4
			// characters and appending 5000 yields 00:00:12.000005000.
			builder.setLength(builder.length() - len);
			builder.append(result);
			result = builder.toString();
		}
		return result;
	}

	@Override
	public String getString(int maxlen, ErrorHandler log) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			String s = getStringValue();
			// A maxlen of -1 means no limit; otherwise the text is cut, so maxlen 8 turns
			// 00:00:12.000005000 into 00:00:12.
			if (maxlen != -1 && s.length() > maxlen)
				s = s.substring(0, maxlen);
			return s;
		}
		catch(Exception ex)
		{
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			throw log.createException(6024);
		}

	}

	@Override
	public Time getTimeValue() throws SQLException
	{
		return toTime(null);
	}

	@Override
	public Time getTime(int i, ErrorHandler log) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			return toTime(null);
		}
		catch(Exception ex)
		{
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			throw log.createException(6024);
		}
	}

	@Override
	public Time getTimeForCalendar(int i, Calendar cal, ErrorHandler log) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			// The caller's calendar is passed on, and toTime clears and resets its fields.
			return toTime(cal);
		}
		catch(Exception ex)
		{
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			throw log.createException(6024);
		}
	}

	@Override
	public BaseTimestamp getTimestamp(int i, ErrorHandler log) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			// Unlike the Time conversions, the timestamp path passes on the nanoseconds as well as
			// the seconds.
			return toDate(null);
		}
		catch(Exception ex)
		{
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			throw log.createException(6024);
		}
	}

	@Override
	public BaseTimestamp getTimestampForCalendar(int i, Calendar cal, ErrorHandler log) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			return toDate(cal);
		}
		catch(Exception ex)
		{
			if (ex instanceof SQLException)
				throw (SQLException) ex;
			throw log.createException(6024);
		}
	}

	private final BaseTimestamp toDate(Calendar cal)
	{
		if (cal == null)
			cal = calendar;
		return new BaseTimestamp(1970, 0, 1, 0, 0,
			timeValue.getSeconds(), timeValue.getNanos(), cal);
	}

	private final Time toTime(Calendar cal)
	{
		if (cal == null)
			cal = calendar;
		// Clearing drops fields left from earlier use, milliseconds included, so the result
		// depends only on the stored seconds.
		cal.clear();
		cal.set(Calendar.YEAR, 1970);
		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// All seconds go into the SECOND field and a lenient calendar rolls them over, so 3723
		// seconds yields 01:02:03 on the epoch day.
		cal.set(Calendar.SECOND, timeValue.getSeconds());
		
		long time = cal.getTimeInMillis();
		return new Time(time);
	}

	@Override
	public void copyFrom(BaseValue other) throws SQLException
	{
		super.copyFrom(other); // set NULL flag
		if (isNull) // if value is null return
			timeValue = null;
		else
		{
			// Another TimeValue shares its TimeData directly. Other types go through their own
			// getTime conversion.
			if (other instanceof TimeValue)
				timeValue = ((TimeValue) other).timeValue;
			else
			{
				// No calendar set, so we use default calendar for time
				long fullTime = other.getTime(-9999, connection.getErrorHandler()).getTime();
				// Example: a source time of 3723456 ms gives 3723 seconds, and the 456 ms
				// remainder becomes 456000000 nanoseconds.
				int val = (int) (fullTime / 1000);
				// remaining milliseconds converted to nanoseconds
				timeValue = new TimeData(val, (int) ((int) (fullTime - val * 1000L) * 1000000L));
			}
		}

		// Set after the copy so this holder reports TIME even when the source was another value
		// type.
		valueType = ValueTypes.TIME;
	}

}
