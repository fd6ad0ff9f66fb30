package dratalix.mongodbcloud.adapter.mongodb;

import java.util.HashMap;

import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * The session options of the MongoDB back end: where the server is, how to reach it (TLS, read
 * preference, cluster) and who logs in, plus how queries are pushed down. They are parsed from
 * the map's session options followed by the connection string, so every key a connection
 * string may carry is in the key map. The identity of the source (getSourceName) is the server
 * address alone; credentials are never part of it.
 */
public class MongoDbProperties extends RefreshOptions {
    /**
     * The revision string is a plain static field; nothing in this class reads it.
     */
    static String revision = "$Revision: #1 $";

    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_DATABASE = "databasename";
    public static final String KEY_AUTH_DATABASE = "authdatabase";
    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTH_MECHANISM = "authenticationmethod";
    public static final String KEY_AUTH_REQUIRED = "authrequired";
    public static final String KEY_CREDENTIAL_SOURCE = "credentialsource";
    public static final String KEY_SERVICE_PRINCIPAL = "serviceprincipalname";
    public static final String KEY_REALM = "realm";
    public static final String KEY_ENCRYPTION = "encryptionmethod";
    public static final String KEY_VALIDATE_CERTIFICATE = "validateservercertificate";
    public static final String KEY_KEYSTORE = "keystore";
    public static final String KEY_KEYSTORE_PASSWORD = "keystorepassword";
    public static final String KEY_KEY_PASSWORD = "keypassword";
    public static final String KEY_TRUSTSTORE = "truststore";
    public static final String KEY_TRUSTSTORE_PASSWORD = "truststorepassword";
    public static final String KEY_HOST_IN_CERTIFICATE = "hostnameincertificate";
    public static final String KEY_TCP_LINGER = "tcpsocketlinger";
    public static final String KEY_READ_PREFERENCE = "readpreference";
    public static final String KEY_CLUSTER_MEMBERS = "clustermembercount";
    public static final String KEY_PUSHDOWN = "pushdownlevel";
    public static final String KEY_QUERY_MODE = "querymode";
    public static final String KEY_DEPTH_LIMIT = "depthlimit";
    /** Accepted here because MetaDatabase takes it from the connection string into the config options. */
    public static final String KEY_SCHEMA_FILTER = MetaDataOptions.KEY_SCHEMA_FILTER;

    /**
     * This port is used when neither the port option nor its "portnumber" alias is given.
     */
    public static final int DEFAULT_PORT = 27017;

    /**
     * The key map is shared by every instance and filled once by the static block below. Each
     * alias maps to its canonical key, so "servername", "hostname" and "host" all set the host.
     */
    private static final HashMap<String, String> KEYS = new HashMap<String, String>();

    static {
        // The base class's refresh options go into the same map, so both sets of options are
        // parsed from one text.
        addRefreshKeys(KEYS);
        addKey(KEYS, KEY_HOST);
        addAlias(KEYS, "servername", KEY_HOST);
        addAlias(KEYS, "hostname", KEY_HOST);
        addKey(KEYS, KEY_PORT);
        addAlias(KEYS, "portnumber", KEY_PORT);
        addKey(KEYS, KEY_DATABASE);
        addAlias(KEYS, "database", KEY_DATABASE);
        addKey(KEYS, KEY_AUTH_DATABASE);
        addKey(KEYS, KEY_USER);
        addAlias(KEYS, "userid", KEY_USER);
        addKey(KEYS, KEY_PASSWORD);
        addKey(KEYS, KEY_AUTH_MECHANISM);
        addAlias(KEYS, "authmechanism", KEY_AUTH_MECHANISM);
        addKey(KEYS, KEY_AUTH_REQUIRED);
        addKey(KEYS, KEY_CREDENTIAL_SOURCE);
        addKey(KEYS, KEY_SERVICE_PRINCIPAL);
        addAlias(KEYS, "servicename", KEY_SERVICE_PRINCIPAL);
        addKey(KEYS, KEY_REALM);
        addKey(KEYS, KEY_ENCRYPTION);
        addKey(KEYS, KEY_VALIDATE_CERTIFICATE);
        addKey(KEYS, KEY_KEYSTORE);
        addKey(KEYS, KEY_KEYSTORE_PASSWORD);
        addKey(KEYS, KEY_KEY_PASSWORD);
        addKey(KEYS, KEY_TRUSTSTORE);
        addKey(KEYS, KEY_TRUSTSTORE_PASSWORD);
        addKey(KEYS, KEY_HOST_IN_CERTIFICATE);
        addKey(KEYS, KEY_TCP_LINGER);
        addKey(KEYS, KEY_READ_PREFERENCE);
        addKey(KEYS, KEY_CLUSTER_MEMBERS);
        addKey(KEYS, KEY_PUSHDOWN);
        addKey(KEYS, KEY_QUERY_MODE);
        addKey(KEYS, KEY_DEPTH_LIMIT);
        addKey(KEYS, KEY_SCHEMA_FILTER);
    }

