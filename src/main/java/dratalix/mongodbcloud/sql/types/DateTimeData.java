package dratalix.mongodbcloud.sql.types;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The engine's value of a DATE or TIMESTAMP: whole seconds since 1970-01-01 00:00:00 UTC, the
 * nanoseconds within that second, and a zone displacement in seconds. A DATE is the instant its
 * day starts in the local time zone.
 */
public class DateTimeData implements Serializable {
    static String revision = "$Revision: #1 $";

    private final long seconds;
    private final int nanos;
    private final int zone;

    public DateTimeData(long seconds, int nanos, int zone) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zone;
    }

    public DateTimeData(long seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public DateTimeData(long seconds) {
        this(seconds, 0, 0);
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    /** The JDBC escape form in the local time zone, e.g. 2020-01-31 13:05:30.5. */
    @Override
    public String toString() {
        // setNanos below replaces the milliseconds, so only whole seconds go in here; the zone
        // field plays no part in the text.
        Timestamp ts = new Timestamp(seconds * 1000L);
        ts.setNanos(nanos);
        return ts.toString();
    }
}
