package dratalix.jdbc.extensions;

import java.sql.SQLException;

/**
 * A data source that also exposes its credentials.
 */
public interface ExtDataSource
{
    public static final String	footprint = "$Revision: #1 $";

  /**
	Retrieves the user name used to connect to the database from the data
    source.

	@return the user name used to connect to the database
   */
    public String getUser();

  /**
	Retrieves the password used to connect to the database from the data
    source.

	@return the password used to connect to the database
   */
    public String getPassword();

  /**
	Create the user name used by the driver.

	@param inputUserName The user name from the connection request.
	@return The user name to log in.
	@exception SQLException If an error occurs.
   */
    public String getAuthenticatedUser(String inputUserName) throws SQLException;
}