    private String host;
    private int port;
    private String loginDatabase;
    private String authDatabase;
    private String user;
    private String password;
    private String authMechanism;
    private boolean authRequired;
    private String credentialSource;
    private String servicePrincipalName;
    private String realm;
    private String transportMode;
    private boolean validateServerCertificate;
    private String keyStore;
    private String keyStorePassword;
    private String keyPassword;
    private String trustStore;
    private String trustStorePassword;
    private String hostNameInCertificate;
    private int tcpSocketLinger;
    private String readPreference;
    private int clusterMemberCount;
    private int pushdownLevel;
    private int queryMode;
    private int depthLimit;

    /**
     * The fields are filled by applySettings once the base constructor has taken the text, so they
     * hold the parsed values or the defaults.
     */
    public MongoDbProperties(String text, ExceptionFactory errors) throws SqlException {
        super(KEYS, text, errors);
        applySettings();
    }

    /**
     * Every key of the map is consumed, so nothing but empty entries goes to the remainder.
     */
    @Override
    protected boolean acceptsKey(String key) {
        return true;
    }

    @Override
    protected void applySettings() throws SqlException {
        // The base settings come first, so the refresh options are set even when a value below
        // fails to parse.
        super.applySettings();
        host = getStringOr(KEY_HOST, "localhost");
        port = getIntValue(KEY_PORT, DEFAULT_PORT);
        loginDatabase = getStringOr(KEY_DATABASE, "");
        // "$external" is the MongoDB database that holds externally managed credentials.
        authDatabase = getStringOr(KEY_AUTH_DATABASE, "$external");
        user = getStringOr(KEY_USER, "");
        password = getStringOr(KEY_PASSWORD, "");
        authMechanism = getStringOr(KEY_AUTH_MECHANISM, "");
        authRequired = getBooleanValue(KEY_AUTH_REQUIRED, false);
        // The value is upper-cased here, so comparisons against "USER" do not depend on how the
        // option was written.
        credentialSource = getStringOr(KEY_CREDENTIAL_SOURCE, "USER").toUpperCase();
        servicePrincipalName = getStringOr(KEY_SERVICE_PRINCIPAL, "");
        realm = getStringOr(KEY_REALM, "");
        // The default "noEncryption" is not "ssl", so without this option SocketConnection opens a
        // plain socket.
        transportMode = getStringOr(KEY_ENCRYPTION, "noEncryption");
        // Certificate validation is on unless the option turns it off.
        validateServerCertificate = getBooleanValue(KEY_VALIDATE_CERTIFICATE, true);
        keyStore = getStringOr(KEY_KEYSTORE, "");
        keyStorePassword = getStringOr(KEY_KEYSTORE_PASSWORD, "");
        keyPassword = getStringOr(KEY_KEY_PASSWORD, "");
        trustStore = getStringOr(KEY_TRUSTSTORE, "");
        trustStorePassword = getStringOr(KEY_TRUSTSTORE_PASSWORD, "");
        hostNameInCertificate = getStringOr(KEY_HOST_IN_CERTIFICATE, "");
        tcpSocketLinger = getIntValue(KEY_TCP_LINGER, 0);
        readPreference = getStringOr(KEY_READ_PREFERENCE, "primary");
        // Without the option, 7 cluster members are assumed.
        clusterMemberCount = getIntValue(KEY_CLUSTER_MEMBERS, 7);
        // Push-down and query mode both default to MODE_WHERE; 0 turns each of them off.
        pushdownLevel = getIntValue(KEY_PUSHDOWN, MongoDbExpressionGenerator.MODE_WHERE);
        queryMode = getIntValue(KEY_QUERY_MODE, MongoDbExpressionGenerator.MODE_WHERE);
        depthLimit = getIntValue(KEY_DEPTH_LIMIT, 0);
    }

