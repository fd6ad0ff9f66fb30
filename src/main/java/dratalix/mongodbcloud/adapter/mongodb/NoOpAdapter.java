/*
 * A command that does nothing when driven through the Command lifecycle. initialize, bindMetadata,
 * open, run and reset are all empty, getResultInfo returns null and hasMore reports false, so a
 * caller gets neither metadata nor rows.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.StatementInfo;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.ExecutionContext;

public class NoOpAdapter extends dratalix.mongodbcloud.adapter.Command {
    /*
     * ----------------------------------------------------------------
     * Class Fields
     * ----------------------------------------------------------------
     */

    private static String revision = "$Revision: #2 $";

    /*
     * ----------------------------------------------------------------
     * Constructors
     * ----------------------------------------------------------------
     */

    /**
     * create a new NoOp command
     */
    public NoOpAdapter()
    {
    }

    /*
     * ----------------------------------------------------------------
     * Instance Methods - Overrides
     * ----------------------------------------------------------------
     */

    /**
     * No StatementInfo is bound to this command.
     * @return null
     */
    @Override
    public StatementInfo getResultInfo() {
        // Callers must allow for a null StatementInfo.
        return null;
    }

    // These methods are inherited from dratalix.mongodbcloud.adapter.Command.
    @Override
    public void bindMetadata(StatementInfo resultInfo)  throws DriverException {
    }

    /**
     * Accepts the adapter without keeping it, so nothing is opened that later needs closing.
     */
    @Override
    public void open (DataAdapter adapter) throws DriverException {
    }

    /**
     * Executes nothing, so no result is produced and no exception is raised.
     */
    @Override
    public void run () throws DriverException {
    }

    /**
     * Reporting no more results right away ends any fetch loop before its first row.
     */
    @Override
    public boolean hasMore () {
        return false;
    }

    /**
     * With no state to clear, a reset is a no-op and can be called any number of times.
     */
    @Override
    public void reset () throws DriverException {
    }

    /**
     * All arguments, including the command text, are ignored, so any text is accepted without
     * error.
     */
    @Override
    public void initialize(
            DataAdapter adapter,
            StatementInfo  resultInfo,
            String      commandText,
            ExecutionContext options) throws DriverException
    {
    }
}
