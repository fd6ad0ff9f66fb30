/*
 * Wraps a DatabaseMetaData with its ConnectionHandle through the inherited initialize, and calls
 * the inherited release when finalized.
 */
package dratalix.jdbcx.mongodbbase;

import java.sql.DatabaseMetaData;

public class PooledMetaData extends BaseMetaData
{
    private static String footprint = "$Revision: #1 $";

    public PooledMetaData(DatabaseMetaData metaData, ConnectionHandle handle)
    {
        initialize(metaData, handle);
    }

    protected void finalize()
        throws Throwable
    {
        super.release();
    }
}
