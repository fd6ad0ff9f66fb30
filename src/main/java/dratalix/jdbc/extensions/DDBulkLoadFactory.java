package dratalix.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

import dratalix.jdbc.base.BaseConnectionInternal;
import dratalix.jdbc.mongodbbase.BaseMessages;

/**
 * DDBulkLoadFactory is a factory class for acquiring instances of the DDBulkLoad object.
 * 
 * <p>Applications use <code>DDBulkLoadFactory</code> methods to obtain instances of the
 * DDBulkLoad object. The DDBulkLoad provides a common API for
 * the performance-improving bulk-loading process.
 * 
 * <p>The bulk loading API allows an application to load/extract data to/from a file
 * using a specified format.
 * 
 */
public final class DDBulkLoadFactory
{
    /**
     * A revision marker only, with no effect on behaviour.
     */
    static final String		footprint = "$Revision: #1 $";

	/**
	 * Get an instance of an object implementing the DDBulkLoad API.
	 * @param conn the Connection object to provide a communications channel
	 * to the server. This must be a connection of this driver, as some of the
	 * methods of the DDBulkLoad object require driver extensions to the JDBC API.
	 * @return an object implementing the DDBulkLoad API for the underlying driver
	 * @throws SQLException if the conn object is null, closed or not a connection of this driver.
	 */
	public final static DDBulkLoad getInstance(Connection conn) throws SQLException
	{
		int					errorCode = 0;
		
		if (conn == null)
			{
				errorCode = 6164;
			}
		else if (conn.isClosed())
			{
				errorCode = 6166;
			}
		else if (!(conn instanceof BaseConnectionInternal))
			{
				errorCode = 6165;
			}
		
		// If no errors then call the internal getBulkLoad() otherwise throw an error
		
		if (errorCode == 0)
			{
				// This cast is sound only because of the instanceof check above.
				return(((BaseConnectionInternal)conn).getBulkLoad());
			}
		else
			{
				BaseMessages	msgs = new BaseMessages();
				// Every failure uses SQLSTATE HY000, and the text is chosen by the error code.
				throw new SQLException(msgs.getMessage(errorCode, null, false), "HY000");
			}
	}
}
