package dratalix.mongodbcloud.sql;

/**
 * The engine's context of one statement execution, handed to the back end's commands and request
 * tables (Command.initialize, AbstractTable.execute) as the statement's own state.
 */
public class ExecutionContext
{
    static String revision = "$Revision: #1 $";
}
