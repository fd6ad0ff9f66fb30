package dratalix.jdbc.mongodbbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * A value read by type: the holder of a result column, a bound parameter, or a cell of an
 * in-memory result.
 */
public interface ValueAccessor
{
    /**
     * An interface field is implicitly public static final, so every implementer shares it.
     */
    String footprint = "$Revision: #1 $";

    /** The value type, one of the {@link ValueTypes} codes. */
    int getType();

    Date getDate() throws SQLException;

    Time getTime() throws SQLException;

    BaseTimestamp getTimestamp() throws SQLException;

    /** The value as text, cut to maxLength characters unless that is -1; null for NULL. */
    String getString(int maxLength, ErrorHandler handler) throws SQLException;
}
