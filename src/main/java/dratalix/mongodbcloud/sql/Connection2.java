package dratalix.mongodbcloud.sql;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;

/**
 * The engine's server session for one connection: it reaches the back-end adapters of its
 * catalog through their SessionState and collects the errors the adapters report as warnings.
 */
public class Connection2 implements SqlSession
{
    static String revision = "$Revision: #1 $";

    /** An empty scratch buffer; a user allocates a larger one on first need. */
    public static final char[] INITIAL_CHARS = new char[0];

    private final SessionState adapters;
    private final ArrayList<DriverException> errors = new ArrayList<DriverException>();

    public Connection2(SessionState adapters)
    {
        this.adapters = adapters;
    }

    /**
     * The adapter registered for the schema (package) of the mapped table.
     */
    public DataAdapter getAdapter(TableMetadata mapping)
    {
        return adapters.findByTable(mapping);
    }

    public void addError(DriverException error)
    {
        errors.add(error);
    }

    /**
     * The errors reported since the last call, which clears them.
     */
    public DriverException[] drainErrors()
    {
        DriverException[] list = errors.toArray(DriverException.EMPTY_ARRAY);
        errors.clear();
        return list;
    }
}
