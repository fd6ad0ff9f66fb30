package dratalix.mongodbcloud.sql.types;

import java.io.Serializable;

/**
 * The engine's value of a TIME: seconds since midnight, the nanoseconds within that second and a
 * zone displacement in seconds.
 */
public class TimeData implements Serializable {
    static String revision = "$Revision: #1 $";

    private final int seconds;
    private final int nanos;
    private final int zone;

    public TimeData(int seconds, int nanos, int zone) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zone;
    }

    public TimeData(int seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public int getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    /** The third component, the zone, under the name TimeValue writes it by. */
    public int getPrecision() {
        return zone;
    }

    /** hh:mm:ss, followed by the fraction when there is one, e.g. 13:05:30.005. */
    @Override
    public String toString() {
        // floorMod wraps into one day even for negative seconds: -1 prints as 23:59:59 and 86400
        // as 00:00:00.
        int s = Math.floorMod(seconds, 24 * 3600);
        // Capacity 18 covers eight characters for hh:mm:ss, the point and up to nine fraction
        // digits.
        StringBuilder sb = new StringBuilder(18);
        appendTwoDigits(sb, s / 3600).append(':');
        appendTwoDigits(sb, s / 60 % 60).append(':');
        appendTwoDigits(sb, s % 60);
        if (nanos > 0) {
            // Adding 10^9 pads the nanoseconds to nine digits behind a leading 1, which substring
            // drops: 5000000 gives 005000000, trimmed to 005. This holds for nanos below 10^9, and
            // negative nanos print no fraction.
            String f = Integer.toString(1000000000 + nanos).substring(1);
            int end = f.length();
            // Ends because nanos > 0 leaves at least one nonzero digit.
            while (f.charAt(end - 1) == '0')
                end--;
            sb.append('.').append(f, 0, end);
        }
        // The zone is not part of the text.
        return sb.toString();
    }

    private static StringBuilder appendTwoDigits(StringBuilder sb, int v) {
        if (v < 10)
            sb.append('0');
        return sb.append(v);
    }
}
