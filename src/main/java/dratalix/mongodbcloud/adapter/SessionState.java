/*
 * Keeps the per-session state of an adapter: the registered DataAdapter nodes in order and by
 * name, the current RowCounter, and a Logger named from the given log name. It also stores errors
 * raised while no EngineSession listener is attached. reportError sends an error to the listener
 * if one is set and stores it otherwise, and setListener hands the stored errors to a new
 * listener. swapRowLimiter and restoreRowLimiter let a caller install a fresh limit and later put
 * the old counter back.
 */
package dratalix.mongodbcloud.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.lib.ObjectList;

public class SessionState
{
    static String revision = "$Revision: #2 $";

    private ArrayList<DataAdapter> objects = new ArrayList<DataAdapter>();
    /**
     * Registering a second node under an existing name replaces the earlier one here, while both
     * stay in the ordered list.
     */
    private HashMap<String,DataAdapter> objectsByName =  new HashMap<String,DataAdapter>();
    private RowCounter rowLimiter = new RowCounter();

    private EngineSession listener;
    private final Logger logger;
    ObjectList errorList;


    public SessionState(String logName )
    {
        this.logger = Logger.getLogger("datadirect.cloud.adapter." + logName);
    }


    public void register(DataAdapter node, String name)
    {
        this.objects.add(node);
        this.objectsByName.put(name, node);
    }


    public DataAdapter findByName(String name)
    {
        return this.objectsByName.get(name);
    }

    /**
     * A linear search on each node's table name, unlike findByName, which uses the registration
     * name; the first match wins and null means no match.
     */
    public DataAdapter findByLabel(String key)
    {
        DataAdapter node;
        int i, cnt = this.objects.size();
        for (i = 0; i < cnt; i++)
        {
            node = this.objects.get(i);
            if (node.tableInfo.getName().equals(key))
            {
                return node;
            }
        }
        return null;
    }

    /**
     * Looks up by the table's package name, so a node is found here only if it was registered
     * under that name.
     */
    public DataAdapter findByTable(TableMetadata table)
    {
        String key = table.getPackage().getName();
        return this.objectsByName.get(key);
    }

    public int size()
    {
        return this.objects.size();
    }

    public Logger getLogger() {
        return logger;
    }

    public DataAdapter getAt(int index) {
        return this.objects.get(index);
    }


    /**
     * Returns the old counter as an opaque Object for restoreRowLimiter; a maxRows of 0 means no
     * limit, as in RowCounter.resetLimit.
     */
    public Object swapRowLimiter(int maxRows, int fetchSize)
    {
        Object state;
        state = this.rowLimiter;
        this.rowLimiter = new RowCounter();
        this.rowLimiter.resetLimit(maxRows);
        this.rowLimiter.setFetchSize(fetchSize);
        return state;
    }

    public void restoreRowLimiter(Object state)
    {
        this.rowLimiter = (RowCounter)state;
    }

    public RowCounter getRowLimiter()
    {
        return this.rowLimiter;
    }

    public void setMaxRows(int maxRows)
    {
        this.rowLimiter.resetLimit(maxRows);
    }

    public void setFetchSize(int size)
    {
        this.rowLimiter.setFetchSize(size);
    }


    public void setRowCount(int count)
    {
        rowLimiter.setRowCount(count);
    }

    public int getRowCount()
    {
        return rowLimiter.getRowCount();
    }


    /**
     * Needs at least one registered node; with none, getAt throws IndexOutOfBoundsException.
     */
    public int firstValue(int defValue) throws DriverException
    {
        return this.getAt(0).validateCount(defValue);
    }

    public EngineSession getListener()
    {
        return this.listener;
    }


    public void setListener(EngineSession notifier )
    {
        this.listener = notifier;
        // The stored errors are drained, so each goes to the listener once and the list is left
        // empty.
        if (notifier != null)
        {
            DriverException[] list = this.drainErrors();
            for (DriverException error : list)
            {
                notifier.addError(error);
            }
        }
    }


    // keeps at most ten errors; a repeated error is moved to the end
    public void recordError(DriverException error)
    {
        int index;

        if (errorList == null)
        {
            errorList = new ObjectList();

        }
        else {
            // Drops the oldest error when ten are held, before the duplicate check; with ten held,
            // a repeat of the oldest is removed and then added again as the newest.
            if (errorList.size() > 9)
            {
                errorList.removeFirst();
            }
        }
        index = errorList.indexOf(error);
        if (index >= 0)
        {
            errorList.remove(index);
        }
        errorList.add(error);
    }

    public void reportError(DriverException error)
    {
        if (listener != null)
        {
            listener.addError(error);
        }else {
            recordError(error);
        }
    }

    public DriverException[]  drainErrors() {
        DriverException[] list;
        if (errorList == null)
        {
            // Returns the shared empty array when nothing was recorded; otherwise a fresh array in
            // recording order.
            return DriverException.EMPTY_ARRAY;
        }
        list = new DriverException[errorList.size()];
        errorList.toArray(list);
        errorList.clear();
        return list;
    }
}
