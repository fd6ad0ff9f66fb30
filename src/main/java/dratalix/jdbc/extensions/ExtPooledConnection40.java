package dratalix.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * This extensions interface provides access to functionality provided by a standard connection but 
 * that is not available through the javax.sql.PooledConnection interface.
 */
public interface ExtPooledConnection40 {
	public static final String footprint = "$Revision: #1 $";

	/**
	 * Constructs an object that implements NClob interface.
	 * @return An empty NClob object.
	 * @throws SQLException if an error occurs while trying to
	 * create the object.
	 */
	NClob createNClob() throws SQLException;

	/**
	 * Constructs an object that implements SQLXML interface.
	 * @return An empty SQLXML object.
	 * @throws SQLException if an error occurs while trying to
	 * create the object.
	 */
	SQLXML createSQLXML() throws SQLException;
}
