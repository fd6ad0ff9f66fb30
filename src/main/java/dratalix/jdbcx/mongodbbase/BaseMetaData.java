package dratalix.jdbcx.mongodbbase;

import java.sql.DatabaseMetaData;

/**
 * The handle of the DatabaseMetaData of a pooled connection's physical connection: its
 * getConnection gives the connection handle, and its result sets are handles too.
 */
public class BaseMetaData extends BaseDependent
{
    static String revision = "$Revision: #1 $";

    /** Makes the handle of the metadata, tracked by the connection handle. */
    public void initialize(DatabaseMetaData metaData, ConnectionHandle handle)
    {
        // The connection handle is both the owner and the parent, so invalidating the connection
        // invalidates the metadata too.
        attach(metaData, handle, handle);
    }

    /**
     * Lets go of the metadata; the connection handle's list sweeps out the handle's entry on its
     * next change.
     */
    public void release()
    {
        valid = false;
        // Clearing the key lets the metadata be collected; the handle is already invalid and
        // refuses calls.
        key = null;
        connection.dependents.markDirty();
    }
}
