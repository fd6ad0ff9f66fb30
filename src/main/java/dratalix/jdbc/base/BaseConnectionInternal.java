package dratalix.jdbc.base;

import java.sql.Connection;
import java.sql.SQLException;

import dratalix.jdbc.extensions.DDBulkLoad;

public interface BaseConnectionInternal
{
	/**
	 * Constant every implementation inherits.
	 */
	String footprint = "$Revision: #1 $";


/**
 * 	Returns the underlying connection object.
 */
public Connection getConnection() throws SQLException;


/**
 *	Returns the bulk load object.
 */
public DDBulkLoad getBulkLoad() throws SQLException;

/**
 * Counts for the most recent batch of updates on this connection.
 */
public int[] getUpdateCounts() throws SQLException;

public void setCatalog(String catalog) throws SQLException;

} // interface BaseConnectionInternal
