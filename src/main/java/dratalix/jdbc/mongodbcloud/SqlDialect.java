/*
 * Translates JDBC escape constructs into SQL text for the cloud connection. It reports which mode
 * applies to each escape type, and rewrites procedure calls, date/time literals, scalar functions
 * and native statements as strings.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseSqlDialect;
import dratalix.jdbc.mongodbbase.DateTimeLiteral;
import dratalix.jdbc.mongodbbase.NativeDdlStatement;
import dratalix.jdbc.mongodbbase.NativeSqlQuery;
import dratalix.jdbc.mongodbbase.ProcedureCall;
import dratalix.jdbc.mongodbbase.ScalarFunction;

public class SqlDialect extends BaseSqlDialect
{
    static String revisionTag = "$Revision: #3 $";
    private CloudConnection	connection;

    SqlDialect(CloudConnection connection)
    {
		this.connection = connection;
	}
    
    @Override
    public int getEscapeMode(int type)
	{
		int code;
		
		// Date, time, timestamp, outer join, LIKE, function and call escapes get mode 2; every
		// other escape type falls to mode 1.
		switch (type)
		{
			case ESCAPE_DATE:
			case ESCAPE_OUTER_JOIN:
			case ESCAPE_LIKE:
			case ESCAPE_FUNCTION:
			case ESCAPE_TIME:
			case ESCAPE_TIMESTAMP:
			case ESCAPE_CALL:
				code=2;
				break;
			default:
				code=1;
				break;
		}
		return code;
	}
    
    @Override
    public String translateProcedureCall(ProcedureCall procedure)
	{
    	StringBuilder builder = new StringBuilder();
    	// Procedure name and argument text are joined as written, so a procedure p with arguments
    	// 1, 2 becomes CALL p(1, 2).
    	builder.append("CALL ").append(procedure.getProcedureName()).append("(").append(procedure.getArguments()).append(")");
		    	
		return builder.toString();
	}
    
    @Override
    public String translateDateTimeLiteral(DateTimeLiteral t)
    {
		String value;
		switch(t.getLiteralType())
		{
		case ESCAPE_TIME:
			value="TIME '"+t.getTimeText()+"'";
			break;
		case ESCAPE_DATE:
			value="DATE '"+t.getDateText()+"'";
			break;
		// Any literal type other than time or date, timestamp included, is emitted as a TIMESTAMP
		// literal, with its text placed unchanged inside single quotes.
		default:
			value="TIMESTAMP '"+t.getTimestampText()+"'";
			break;
		}
		return value;
	}
    
	@Override
	public String translateFunction(ScalarFunction f) throws SQLException
	{
		switch(f.getFunctionCode())
		{
			case ScalarFunction.CURDATE:
				return "CURRENT_DATE";
			case ScalarFunction.CURTIME:
				return "CURRENT_TIME";
			case ScalarFunction.NOW:
				return "CURRENT_TIMESTAMP";
			// Only the three current date/time functions are renamed to standard keywords; any
			// other function is returned as its original text.
			default:
				return f.getOriginalText();
		}
	}
	
	
	@Override
	public String translateNativeDdl(NativeDdlStatement statement) throws SQLException
	{
		return "NATIVE DDL "+statement.getDdlText();
	}
	
	@Override
	public String translateNativeSql(NativeSqlQuery query) throws SQLException
	{
		return query.getSqlText();
	}
}
