/*
 * Declares connection features beyond java.sql.Connection: client and application identity
 * strings, switching the current user by name or by JAAS Subject, statement pool monitoring, named
 * attributes, struct and array creation, character set queries and a network timeout.
 */
package dratalix.jdbc.extensions;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Properties;

import javax.security.auth.Subject;

public interface ExtConnection
{
    public static final String	footprint = "$Revision: #1 $";

    public void setClientApplicationName(String value) throws SQLException;
    public String getClientApplicationName() throws SQLException;
    public void setApplicationName(String value) throws SQLException;
    public String getApplicationName() throws SQLException;
    public void setClientHostName(String value) throws SQLException;
    public String getClientHostName() throws SQLException;
    public void setClientUser(String value) throws SQLException;
    public String getClientUser() throws SQLException;
    public void setClientAccountingInfo(String value) throws SQLException;
    public String getClientAccountingInfo() throws SQLException;
    public void setAccountingInfo(String value) throws SQLException;
    public String getAccountingInfo() throws SQLException;

    public void setClientProgramID(String value) throws SQLException;
    public String getClientProgramID() throws SQLException;
    public void setProgramID(String value) throws SQLException;
    public String getProgramID() throws SQLException;
    public void abortConnection() throws SQLException;
    public String getCurrentUser() throws SQLException;
    public void setCurrentUser(String user) throws SQLException;
    /**
     * The user can be switched by a String name or a Subject, each with optional Properties;
     * resetUser returns to the original login.
     */
    public void setCurrentUser(String user, Properties info) throws SQLException;
    public void setCurrentUser(Subject user) throws SQLException;
    public void setCurrentUser(Subject user, Properties info) throws SQLException;
    public void resetUser() throws SQLException;
    public boolean supportsReauthentication() throws SQLException;
    /**
     * Returns the abstract ExtStatementPoolMonitor, whose import, export, freeze and size methods
     * act on this connection's pool.
     */
    public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException;
    public void setAttribute(String name, Object value) throws SQLException;
    public Object getAttribute(String name) throws SQLException;
    /**
     * Take the same arguments as the matching java.sql.Connection factory methods.
     */
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException;
    public Array createArray(String typeName, Object[] elements) throws SQLException;
    public String getCommunicationCharset() throws SQLException;
    public String getUnicodeCommunicationCharset() throws SQLException;
    public int getNetworkTimeout() throws SQLException;
    /**
     * Per the parameter name, the timeout is in milliseconds.
     */
    public void setNetworkTimeout(int milliseconds) throws SQLException;
}
