/*
 * Declares current-user access and NClob and SQLXML creation for a pooled connection; it repeats
 * the two factory methods of ExtPooledConnection40 without extending it.
 */
package dratalix.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public interface ExtPooledConnection {
	public static final String footprint = "$Revision: #2 $";

	public String getCurrentUser() throws SQLException;

	public void setCurrentUser(String userName) throws SQLException;

	public NClob createNClob() throws SQLException;

	public SQLXML createSQLXML() throws SQLException;
}
