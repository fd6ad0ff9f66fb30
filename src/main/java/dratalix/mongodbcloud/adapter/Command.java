/*
 * Declares the abstract command that runs one SQL statement for an adapter. It holds the SQL text
 * through a plain getter and setter and leaves initialization, metadata binding, opening, running,
 * paging with hasMore and reset to subclasses.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.adapter.metadata.StatementInfo;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.ExecutionContext;

public abstract class Command
{
    static String revision = "$Revision: #2 $";

    /**
     * Only setSqlText writes it, so it is null until then.
     */
    private String sqlText;

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public abstract StatementInfo getResultInfo();

    public abstract void run() throws DriverException;

    public abstract boolean hasMore();

    public abstract void initialize(DataAdapter node, StatementInfo info, String sql, ExecutionContext rows) throws DriverException;

    public abstract void reset () throws DriverException;

    public abstract void bindMetadata(StatementInfo sql) throws DriverException;


    public abstract void open (DataAdapter node)
        throws DriverException;

}
