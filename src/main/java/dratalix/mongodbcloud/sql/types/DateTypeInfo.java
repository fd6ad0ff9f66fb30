package dratalix.mongodbcloud.sql.types;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * A date/time type: DATE and TIMESTAMP hold DateTimeData values, TIME holds TimeData. The
 * character forms are read and written in the local time zone.
 */
public class DateTypeInfo extends SqlType {
    static String revision = "$Revision: #1 $";

    /**
     * Indexed by scale, each entry is the unit of the last fraction digit kept, so scale 3 cuts to
     * whole multiples of 1000000 ns.
     */
    private static final int[] NANO_UNITS = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000,
        1000, 100, 10, 1 };

    /** DATE, TIME or TIMESTAMP: the kind of value, whatever the code says of a zone. */
    private final int typeGroup;

    /**
     * @param typeGroup DATE, TIME or TIMESTAMP
     * @param typeCode the internal code
     * @param scale the fraction digits, 0 to 9
     * @param typeNameCode the back end's code for its name of the type, or 0
     */
    public DateTypeInfo(int typeGroup, int typeCode, int scale, int typeNameCode) {
        super(typeCode, displaySize(typeGroup, scale), displaySize(typeGroup, scale), scale, typeNameCode);
        this.typeGroup = typeGroup;
    }

    /** DATE 2020-01-31, TIME 13:05:30, TIMESTAMP 2020-01-31 13:05:30, with the fraction after a point. */
    private static int displaySize(int typeGroup, int scale) {
        if (typeGroup == SqlTypes.DATE)
            return 10;
        // A TIMESTAMP with scale 3 gives 19 + 1 + 3 = 23 and a TIME with scale 0 gives 8; a DATE
        // ignores the scale.
        return (typeGroup == SqlTypes.TIME ? 8 : 19) + (scale > 0 ? scale + 1 : 0);
    }

    @Override
    public int getDisplaySize() {
        return precision;
    }

    @Override
    public Class<?> getJavaClass() {
        return typeGroup == SqlTypes.TIME ? TimeData.class : DateTimeData.class;
    }

    /**
     * Date/time values and their character forms convert: a DATE takes the start of the day, a
     * TIME the time of day of a TIMESTAMP; fractions past the scale are cut.
     */
    @Override
    Object convertValue(Object value, SqlType sourceType) {
        // A DATE value has no time of day, so it is not turned into a TIME; it falls through to
        // the incompatible error.
        boolean fromDate = sourceType != null && sourceType.typeCode == SqlTypes.DATE;
        ZoneId zone = ZoneId.systemDefault();
        if (typeGroup == SqlTypes.TIME) {
            if (value instanceof TimeData) {
                TimeData t = (TimeData) value;
                return new TimeData(t.getSeconds(), cut(t.getNanos()), t.getZone());
            }
            if (value instanceof DateTimeData && !fromDate) {
                DateTimeData d = (DateTimeData) value;
                // Gives the time of day in the local zone: an instant at 13:05:30 local time gives
                // 47130 seconds.
                LocalTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(d.getSeconds()), zone).toLocalTime();
                return new TimeData(t.toSecondOfDay(), cut(d.getNanos()));
            }
            if (value instanceof String) {
                try {
                    // Takes hh:mm or hh:mm:ss, with or without a fraction; any other form throws
                    // DateTimeParseException, which is a DateTimeException.
                    LocalTime t = LocalTime.parse(((String) value).trim());
                    return new TimeData(t.toSecondOfDay(), cut(t.getNano()));
                } catch (DateTimeException e) {
                    // Reports the text as given, before it was trimmed.
                    throw badText((String) value);
                }
            }
            throw incompatible(value);
        }

        DateTimeData d;
        if (value instanceof DateTimeData)
            d = (DateTimeData) value;
        else if (value instanceof String)
            d = parse(((String) value).trim());
        else
            throw incompatible(value);
        if (typeGroup == SqlTypes.DATE) {
            // Takes the start of the local day, so a TIMESTAMP at 13:05:30 becomes that day's
            // midnight and loses its fraction.
            long day = Instant.ofEpochSecond(d.getSeconds()).atZone(zone).toLocalDate().atStartOfDay(zone)
                .toEpochSecond();
            // A value that is already a whole day is returned as it is, not copied.
            return day == d.getSeconds() && d.getNanos() == 0 ? d : new DateTimeData(day);
        }
        int nanos = cut(d.getNanos());
        return nanos == d.getNanos() ? d : new DateTimeData(d.getSeconds(), nanos, d.getZone());
    }

    /** yyyy-[m]m-[d]d with or without hh:mm:ss[.f...] after it, in the local time zone. */
    public static DateTimeData parse(String s) {
        try {
            // Needs a time part, so a bare date fails here and goes on to Date.valueOf.
            Timestamp ts = Timestamp.valueOf(s);
            // floorDiv keeps times before 1970 right: -500 ms gives second -1 with 500000000 ns,
            // where plain division would give second 0.
            return new DateTimeData(Math.floorDiv(ts.getTime(), 1000L), ts.getNanos());
        } catch (IllegalArgumentException e) {
            try {
                return new DateTimeData(Math.floorDiv(java.sql.Date.valueOf(s).getTime(), 1000L));
            } catch (IllegalArgumentException e2) {
                throw badText(s);
            }
        }
    }

    /** nanos without the digits past the scale. */
    private int cut(int nanos) {
        if (scale >= 9)
            return nanos;
        // With scale 3, 123456789 ns becomes 123000000; scale must not be negative.
        return nanos - nanos % NANO_UNITS[scale];
    }
}
