/*
 * Declares a getter and setter for a statement's long-data cache size, measured in bytes.
 */
package dratalix.jdbc.extensions;

import java.sql.SQLException;

public interface ExtStatement
{
    public static final String	footprint = "$Revision: #1 $";

    public void setLongDataCacheSize(int bytes) throws SQLException;
    public int getLongDataCacheSize() throws SQLException;
}
