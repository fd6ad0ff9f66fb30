package dratalix.jdbc.mongodbbase;

/**
 * A JDBC procedure escape, {call name(args)} or {? = call name(args)}: the procedure's name and
 * the text of its arguments as written.
 */
public class ProcedureCall
{
    static String revision = "$Revision: #1 $";

    private final String procedureName;

    private final String arguments;

    public ProcedureCall(String procedureName, String arguments)
    {
        // The arguments are kept as written, blanks and parameter markers included; nothing here
        // splits or checks them.
        this.procedureName = procedureName;
        this.arguments = arguments;
    }

    public String getProcedureName()
    {
        return procedureName;
    }

    /** The text between the parentheses, empty when the call has none. */
    public String getArguments()
    {
        return arguments;
    }
}
