/*
 * Holds the user's connection options and the server details learned from a wire connection. Most
 * options are plain fields with paired setters and getters. The host list is filled by addHost and
 * drained by pickHost, which removes each entry it returns. readServerVersion asks a
 * WireConnection for the server's version string and folds it through parseVersion into one
 * number, kept alongside the string.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireConnection;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * All user settings that can be set using this JDBC driver
 * version of the MongoDB.
 *
 */
public class ConnectionSettings {
    static private String revision = "$Revision: #11 $";


    
    // Instance Fields
    
    private String user;



    private boolean ssl;
    

    private boolean authEnabled;
    
    private boolean retryWrites;
    
    private ArrayList<String> hostList;
    
    private String database;

    /**
     * Created on the first pickHost call that finds hosts and reused afterwards; it stays null
     * until then.
     */
    SecureRandom random;
    
    private int timeout;
	
	private int poolSize;
	
	private int maxPoolSize;
	
    public static final int MAX_RETRY_COUNT = 3;
    

    
    // Initialization

    public ConnectionSettings() {       
    }

    // Instance methods
    
    public void setUser(String value) {
        user = value;
    }
    
    public String getUser() {
        return user;
    }
    
    public void setSsl(boolean value) {
        ssl = value;
    }
    
    public boolean isSsl() {
        return ssl;
    }
    
    public void setAuthEnabled(boolean value) {
        authEnabled = value;
    }
    
    public boolean isAuthEnabled() {
        return authEnabled;
    }
    
    public void setRetryWrites(boolean value){
    	retryWrites = value;
    }
    
    public boolean isRetryWrites() {
        return retryWrites;
    }

    public void setTimeout(int value){
    	timeout = value;
    }
    
    public int getTimeout() {
        return timeout;
    }

    public void setPoolSize(int value){
    	poolSize = value;
    }
    
    public int getPoolSize() {
        return poolSize;
    }

    public void setMaxPoolSize(int value){
    	maxPoolSize = value;
    }
    
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Append the name of a Mongo Database instance
     * to the host list.
     * @param name a valid host possibility
     */
    public void addHost(String name) {
        // A name equal to the database name, ignoring case, is dropped; while no database is set
        // nothing is dropped, because equalsIgnoreCase returns false for null. The check uses the
        // database set at call time, so hosts added before setDatabase are kept.
        if (name.equalsIgnoreCase(database)) {
            return;
        }
        // The list is created lazily, so pickHost treats a null list as having no hosts.
        if (hostList==null){
            hostList = new ArrayList<String>();
        }
        hostList.add(name);
    }

    /**
     * Find and remove an arbitrary host from the host list.
     * @return a valid host possibility (possibly <code>null</code>).
     */
    public String pickHost() {
        if (hostList==null) {
            return null;
        }
        int limit = hostList.size();
        if (limit==0) {
            return null;
        }
        // If the SHA1PRNG generator can't be obtained, the exception is swallowed and index stays
        // 0, so the first host in the list is taken.
        int index = 0;
        try {
            if(random == null) {
                random = SecureRandom.getInstance("SHA1PRNG");
            }
            index = Math.abs(random.nextInt()) % limit;
        }
        catch( Exception e ) {
            // ignore
        }
        // Removing the host means repeated calls walk through the list without returning the same
        // entry twice, and return null once it is empty.
        return hostList.remove(index);
    }

    public void setDatabase(String value) {
        database = value;
    }
    
    public String getDatabase() {
        return database;
    }
    
    private String serverVersion = null;
    private long serverVersionNumber = 0;

    public static final long VERSION_2_2 = 20200;
    public static final long VERSION_3_1 = 20301;
    public static final long VERSION_4_0 = 20400;
    public static final long VERSION_4_2 = 20600;
    public static final long VERSION_5_0 = 30000;
    public static final long VERSION_5_2 = 30200;
    public static final long VERSION_6_0 = 40000;
    public static final long VERSION_6_2 = 40201;

    public String getServerVersion() {
        return serverVersion;
    }

    public long getServerVersionNumber() {
        return serverVersionNumber;
    }
    
    public void accept(WireConnection wire) throws SqlException {
        wire.readIsMaster(this);
    }
    
    public void readServerVersion(WireConnection wire) throws SqlException {       
        serverVersion = wire.getServerVersion();
        int[] values = parseVersion( serverVersion );
        // Packs the three parts as major*10000 + minor*100 + revision, so "4.2.1" gives 40000 +
        // 200 + 1 = 40201; parts that were not parsed count as 0.
        serverVersionNumber = values[0] * 10000 +
                              values[1] * 100 +
                              values[2];
    }

    /**
     * @param version
     * @return array of int {major, minor, revision}
     */
    public static int[] parseVersion( String version )
    {
        int[] result = new int[3];
        try
        {
            int pos1 = 0;
            int pos2 = 0;
            // Reads up to three dot-separated parts; once the end of the string is reached the
            // remaining slots keep 0, so "4.2" yields {4, 2, 0}.
            for( int i = 0; i < 3 ; i += 1 )
            {
                if( pos2 < version.length() )
                {
                    pos2 = version.indexOf( '.', pos1 );
                    if( pos2 == -1 )
                        pos2 = version.length();    // take rest of string
                    result[i] = Integer.parseInt( version.substring( pos1, pos2 ) );
                    pos1 = pos2 + 1;
                }
            }
        }
        catch( Exception e )
        {
            // A part that is not a plain integer, such as "1-rc0" in "4.2.1-rc0", stops parsing:
            // parts already read are kept, giving {4, 2, 0}. A null version gives all zeros. The
            // failure is logged only when the CONFIG level is enabled.
            if(ErrorFactory.logger.isLoggable(Level.CONFIG))
            {
                ErrorFactory.logger.logp(Level.CONFIG,
                                ErrorFactory.logger.getName(),
                                "MongoDBMetaData.parseDatabaseVersionNumber",
                                "Unable to parse: " + version, e);
            }
        }
        return result;
    }
}