    /**
     * The server address, e.g. "host=localhost;port=27017;": two connections with the same
     * address read the same source.
     */
    @Override
    public String getSourceName() {
        // The address ends in ";" so getOptionSummary can append further options directly.
        return KEY_HOST + "=" + host + ";" + KEY_PORT + "=" + port + ";";
    }

    /**
     * The options worth logging; the password is left out.
     */
    public String getOptionSummary() {
        // The user name is included, but the password and the key-store and trust-store passwords
        // are not.
        return getSourceName() + KEY_DATABASE + "=" + loginDatabase + ";" + KEY_USER + "=" + user + ";"
                + KEY_AUTH_MECHANISM + "=" + authMechanism + ";" + KEY_ENCRYPTION + "=" + transportMode + ";"
                + KEY_READ_PREFERENCE + "=" + readPreference + ";" + KEY_PUSHDOWN + "=" + pushdownLevel + ";"
                + KEY_QUERY_MODE + "=" + queryMode + ";" + KEY_DEPTH_LIMIT + "=" + depthLimit + ";";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The host the Kerberos service principal is built for. */
    public String getHostName() {
        // This returns the same field as getHost.
        return host;
    }

    /**
     * The encryption in use: the encryptionmethod option ("ssl" for TLS) until a retry over TLS
     * changes it.
     */
    public String getTransportMode() {
        return transportMode;
    }

    /**
     * getTransportMode and getEncryptionMethod read the same field, so this also changes whether a
     * new SocketConnection uses TLS.
     */
    public void setTransportMode(String mode) {
        transportMode = mode;
    }

    public String getEncryptionMethod() {
        return transportMode;
    }

    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    /**
     * getServiceName reads the same field, so it sees the new name too.
     */
    public void setServicePrincipalName(String name) {
        servicePrincipalName = name;
    }

    public String getServiceName() {
        return servicePrincipalName;
    }

    public String getRealm() {
        return realm;
    }

    public String getAuthMechanism() {
        return authMechanism;
    }

    public String getReadPreference() {
        return readPreference;
    }

    public int getClusterMemberCount() {
        return clusterMemberCount;
    }

    public String getLoginDatabase() {
        return loginDatabase;
    }

    /**
     * This overwrites the database taken from the options for the rest of the session.
     */
    public void setLoginDatabase(String name) {
        loginDatabase = name;
    }

    public String getAuthDatabase() {
        return authDatabase;
    }

    public String getUser() {
        return user;
    }

    /**
     * This returns the same field as getUser.
     */
    public String getUserName() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /** Where the credentials come from, upper case: "USER" for the user and password options. */
    public String getCredentialSource() {
        return credentialSource;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    /** 0 turns the push-down of conditions off. */
    public int getPushdownLevel() {
        return pushdownLevel;
    }

    /** 0 turns the generation of a filter for a query without a pushed-down one off. */
    public int getQueryMode() {
        return queryMode;
    }

    /** The number of documents asked for per batch; 0 leaves it to the server. */
    public int getDepthLimit() {
        return depthLimit;
    }

    public void setDepthLimit(int limit) {
        depthLimit = limit;
    }

    public int getTcpSocketLinger() {
        return tcpSocketLinger;
    }

    public boolean isValidateServerCertificate() {
        return validateServerCertificate;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getHostNameInCertificate() {
        return hostNameInCertificate;
    }
}
