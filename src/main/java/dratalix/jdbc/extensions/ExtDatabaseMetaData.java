/*
 * Declares int-valued queries for the maximum length of each client information field (application
 * name, host name, user, accounting info, program ID, action, ID and module), each able to throw
 * SQLException.
 */
package dratalix.jdbc.extensions;

import java.sql.SQLException;

public interface ExtDatabaseMetaData
{

    public static final String	footprint = "$Revision: #1 $";

    public int getClientApplicationNameLength() throws SQLException;

    public int getClientHostNameLength() throws SQLException;

    public int getClientUserLength() throws SQLException;

    public int getClientAccountingInfoLength() throws SQLException;

    public int getClientProgramIDLength() throws SQLException;

    public int getClientActionLength() throws SQLException;

    public int getClientIDLength() throws SQLException;

    public int getClientModuleLength() throws SQLException;
}
