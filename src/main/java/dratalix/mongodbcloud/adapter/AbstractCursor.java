/*
 * Defines the base for cursors that a DataAdapter connection drives. A CursorInfo bundles the
 * table, the selected columns, the column binding map and the key column with the mode, size,
 * enabled flag and limit. The cursor keeps that CursorInfo together with its connection.
 * Subclasses supply open, fetch into a ResultBatch, fetchInto with an error list, and count, while
 * isDone reports the protected done flag.
 */
package dratalix.mongodbcloud.adapter;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.metadata.ColumnBindingMap;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.DriverException;

public abstract class AbstractCursor
{
    static String revision = "$Revision: #4 $";
    /**
     * Marks that no column index was found; CursorInfo.keyIndex keeps this value in every mode but
     * update.
     */
    public static final int NO_INDEX = -1;

    public static class CursorInfo
    {
        public final TableMetadata table;
        public final ColumnMeta[] columns;
        /**
         * Holds the binding map passed in as factory, stored here under the name errorFactory.
         */
        public final ColumnBindingMap errorFactory;
        public final int mode;
        public final int size;
        public final boolean enabled;
        public final int limit;
        public final ColumnMeta keyColumn;
        public final int keyIndex;


        public CursorInfo (TableMetadata table,
                           ColumnMeta[] columns,
                           ColumnBindingMap factory,
                           ColumnMeta keyColumn,
                           int mode,
                           int size,
                           boolean enabled,
                           int limit )
        {
            this.table = table;
            this.columns = columns;
            this.errorFactory = factory;
            this.keyColumn = keyColumn;
            this.mode = mode;
            this.size = size;
            this.enabled = enabled;
            this.limit = limit;
            // keyIndex is NO_INDEX unless mode is TYPE_UPDATE and some column reports hasSize.
            int i, keyIndex = NO_INDEX;
            // Only ResultBatch.TYPE_UPDATE searches, and the first matching column wins: if the
            // columns at index 1 and 3 both report hasSize, keyIndex becomes 1.
            if (mode == ResultBatch.TYPE_UPDATE)
            {
                for (i = 0; i < columns.length; i++)
                {
                    if (columns[i].hasSize())
                    {
                        keyIndex = i;
                        break;
                    }
                }
            }
            this.keyIndex = keyIndex;
        }

    };


    protected final DataAdapter connection;
    public final CursorInfo info;
    /**
     * Starts false and only subclasses can change it; isDone returns it as is.
     */
    protected boolean done;

    protected AbstractCursor(DataAdapter connection, CursorInfo info)
    {
        this.connection = connection;
        this.info = info;
    }

    public abstract void open() throws DriverException;

    public abstract void fetch(ResultBatch batch) throws DriverException;

    public abstract int fetchInto (int limit, ArrayList<DbError> errors) throws DriverException;

    public abstract int count();

    /**
     * The default for cursors with no name; getParams likewise returns null by default.
     */
    public String getName()
    {
        return null;
    }

    public boolean isDone()
    {
        return done;
    }

    public Object[] getParams()
    {
        return null;
    }
}
