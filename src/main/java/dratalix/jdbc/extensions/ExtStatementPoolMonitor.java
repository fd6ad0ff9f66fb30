package dratalix.jdbc.extensions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
*The statement pool monitoring interface.  Provides methods
*for monitoring and maintaining the statement pool currently
*in use on the connection.
*/
public abstract class ExtStatementPoolMonitor implements ExtStatementPoolMonitorMBean
{
	public static String	footprint	= "$Revision: #1 $";

	/**
	*The statement type for prepared statements
	*/
	public final static int	TYPE_PREPARED_STATEMENT	= 1;

	/**
	*The statement type for callable statements
	*/
	public final static int	TYPE_CALLABLE_STATEMENT	= 2;

	/**
	*Copies the statement pool to the output stream.
	*@param outs The output stream
	*@throws SQLException Thrown if an error occurs copying the pool
	*to the output stream
	*/
	abstract public void exportStatements(OutputStream outs) throws SQLException;

	/**
	*Copies the statement pool to the output file.
	*@param file The output file
	*@throws SQLException Thrown if an error occurs copying the pool
	*to the output file
	*/
	abstract public void exportStatements(File file) throws SQLException;

	/**
	*Reads the input stream into the statement pool
	*@param ins A serialized statement pool
	*@throws SQLException Thrown if an error occurs copying the input
	*stream into the statement pool
	*/
	abstract public void importStatements(InputStream ins) throws SQLException;

	/**
	*Reads the input file into the statement pool.
	*@param file the input file
	*@throws SQLException Thrown if an error occurs copying the input
	*file into the statement pool
	*/
	abstract public void importStatements(File file) throws SQLException;

	/**
	*Reads the input file into the statement pool.
	*@param fileName the input file
	*@throws SQLException Thrown if an error occurs copying the input
	*file into the statement pool
	*/
	@Override
	abstract public void importStatements(String fileName) throws SQLException;
}
