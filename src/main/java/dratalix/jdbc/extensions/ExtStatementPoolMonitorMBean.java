package dratalix.jdbc.extensions;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The management interface for the statement pool.  Provides access to
 * administrative module of the statement pool from the administration console.
 */
public interface ExtStatementPoolMonitorMBean {
	public static final String	footprint = "$Revision: #1 $";

	/**
	*Returns the pool entries for the current statement pool.
	*@return An ArrayList containing the pool entries
	*@throws SQLException Thrown if an error occurs retrieving pool entries
	*/
	abstract public ArrayList poolEntries(int timeUnit, int offset, int timeUnitCode) throws SQLException;

	/**
	*Indicates if the statement pool is frozen or not
	*@return boolean Flag indicating if the pool is frozen
	*/
	abstract public boolean isFrozen();

	/**
	*Resets hit/miss count for pooled statements
	*/
	abstract public void resetCounts();

	/**
	*Sets the frozen state of the statement pool
	*/
	abstract public void setFrozen(boolean isFrozen);

	/**
	*Returns the pool monitor default name
	*/
	abstract public String getName();

	/**
	*Returns the current pool size
	*/
	abstract public int getCurrentSize();

	/**
	*Returns the total number of cache hits
	*/
	abstract public long getHitCount();

	/**
	*Returns the total number of cache misses
	*/
	abstract public long getMissCount();

	/**
	*Returns the pool's max size
	*/
	abstract public int getMaxSize();

	/**
	*Sets the pool's max size
	*/
	abstract public void setMaxSize(int maxSize);

	/**
	*Exports the statement pool to a file
	*/
	abstract public void exportStatements(String fileName) throws SQLException;

	/**
	*Imports a file into to the statement pool
	*/
	abstract public void importStatements(String fileName) throws SQLException;

	/**
	*Clears the statement pool
	*/
	abstract public void emptyPool();
}
