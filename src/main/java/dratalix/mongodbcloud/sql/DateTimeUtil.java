package dratalix.mongodbcloud.sql;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import dratalix.mongodbcloud.sql.types.DateTimeData;

/**
 * Date values from the text a JDBC application binds: the text is read by
 * {@link TimestampParser}, the day it names is taken in a calendar's time zone.
 */
public final class DateTimeUtil
{
    static String revision = "$Revision: #1 $";

    private DateTimeUtil()
    {
    }

    /**
     * The DATE of text in the escape form yyyy-[m]m-[d]d, with or without a time after it, or in
     * ISO 8601 with a zone (its day in the local time zone): the start of that day in cal's time
     * zone.
     *
     * @throws DriverException 3438 when the text is no date
     */
    public static DateTimeData parseDate(String text, Calendar cal)
    {
        DateTimeData d = TimestampParser.parseTimestamp(text);
        // The day is read in the system zone and then started in cal's zone. Example: with the
        // system on UTC and cal on UTC+2, the result is 22:00 UTC the evening before.
        LocalDate day = Instant.ofEpochSecond(d.getSeconds()).atZone(ZoneId.systemDefault()).toLocalDate();
        return new DateTimeData(day.atStartOfDay(cal.getTimeZone().toZoneId()).toEpochSecond());
    }
}
