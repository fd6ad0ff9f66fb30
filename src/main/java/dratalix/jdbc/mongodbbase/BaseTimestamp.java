package dratalix.jdbc.mongodbbase;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A timestamp built from the fields of a wall-clock value read in the zone of a calendar, or from
 * an instant.
 */
public class BaseTimestamp extends Timestamp
{
    static String revision = "$Revision: #1 $";

    private static final long serialVersionUID = 1L;

    /**
     * The instant at which cal's zone (the default zone when cal is null) shows the fields. The
     * fields roll over as a lenient calendar rolls them: second may be any number of seconds of
     * the day. cal itself is not changed.
     */
    public BaseTimestamp(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar cal)
    {
        // Calendar month is from 0. The calendar gives whole seconds, and setNanos then sets the
        // fraction.
        super(millis(year, month, day, hour, minute, second, cal));
        setNanos(nanos);
    }

    /** The instant of time milliseconds, with nanos as its fraction of a second. */
    public BaseTimestamp(long time, int nanos)
    {
        super(time);
        // setNanos replaces the fraction of time: a time of 1500 ms with nanos 0 gives 1.000 s.
        setNanos(nanos);
    }

    private static long millis(int year, int month, int day, int hour, int minute, int second, Calendar cal)
    {
        Calendar c = cal == null ? Calendar.getInstance() : (Calendar) cal.clone();
        c.setLenient(true);
        // clear drops every field of the clone or of the current moment, milliseconds included,
        // but keeps the zone.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        // Seconds are set on their own so the lenient calendar rolls them. 90 seconds gives minute
        // + 1 and second 30, and 3661 seconds at 00:00 gives 01:01:01.
        c.set(Calendar.SECOND, second);
        return c.getTimeInMillis();
    }

    /** The instant in milliseconds, the fraction included. */
    public long getMillis()
    {
        return getTime();
    }
}
