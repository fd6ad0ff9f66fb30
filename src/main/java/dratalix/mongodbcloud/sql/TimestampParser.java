package dratalix.mongodbcloud.sql;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.DateTypeInfo;

/**
 * Reads a timestamp from text: the JDBC escape form yyyy-[m]m-[d]d [hh:mm:ss[.f...]] in the local
 * time zone, or ISO 8601 with a zone (2020-01-31T13:05:30.5Z, ...+01:00).
 */
public final class TimestampParser
{
    static String revision = "$Revision: #1 $";

    private TimestampParser()
    {
    }

    /**
     * @throws DriverException 3438 when the text is no timestamp
     */
    public static DateTimeData parseTimestamp(String text)
    {
        // The text is trimmed first, so surrounding blanks never cause 3438; the error still
        // quotes the untrimmed text.
        String s = text.trim();
        try {
            // The escape form is tried first, and only its failure falls through to ISO 8601.
            return DateTypeInfo.parse(s);
        } catch (DriverException e) {
            // neither the escape form nor a bare date
        }
        try {
            OffsetDateTime t = OffsetDateTime.parse(s);
            // Epoch seconds keep the instant but drop the offset; 13:05:30.5+01:00 gives the same
            // value as 12:05:30.5Z.
            return new DateTimeData(t.toEpochSecond(), t.getNano());
        } catch (DateTimeParseException e) {
            throw ErrorFactory.fromCode(3438, new Object[] { text });
        }
    }
}
