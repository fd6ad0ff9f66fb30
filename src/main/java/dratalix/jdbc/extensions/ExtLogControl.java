package dratalix.jdbc.extensions;

/**
 * ExtLogControl is an interface class implemented optionally by a driver
 * that controls logging for multiple connections such as occurs in connection
 * pooling or a single connection to a database
 */

public interface ExtLogControl
{
	public static final String footprint = "$Revision: #1 $";

	/**
	 * Enable / disable logging for the Driver, DataSource, or PooledConnection.
	 *
	 * @param enable true to enable logging, false to disable it.
	 */
	void setEnableLogging(boolean enable);

	/**
	 * Get whether logging is enabled for the Driver, DataSource, or PooledConnection
	 *
	 * @return true if logging is enabled, false otherwise.
	 */
	boolean getEnableLogging();
}
