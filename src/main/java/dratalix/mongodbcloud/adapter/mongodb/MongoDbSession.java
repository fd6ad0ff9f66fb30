package dratalix.mongodbcloud.adapter.mongodb;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

import dratalix.mongodbcloud.adapter.AbstractCursor;
import dratalix.mongodbcloud.adapter.AbstractTable;
import dratalix.mongodbcloud.adapter.BoundResult;
import dratalix.mongodbcloud.adapter.Command;
import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.Cursor;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.adapter.ResultBatch;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnDescriptor;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MapDefinition;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.MetaTableRef;
import dratalix.mongodbcloud.adapter.metadata.NameNormalizer;
import dratalix.mongodbcloud.adapter.metadata.NamedDefinition;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.SchemaMetadata;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.adapter.mongodb.network.ConnectionOwner;
import dratalix.mongodbcloud.adapter.mongodb.network.SocketConnection;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.Authenticator;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.DocumentElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.StringElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireConnection;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireSortKey;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.adapter.query.QueryBlock;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaCatalog;
import dratalix.mongodbcloud.adapter.schematool.SchemaSource;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.ColumnNode;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.IdentifierNode;
import dratalix.mongodbcloud.sql.OrderByItem;
import dratalix.mongodbcloud.sql.SqlNode;
import dratalix.mongodbcloud.sql.lib.FileAccess;
import dratalix.mongodbcloud.sql.lib.LogRecorder;
import dratalix.mongodbcloud.sql.lib.ObjectStack;
import dratalix.mongodbcloud.sql.lib.TextBuffer;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.LogUtil;

/**
 * Session specific data and logic including access to the Mongo cursor.
 */
public class MongoDbSession extends DataAdapter
implements ConnectionOwner, SchemaSource, MongoMetadata {
	private static String REVISION = "$Revision: #29 $";

	private MongoDbDriver metaDataSource; // parent metadata object
	private MongoDbProperties options; // copy of options used to open session

	private ExceptionFactory errorFactory; // source of error reporters

	protected WireConnection wireConnection;
	private Authenticator authenticator;
	static final byte[] EMPTY_BYTES = new byte[0];

	/** Collects log text */
	public final LogRecorder logBuffer;

	/** Reusable char buffer */
	private char charBuffer[] = EngineSession.INITIAL_CHARS;

	/** Reusable byte buffer */
	private byte byteBuffer[] = EMPTY_BYTES;

	/** Reusable string builder */
	StringBuilder stringBuffer = new StringBuilder(2048);

	/** Reusable text buffer */
	TextBuffer textBuffer;

	/** Values copied from the connection options: */
	int fetchSize;
	int pageSize;
	double threshold;
	boolean useSsl;
	int connectTimeout;
	int socketTimeout;

	static final int MAX_BUFFER_SIZE = 4000;

	String hostName;

	boolean escapeNames;

	String normalizeMode;

	String nativeFileName;

	/** The config options, read by sampling through the MongoMetadata methods */
	MetaDataOptions configOptions;

	/* database name */
	String databaseName;

	MongoDatabase database;

	/** Contains a description of the database server */
	ServerStatus serverStatus;

	/** Generates BSON for pushed-down expressions */
	MongoDbExpressionGenerator expressionGenerator;

	/** The "query" wrapper a find reuses, and the $readPreference sent beside it */
	public DocumentElement pendingField;
	public DocumentElement readPreferenceField;

	/** This contains authentication properties */
	Boolean authEnabled = null; // Global session auth state
	boolean authRequested = false; // true if user says authentication is
	// required
	boolean authForced = false; // true if user wants authentication now
	// (forced)

	StatsCollector statsCollector;
	boolean statsEnabled;

	/** The databases and collections the schemafilter option lets discovery see */
	SchemaFilters schemaFilters;

	/** This stores authentication and db access properties */
	private HashMap<String, Boolean[]> dbAccessEntries;

	// Struct values are as follows:
	// [0] true means user is authenticated to this database
	// [1] user has read access to this database
	// other values in the array should be ignored
	private static final int

			ACCESS_UNKNOWN = 0, ACCESS_LOGIN = 1, ACCESS_READ = 2;

	/** Lazily created random source */
	protected SecureRandom secureRandom;

	String nameSeparator;

	/* Cached schema catalog */
	SchemaCatalog schemaCache;

	/** Values for the JDBC style accessors */
	public long rowCount;
	public int chunkSize;
	public int batchSize;
	public int retryCount;
	public int flushInterval;

	/**
	 * true while a connection opened by this session is in use.
	 */
	boolean explicitConnection;

	private static final String NO_METADATA = "GET_STATS",
			ENABLE_STATS = "ENABLE_STATS";

	private static final NamedDefinition[] NO_METADATA_ARRAY = {
			procedure(NO_METADATA), procedure(ENABLE_STATS) };

	private static NamedDefinition procedure(String name) {
		NamedDefinition definition = new NamedDefinition();
		definition.setName(name);
		return definition;
	}

	/**
	 * Creates a session for the given driver and options.
	 */
	public MongoDbSession(MongoDbDriver driver, SessionState sessionState,
			MongoDbProperties options, MetaDatabase metaDatabase) {
		super(sessionState, metaDatabase);
		this.metaDataSource = driver;
		this.options = options;
		this.errorFactory = metaDataSource.getHelper();
		nameSeparator = "_";
		escapeNames = true;
		statsCollector = new StatsCollector();
		logBuffer = new LogRecorder(logger);
		super.readOnly = true;
	}

	/**
	 * Creates a database connection to the given host and port.
	 */
	public WireConnection openConnection(
			String masterHost, int masterPort)
					throws DriverException {
		// The socket timeout option is in seconds; 0 waits without limit.
		SocketConnection connectObject = new SocketConnection(this,
				masterHost, masterPort, socketTimeout * 1000);
		explicitConnection = true;
		return new WireConnection(this,
				connectObject);
	}

	/**
	 * Parse a host name into host:port.
	 */
	public WireConnection openConnectionFromHost(
			String hostName) throws DriverException {
		// Expects "host:port". A name without a colon fails on split[1], and a non-numeric port
		// makes parseInt throw NumberFormatException instead of a DriverException.
		String[] split = hostName.split(":");
		return openConnection(split[0], Integer.parseInt(split[1]));
	}

	/**
	 * Apply connection properties and open the session.
	 */
	@Override
	public void applyOptions(ConnectionOptions jopts)
			throws DriverException {
		MetaDataOptions
		options = (MetaDataOptions) jopts;
		if (logger.isLoggable(Level.FINE)) {
			logBuffer.reset();
			logBuffer.add("sessionOptions", this.options.getOptionSummary());
			LogUtil.log(Level.FINE, logger,
					"MongoDBSession.open", logBuffer.toString());
		}

		// copy connection options to session immediate area:
		fetchSize = options.getFetchSize();
		pageSize = options.getPageSize();
		escapeNames = options.getEscapeNames();
		threshold = options.getThreshold();
		useSsl = options.getUseSsl();
		connectTimeout = options.getConnectTimeout();
		socketTimeout = options.getSocketTimeout();
		hostName = options.getHostName();
		normalizeMode = options.getNormalizeMode();
		nativeFileName = options.getNativeFileName();
		configOptions = options;
		databaseName = options.getDatabaseName();
		database = new MongoDatabase(this,
				databaseName);
		schemaFilters = new SchemaFilters(this, options.getSchemaFilter());
		// A connection already opened explicitly through openConnection is reused, not replaced.
		if (false == explicitConnection) {
			wireConnection = openConnection(getOptions().getHost(),
					getOptions().getPort());
		}
		serverStatus = new ServerStatus();

		/** Get the server status. */
		try {
			serverStatus.load(wireConnection);
		} catch (DriverException E) {
			retryWithSsl(E);
			serverStatus.load(wireConnection);
		}

		// Server selection can replace wireConnection and serverStatus, so the detail load must come
		// after it, on the final connection.
		selectServer();
		serverStatus.loadDetails(wireConnection);
		// Access setup reads authEnabled, which its first round trip (selecting "admin") sets
		// through setAuthEnabled. The authenticator is made only when a database needs it.
		setupNativeDatabaseAccess(super.schema.getMapConfig(),
				super.tableInfo);
		if (super.tableInfo != null) {
			MongoDbMetaData md = (MongoDbMetaData) super.tableInfo
					.getNativeMetadata();
			md.setServerVersion(serverStatus.getVersion());
		}
	}

	/**
	 * Reconnect using SSL after a failed first contact, if authentication was
	 * requested and the connection is not already using SSL. Otherwise the
	 * given error is rethrown.
	 */
	private final void retryWithSsl(DriverException E)
			throws DriverException {
		// Only a first contact made with authentication requested, over a non-SSL channel, is
		// retried. Every other failure goes back to the caller unchanged.
		if (true != authRequested
				|| true == wireConnection.channel.useSsl) {
			throw E;
		}
		MongoDbProperties
		props = options; // copy of user's original options
		/** Temporarily switch the transport mode to ssl. */
		String savedMode = props.getTransportMode();
		// The options object is shared with the session, so the transport mode is changed only
		// around the open call and then restored. If openConnection throws, the mode stays "ssl".
		props.setTransportMode("ssl");
		wireConnection = openConnection(props.getHost(),
				props.getPort());
		props.setTransportMode(savedMode); // switch back to what user requested
		// Selecting "admin" makes the new SSL channel carry a round trip, so a dead connection
		// fails here instead of on the next status load.
		wireConnection.selectDatabase("admin"); // verify ssl connection is good
	}

	/**
	 * Set the kerberos service principal name for the given host:port server.
	 */
	private final void configureKerberos(String serverName) throws DriverException {
		String kerberosName = options
				.getServicePrincipalName();
		int port;

		// The host part is everything before the first colon. For example, "db1:27017" gives
		// "mongodb/db1" when no principal is configured.
		if (-1 == (port = serverName.indexOf((int) ':'))) {
			throw errorFactory
			.invalidOption("Mongo node name is not in host:port format");
		}
		if (null == kerberosName || 0 == kerberosName.length()) {
			kerberosName = "mongodb/" + serverName.substring(0, port);
		} else {
			int stop = kerberosName.indexOf((int) '/');
			if (0 > stop) {
				throw errorFactory
				.invalidOption("Service Principle Name has invaild syntax. No service name found");
			}
			// A configured principal keeps its service part through the slash, and its host is
			// replaced by the node's host. For example, "svc/old" with "db2:27017" gives
			// "svc/db2".
			kerberosName = kerberosName.substring(0, stop + 1)
					+ serverName.substring(0, port);
		}
		options
		.setServicePrincipalName(kerberosName);
		
	}

	/**
	 * If the current server does not fit the read preference, try the cluster
	 * members until one fits. A server of the other type is kept as a fallback
	 * when the preference allows it; if none is usable an error is thrown.
	 * 
	 * @throws DriverException
	 **/
	final void selectServer() throws DriverException {
		boolean krbEnabled = getOptions().getAuthMechanism()
				.equalsIgnoreCase("kerberos");
		String prefName = getOptions().getReadPreference()
				.toLowerCase();
		int rank = rankServer(serverStatus,
				prefName);
		if (!isPositiveRank(rank)) {
			// the current server is unusable: close it so another one is chosen
			if (isNegativeRank(rank)) {
				wireConnection.channel.close();
				wireConnection = null;
			}
			/** Try clusterMemberCount times at most */
			int retryCount = getOptions().getClusterMemberCount();
			boolean primaryAttempted = false;
			ServerStatus lastStatus = new ServerStatus();
			for (int i = 0; i < retryCount; i++) {
				String candidateServerName = prefName.startsWith("primary") ? serverStatus
						.getPrimaryHost()
						: serverStatus.getSecondaryHost();
				// When there is no host of the preferred type, the primary is tried once. A second
				// null ends the loop, so the loop cannot spin on an empty cluster.
				if (null == candidateServerName) {
					if (primaryAttempted) {
						break;
					}
					primaryAttempted = true;
					candidateServerName = serverStatus.getPrimaryHost();
				}
				try {
					// candidate is the connection being tried; this.wireConnection stays the
					// session's current connection until a candidate replaces it.
					WireConnection candidate = this
							.openConnectionFromHost(candidateServerName);
					if (krbEnabled) {
						configureKerberos(candidateServerName);
					}
					candidate.readStatus(lastStatus);
					// The candidate ranks 1 if it fits the preference, 0 if it is only a fallback,
					// and -1 if it cannot be used. For example, with "primaryPreferred" a
					// secondary ranks 0.
					rank = rankServer(lastStatus, prefName);
					// A fitting server replaces any held fallback. The fallback's channel is
					// closed before the swap so it is not leaked.
					if (isPositiveRank(rank)) {
						if (null != this.wireConnection) {
							this.wireConnection.channel.close();
						}
						this.wireConnection = candidate;
						serverStatus = lastStatus;
						break;
					}
					// The first fallback connection (rank 0) is kept only while no connection is
					// held. A fresh lastStatus is then allocated so later readStatus calls do not
					// overwrite the status now stored in serverStatus.
					if (null == this.wireConnection && isNonNegativeRank(rank)) {
						this.wireConnection = candidate;
						serverStatus = lastStatus;
						lastStatus = new ServerStatus();
					} else {
						candidate.channel.close();
					}
				} catch (Exception E) {
					// ignore, try another server
				}
			}
			if (null == this.wireConnection) {
				/**
				 * No acceptable servers found - throw exception with help string
				 * displayed
				 */
				throw errorFactory
				.noServerFound(prefName);
			}
		}
		// The $readPreference document is built from the lower-cased preference name, whichever
		// server was finally chosen. A query sends it beside its "query" wrapper.
		if (serverStatus.needsReadPreference()) {
			readPreferenceField = new DocumentElement("$readPreference");
			readPreferenceField.addChild(new StringElement("mode", prefName));
		}
	}

	/**
	 * Determine the desirability, by preferred type, of a mongo server.
	 * 
	 * @param wHosts
	 * The status of some host in the server replica set.
	 * 
	 * @param prefName
	 * Preferred read preference, {primary, secondary, ...},
	 * passed into a driver option
	 * 
	 * @return 1 if the server fits the read preference, 0 if it is of the
	 * other type but allowed as a fallback, -1 if it is not usable.
	 */
	static int rankServer(ServerStatus wHosts,
			String prefName) {
		// Names are matched by prefix, so "primaryPreferred" and "secondaryPreferred" take the
		// same branches as the exact names. Only the exact names refuse the other server type.
		if (prefName.startsWith("primary")) {
			if (wHosts.isPrimary()) {
				return 1;
			}
			if (wHosts.isSecondary() && !prefName.equals("primary")) {
				return 0;
			}
			return -1;
		}
		if (prefName.startsWith("secondary")) {
			if (wHosts.isSecondary()) {
				return 1;
			}
			if (wHosts.isPrimary() && !prefName.equals("secondary")) {
				return 0;
			}
			return -1;
		}
		// Any other preference, such as "nearest", accepts either a primary or a secondary.
		if (!wHosts.isPrimary() && !wHosts.isSecondary()) {
			return -1; // neither primary nor secondary
		}
		return 1;
	}

	/**
	 * A candidate server fits the read preference if its rank is greater than
	 * zero.
	 */
	static boolean isPositiveRank(int rank) {
		return rank > 0;
	}

	/**
	 * A candidate with a non-negative rank can be used as a fallback.
	 */
	static boolean isNonNegativeRank(int rank) {
		return rank >= 0;
	}

	/**
	 * Reject a candidate server if it has a negative rank.
	 */
	static boolean isNegativeRank(int rank) {
		return rank < 0;
	}

	/**
	 * Marks authentication as requested and applies the connection options.
	 * If the server has authentication enabled, the login database is
	 * authenticated immediately.
	 */
	public void openWithAuth(ConnectionOptions props,
			boolean forceAuth)
					throws DriverException {
		authRequested = true;
		authForced = forceAuth;
		applyOptions(props);
		// The comparison unboxes authEnabled, so it must be non-null by this point. applyOptions
		// is expected to have set it.
		if (true == authEnabled) {
			checkDatabaseAuth(getOptions().getLoginDatabase(),
					true);
		}
	}

	/**
	 * Set up read/write database access information read in from .native
	 * and/or .config files.
	 */
	public void setupNativeDatabaseAccess(
			MapDefinition mapMeta,
			SchemaMetadata sInfo)
					throws DriverException {
		wireConnection.selectDatabase("admin");
		ArrayList
		slist; // additional databases to authenticate
		NativeMetadata nmd;
		PackageMeta mappingPackage;
		String dbName;
		String loginDb;
		boolean loginDbSpecified = false;
		int mapSize;

		// The login name is upper-cased only for case-insensitive comparison. When a match is
		// found, the schema's own spelling is written back to the options.
		loginDb = getOptions().getLoginDatabase().toUpperCase();
		if (true == authEnabled) // only perform if auth is enabled for server
		{
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER,
						logger.getName(),
						"MongoDBSession.setupNativeDatabaseAccess",
						"AUTH: Authentication Enabled.");
			}
			// An empty password is rejected only when credentials come from the user. Other
			// credential sources, and Kerberos, which signs in with a ticket, may legitimately
			// have no password.
			String mechanism = getOptions().getAuthMechanism();
			if (getOptions().getPassword().equals("")
					&& getOptions()
					.getCredentialSource().equals("USER")
					&& !"kerberos".equalsIgnoreCase(mechanism)
					&& !"GSSAPI".equalsIgnoreCase(mechanism)) {
				throw errorFactory
				.authError("Authentication is required for this server. "
						+ "Please provide a "
						+ "password and try again.",
						18);
			}
			if (0 == loginDb.length()) {
				throw this.errorFactory
				.invalidOption("Authentication is enabled on this server.  "
						+ "A value for the Database connection option "
						+ "must be specified.");
			}

			// First attempt to authenticate admin database on the
			// server. Then gain access status for the login database.
			checkDatabaseAuth("admin", false);

			if (null != mapMeta) {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(
							Level.FINER,
							logger.getName(),
							"MongoDBSession.setupNativeDatabaseAccess",
							"AUTH: authenticating to databases found in .config file");
				}
				slist = mapMeta.getSchemas();
				if (slist != null) {
					boolean savedLoginDbRead;
					for (int i = 0; i < slist.size(); i++) {
						dbName = ((Schema) slist.get(i))
								.getName();
						if (true == (savedLoginDbRead = dbName
								.equalsIgnoreCase(loginDb))) {
							loginDbSpecified = true;
							getOptions().setLoginDatabase(dbName);
						}
						checkDatabaseAuth(dbName, savedLoginDbRead);
					}
				}
			}

			if (null != sInfo) {
				nmd = sInfo.getNativeMetadata();
				if (null != nmd) {
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(
								Level.FINER,
								logger.getName(),
								"MongoDBSession.setupNativeDatabaseAccess",
								"AUTH: authenticating to databases found in .native file");
					}
					mapSize = nmd.getPackageCount();
					for (int i = 0; i < mapSize; i++) {
						mappingPackage = (PackageMeta) nmd
								.getPackageAt(i);
						dbName = mappingPackage.getName();
						// Databases already handled from the .config list are skipped, so each
						// database is authenticated at most once.
						if (!dbAccessEntries.containsKey(dbName)) {
							boolean savedLoginDbRead;
							if (true == (savedLoginDbRead = dbName
									.equalsIgnoreCase(loginDb))) {
								loginDbSpecified = true;
								getOptions().setLoginDatabase(dbName);
							}
							checkDatabaseAuth(dbName,
									savedLoginDbRead);
						}
					}
				}
				// This fallback runs only when native metadata info is present. Without sInfo, a
				// login database missing from the .config list is not authenticated here.
				if (false == loginDbSpecified) {
					if (logger.isLoggable(Level.FINER)) {
						logger.logp(
								Level.FINER,
								logger.getName(),
								"MongoDBSession.setupNativeDatabaseAccess",
								"AUTH: login database not found in .config nor .native "
										+ "file; attempting to authenticate now");
					}
					checkDatabaseAuth(getOptions().getLoginDatabase(),
							true);
				}
			}
		} else { // auth not enabled on server
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, logger.getName(),
						"MongoDBSession.setupNativeDatabaseAccess",
						"AUTH: Authentication Disabled.");
			}
		}
	}

	/**
	 * Returns the auth required connection option.
	 */
	public boolean isAuthRequired() {
		return getOptions().isAuthRequired();
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}

	/**
	 * Closes the connection of this session.
	 */
	@Override
	public void open() throws DriverException {
		// Despite its name, this method closes the channel and clears the explicit flag, so the
		// next applyOptions or reload opens a new connection.
		wireConnection.channel.close();
		explicitConnection = false;
	}

	@Override
	public DatabaseAdapter createResult() {
		return metaDataSource;
	}

	@Override
	public RefreshOptions getSettings() {
		return options;
	}

	/**
	 * Expose the delimiter for schema names in SQL identifiers.
	 */
	public String getNameSeparator() {
		return nameSeparator;
	}

	// PREDICATE GENERATION

	/**
	 * Create a BSON format query predicate representing the given expression.
	 * If it can be generated it is stored in the query object and true is
	 * returned; otherwise a null reference is stored and false is returned.
	 */
	@Override
	public boolean supportsPredicate(NestedQuery query,
			Expression expression) {
		BsonElement ted;
		WireColumnLayout ml;
		boolean value = false;

		int sel;

		if ((sel = options
				.getPushdownLevel()) == 0) {
			return false;
		}
		if (null == expressionGenerator) {
			expressionGenerator = new MongoDbExpressionGenerator(this);
		}
		expressionGenerator.setPushdownLevel(sel);
		expressionGenerator.generate(expression, 0);
		ted = expressionGenerator.getResult();
		if (null != ted) {
			// A filter at or above the server's maximum document size is dropped, so the predicate
			// is evaluated locally instead of being sent.
			if (ted.getSize() < serverStatus
					.getMaxDocumentSize()) {
				value = expressionGenerator.isSupported(); // supported expressions return true
			} else {
				ted = null;
			}
		}
		if (value) {
			ml = (WireColumnLayout) query
					.getQueryInfo();
			if (null == ml) {
				ml = new WireColumnLayout();
				query.setQueryInfo(ml);
			}
			ml.setFilter(ted);
		} else {
			// Any unsupported result clears the query's layout entirely, including a sort or range
			// stored earlier.
			query.setQueryInfo(null);
		}
		return value;
	}

	/**
	 * Generates BSON for each update expression and stores it in the query.
	 */
	@Override
	public boolean supportsUpdateList(NestedQuery query,
			Expression[] fields) {
		int n = fields.length;
		boolean value = false;
		WireColumnLayout bQuery;
		BsonElement exprs[] = null;

		if (null == expressionGenerator) {
			expressionGenerator = new MongoDbExpressionGenerator(this);
		}
		expressionGenerator.setPushdownLevel(0);
		exprs = new BsonElement[n]; // save resulting fields
		for (int i = 0; i < n; i++) {
			// The integer passed to generate selects the kind of expression being built (0 filter,
			// 1 delete, 2 update, 3 conditional). The same values are used in the sibling methods.
			expressionGenerator.generate(fields[i], 2);
			BsonElement element = expressionGenerator.getResult();
			if (null == element) {
				value = false;
				exprs = null;
				break;
			}
			if (element.getSize() >= serverStatus
					.getMaxDocumentSize()) {
				value = false;
				exprs = null;
				break;
			}
			exprs[i] = element;
			// An unsupported element, even one whose result is non-null, ends the loop with value
			// false.
			value = expressionGenerator.isSupported();
			if (!value)
				break;
		}
		if (value) {
			bQuery = (WireColumnLayout) query.getQueryInfo();
			if (null == bQuery) {
				bQuery = new WireColumnLayout();
				query.setQueryInfo(bQuery);
			}
			bQuery.setUpdates(exprs);
		} else {
			query.setQueryInfo(null);
		}
		return value;
	}

	/**
	 * Generates BSON for each delete expression and stores it in the query.
	 */
	@Override
	public boolean supportsDeleteList(NestedQuery query,
			Expression[] fields) {
		int n = fields.length;
		WireColumnLayout bQuery;
		BsonElement dfield[] = new BsonElement[n];
		if (null == expressionGenerator) {
			expressionGenerator = new MongoDbExpressionGenerator(this);
		}
		expressionGenerator.setPushdownLevel(0);
		boolean value = false;
		// An empty field list leaves value false, so nothing is stored and the layout is cleared.
		for (int i = 0; i < n; i++) {
			expressionGenerator.generate(fields[i], 1);
			BsonElement element = expressionGenerator.getResult();
			if (null == element) {
				value = false;
				dfield = null;
				break;
			}
			if (element.getSize() >= serverStatus
					.getMaxDocumentSize()) {
				value = false;
				dfield = null;
				break;
			}
			value = expressionGenerator.isSupported();
			if (!value)
				break;
			// This re-reads the generator result, which is the same element that was just
			// size-checked.
			dfield[i] = expressionGenerator.getResult();
		}
		if (value) {
			bQuery = (WireColumnLayout) query.getQueryInfo();
			if (null == bQuery) {
				bQuery = new WireColumnLayout();
				query.setQueryInfo(bQuery);
			}
			bQuery.setDeletes(dfield);
		} else {
			query.setQueryInfo(null);
		}
		return value;
	}

	// ***********************
	// Conditional filter
	// ***********************

	/**
	 * Generates BSON for the conditional expression and stores it in the
	 * query.
	 * 
	 * @param query
	 * Query context.
	 * @param updates
	 * Update expressions.
	 * @param conditional
	 * Conditional expression.
	 * @return true for success.
	 */
	@Override
	public boolean supportsConditional(NestedQuery query,
			Expression[] updates, Expression conditional) {

		BsonElement ted;
		WireColumnLayout ml;
		boolean value = false;

		int sel;

		if ((sel = options
				.getPushdownLevel()) == 0) {
			return false;
		}
		if (null == expressionGenerator) {
			expressionGenerator = new MongoDbExpressionGenerator(this);
		}
		expressionGenerator.setPushdownLevel(sel);
		expressionGenerator.generate(conditional, 3);
		ted = expressionGenerator.getResult();
		if (null != ted) {
			if (ted.getSize() < serverStatus
					.getMaxDocumentSize()) {
				value = expressionGenerator.isSupported(); // supported expressions return true
			} else {
				ted = null;
			}
		}
		if (value) {
			ml = (WireColumnLayout) query
					.getQueryInfo();
			if (null == ml) {
				ml = new WireColumnLayout();
				query.setQueryInfo(ml);
			}
			ml.setConditional(ted);
		} else {
			query.setQueryInfo(null);
		}
		return value;
	}

	/**
	 * Checks that every selected field can be read by this table: nested
	 * fields must belong to one of the table's path fields, and array paths
	 * are rejected.
	 */
	@Override
	public boolean allowsTable(NestedQuery query) {
		boolean value = true; // default converts to true
		TableMetadata tb = query.getMapping();
		TableMeta meta = (TableMeta) tb.getTable();
		boolean rootFlag = meta.isRoot();
		int tableSize = tb.getColumnCount();

		boolean[] bitSet = query.getSelection().getFlags();
		List pathFields = this.findPathFields(meta);
		for (int i = 0; i < tableSize; i++) {
			if (bitSet[i]) {
				MongoField field = (MongoField) tb
						.getColumn(i).getField();
				if (field.isSubField()) {
					// A selected sub-field is allowed only when its parent lies on an array path
					// of this table.
					if (field.getParent() != null
							&& !pathFields.contains(field.getParent())) {
						value = false;
						break;
					}
				}
				if (rootFlag) {
					if (field.isObjectKey()) {
						value = false;
						break;
					}
				} else if (field.getPath()
						.matches(".*\\.[0-9]*\\..*")) {
					value = false;
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Validate the current requested field list of the query against the
	 * path fields of its table.
	 */
	public boolean isFieldListValid(NestedQuery query) {
		TableMeta meta = (TableMeta) query.getMapping().getTable();
		List<MongoField> sfield = findPathFields(meta);
		return checkFieldsInList(sfield,
				((QueryBlock) query).columns);
	}

	/** Look for potential conflicts in the query's field path list. */
	private final boolean checkFieldsInList(List<MongoField> path,
			ArrayList<ColumnMeta> fieldList) {
		int infoSize = fieldList.size();
		for (int columnIdx = 0; columnIdx < infoSize; columnIdx++) {
			ColumnMeta cMeta = fieldList.get(columnIdx);
			MongoField field = (MongoField) cMeta.getField();
			if (!field.isSubField()) {
				continue;
			}
			MongoField root = field.getParent();
			if (root != null && !path.contains(root)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Find all of the fields that participate in a path on this table. The
	 * result may be empty.
	 */
	public List<MongoField> findPathFields(TableMeta meta) {
		int maxPartitionCount = meta.getFieldCount();
		String superPath = null;
		MongoField field = null;
		List<MongoField> result = new ArrayList<MongoField>();

		if (!meta.hasPaths()) {
			return result;
		}
		// Step 1: Find a continuation path
		for (int part = 0; part < maxPartitionCount; part++) {
			MongoField candidate = (MongoField) meta.getField(part);
			// Only the first path root with a path name is followed. Later roots are ignored once
			// superPath is set.
			if (candidate.isPathRoot() && null == superPath) {
				superPath = candidate.getPathName();
				if (null != superPath) {
					field = (MongoField) candidate.getOwner()
							.findField(superPath);
				}
			}
		}

		StringBuilder partitionBuffer = new StringBuilder();
		while (null != field) {
			MongoField projectedParent = field.getParent();
			// Walking upward from the found field, only array fields whose parent is not itself an
			// array are collected.
			if (null == projectedParent
					|| !projectedParent.isArray()) {
				String fName = field.getFieldName();
				if (null != fName) {
					if (0 != partitionBuffer.length()) {
						partitionBuffer.insert(0, '.');
					}
					partitionBuffer.insert(0, fName);
					if (field.isArray()) {
						result.add(field);
					}
				}
			}
			field = projectedParent;
		}
		return result;
	}

	/**
	 * Converts the ordering keys into BSON sort fields and stores them in the
	 * query. Returns false if a key cannot be converted.
	 */
	@Override
	public boolean supportsLocking(NestedQuery query,
			ObjectStack orderItems) {
		int elems = orderItems.size();
		BsonElement sortKeys[] = new BsonElement[elems];
		WireColumnLayout ml = (WireColumnLayout) query
				.getQueryInfo();
		if (!isRangeable(query)) {
			return false;
		}

		for (int i = 0; i < elems; i++) {
			OrderByItem orderItem = (OrderByItem) orderItems
					.get(i);
			SqlNode[] keys = orderItem.getNodes();
			for (int k = 0; k < keys.length; k++) {
				SqlNode columnNode = keys[k];
				// Node type 2 is treated as a column reference. Its sort key is prefixed with
				// "_id.", which makes the sort run on the grouped key. Any other node must be a
				// plain identifier.
				if (keys[k].getNodeType() == 2) {
					int fieldCol = ((ColumnNode) columnNode)
							.getColumnIndex();
					MongoField field = (MongoField) query
							.getMapping().getColumn(fieldCol).getField();
					if (field.isObjectKey()) {
						return false;
					}
					String keyName = field.getFieldName();
					if (null == keyName) {
						keyName = field.getPath();
					}
					int direction = orderItem.isDescending() ? -1
							: 1;
					sortKeys[i] = new WireSortKey("_id." + keyName,
							direction);
				} else {
					if (!(keys[k] instanceof IdentifierNode)) {
						return false;
					}
					String keyName = ((IdentifierNode) columnNode)
							.getName();
					int ascend = orderItem.isDescending()?-1:1;
					// Each item writes to sortKeys[i], so with several keys in one item only the
					// last key is kept.
					sortKeys[i] = new WireSortKey(keyName,ascend);
				}
			}
		}

		if (null == ml) {
			ml = new WireColumnLayout();
			query.setQueryInfo(ml);
		}
		ml.setSort(sortKeys);
		return true;
	}

	/**
	 * A sort or range goes to the server as an aggregate, whose rows hold only the selected
	 * fields. That fits a collection read on its own, but not a table of array elements (the
	 * generated element key is lost) nor a query with nested tables (their arrays are not
	 * projected), so those two keep their sort and range in the engine.
	 */
	private final boolean isRangeable(NestedQuery query) {
		return !((TableMeta) query.getMapping().getTable()).hasPaths()
				&& 0 == query.getNestedQueryCount();
	}

	/**
	 * Transfer a skip/limit construct from the query manager to the query; a query that cannot
	 * take one (see isRangeable) is left unchanged.
	 */
	@Override
	public void applyRangeUpdate(NestedQuery query, int skip, int limit) {

		WireColumnLayout bQuery;

		if (!isRangeable(query)) {
			return;
		}
		bQuery = (WireColumnLayout) query.getQueryInfo();
		if (null == bQuery) {
			bQuery = new WireColumnLayout();
			query.setQueryInfo(bQuery);
		}
		// A skip of 0 and a limit of Integer.MAX_VALUE both become -1, so the query layout
		// receives "no skip" and "no limit" rather than the literal bounds.
		if (0 == skip) {
			skip = -1;
		}
		if (Integer.MAX_VALUE == limit) {
			limit = -1;
		}
		bQuery.setRange(skip, limit);
	}

	/**
	 * Returns the cursor object to support query execution.
	 */
	@Override
	public Cursor executeQuery(NestedQuery query,
			long topLevel, boolean trackChanges) throws DriverException {

		WireConnection cursorWire;
		int fetchLimit;

		if (null == this.wireConnection) {
			throw errorFactory.notConnected();
		}
		if (logger.isLoggable(Level.CONFIG)) {
			logger.logp(Level.CONFIG, logger.getName(), "MongoDBSession.query",
					"Enter");
		}

		// Access to the table's database is required before a query. A known lack of access throws
		// here.
		checkDatabaseAuth(((TableMeta) query.getMapping().getTable()).getSchema()
				.getName(), true);

		// Each cursor gets its own wire object over the shared channel. Statistics are attached
		// only while stats are enabled.
		cursorWire = new WireConnection(this,
				this.wireConnection.channel,
				statsEnabled ? statsCollector : null);
		fetchLimit = cursorWire.prepare(query);
		MongoDbReader cursor = new MongoDbReader(this,
				cursorWire, query);

		cursor.setFetchLimit(fetchLimit);
		return cursor;
	}

	/**
	 * Returns placeholder text for the query; the text buffer is reset for
	 * reuse.
	 */
	final String formatQuery(NestedQuery query,
			int formatID, String driverLevel)
					throws DriverException {
		String value = "garbage";
		if (null == textBuffer) {
			textBuffer = new TextBuffer(2048);
		}
		textBuffer.reset();
		return value;
	}

	/**
	 * A query can be executed if its depth is at most one.
	 */
	@Override
	public boolean canExecute(NestedQuery query)
			throws DriverException {
		return query.getDepth() <= 1;
	}

	@Override
	public String getSqlText(NestedQuery query) throws DriverException {
		return formatQuery(query, 1, null);
	}

	/**
	 * Runs the GET_STATS and ENABLE_STATS commands; other commands only
	 * return an ok status.
	 */
	@Override
	public BoundResult bindAndExecute(
			NamedDefinition objectName,
			ColumnDescriptor[] description, Object[] objects)
					throws DriverException {
		String value = "ok";
		String verb = objectName.getName();
		if (verb.equals(NO_METADATA)) {
			return statsCollector.report(statsEnabled);
		}
		if (verb.equals(ENABLE_STATS)) {
			// The first argument must be a Boolean. A null or non-Boolean argument fails on the
			// cast or the unboxing.
			statsEnabled = (Boolean) objects[0];
		}
		TableRows object =
				new TableRows(new String[] {
						"STATUS"
				});
		object.addRow(new String[] { value });
		object.complete(); // done
		return object;
	}

	/**
	 * The procedures of this session, GET_STATS and ENABLE_STATS, which bindAndExecute runs.
	 */
	@Override
	public NamedDefinition[] getColumns()
			throws DriverException {
		return NO_METADATA_ARRAY;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public void addColumn(NamedDefinition object)
			throws DriverException {
	}

	/**
	 * This method calls the Batch executor for the connection to execute the
	 * batch
	 */
	@Override
	public int executeBatch(ResultBatch batchContext)
			throws DriverException {
		// The returned count is the number of rows submitted, not the number the server reports as
		// affected. An unknown mode runs nothing yet still returns that count.
		int submitted = batchContext.rows.length;
		TableMeta meta = (TableMeta) batchContext.table
				.getTable();
		checkDatabaseAuth(meta.getSchema().getName(),
				true);
		switch (batchContext.resultType) {
		case ResultBatch.TYPE_INSERT:
			if (hasKeyedColumns(batchContext) || meta.hasPaths()) {
				throw errorFactory
				.keyColumnsNotSupported("INSERT");
			}
			wireConnection.insert(batchContext);
			break;

		case ResultBatch.TYPE_DELETE:
			if (meta.hasPaths()) {
				throw errorFactory
				.deleteNotSupported();
			}
			wireConnection.delete(batchContext);
			break;

		case ResultBatch.TYPE_UPDATE:
			if (hasKeyedColumns(batchContext) || meta.hasPaths()) {
				throw errorFactory
				.keyColumnsNotSupported("UPDATE");
			}
			wireConnection.update(batchContext);
			break;
		}
		return submitted;
	}

	/**
	 * Check whether batch object key can be pushed.
	 */
	private final boolean hasKeyedColumns(ResultBatch batchContext) {
		ColumnMeta[] fields = batchContext.columns;
		for (ColumnMeta cm : fields) {
			MongoField field = (MongoField) cm.getField();
			// Key fields and nested fields cannot be written by insert or update, so either one
			// rejects the batch.
			if (field.isKeyField() || null != field.getParent()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number of documents sampled per collection (the fetchsize config option); 0 leaves the
	 * choice to the sampler.
	 */
	public int getSampleSize() {
		return fetchSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public double getThreshold() {
		return threshold;
	}

	public boolean getUseSsl() {
		return useSsl;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getMaxBufferSize2() {
		return MAX_BUFFER_SIZE;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean getEscapeNames() {
		return escapeNames;
	}

	public String getNormalizeMode() {
		return normalizeMode;
	}

	public String getNativeFileName() {
		return nativeFileName;
	}

	public MongoDatabase getDatabase() {
		return database;
	}

	/** Overrides for superclass */
	@Override
	public int getFetchSize() {
		return chunkSize;
	}

	@Override
	public void setFetchSize(int value) {
		chunkSize = value;
	}

	@Override
	public int getTransactionIsolation() {
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public int getHoldability() {
		return 0;
	}

	@Override
	public long getLargeMaxRows() {
		return rowCount;
	}

	@Override
	public void setLargeMaxRows(long value) {
		rowCount = value;
	}

	@Override
	public int getResultSetType() {
		return batchSize;
	}

	@Override
	public void setResultSetType(int value) {
		batchSize = value;
	}

	@Override
	public int getConcurrency() {
		return retryCount;
	}

	@Override
	public void setConcurrency(int value) {
		retryCount = value;
	}

	@Override
	public int getFetchDirection() {
		return flushInterval;
	}

	@Override
	public void setFetchDirection(int value) {
		flushInterval = value;
	}

	@Override
	public int mapColumnType(int t) {
		return 0;
	}

	/** End overrides */

	/**
	 * Not supported by this session.
	 */
	@Override
	public AbstractCursor openStatement(AbstractCursor.CursorInfo context)
			throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public HashMap<String, Integer> getIndexMapFor(AbstractTable context)
			throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public HashMap<String, Integer> getIndexMapFlagged(
			TableMetadata tbl, boolean type)
					throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public HashMap<String, Integer> getIndexMapWithOffset(
			TableMetadata tbl, Command dml,
			int offset) throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public HashMap<String, Integer> getKeyIndexMap(ColumnMeta meta)
			throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public HashMap<String, Integer> getBindIndexMap(
			TableMetadata tbl, ColumnMeta keys,
			MetaTableRef dml) throws DriverException {
		return null;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public long getLastInsertId() throws DriverException {
		return 0;
	}

	/**
	 * Not supported by this session.
	 */
	@Override
	public Cursor executeRangeQuery(
			TableMetadata tab, Expression predicate,
			long rowCount) throws DriverException {
		return null;
	}

	@Override
	public String getDriverName() {
		MongoDbMetaData md = (MongoDbMetaData) super.tableInfo
				.getNativeMetadata();
		return md.getDriverName();
	}

	@Override
	public String getDriverVersion() {
		return null;
	}

	/**
	 * Accessor for database level error checking.
	 */
	public ExceptionFactory getMetaDatabase() {
		return errorFactory;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Return the string buffer so callers can reuse it to save allocation cost.
	 */
	@Override
	public StringBuilder getStringBuilder() {
		return stringBuffer;
	}

	/**
	 * Return the char array of at least the requested size. Gradually expands
	 * to the largest requested size.
	 */
	@Override
	public char[] getCharArray(int size) {
		// The buffer only grows and its contents are not cleared. Callers get a shared array that
		// may be longer than requested.
		if (charBuffer.length < size) {
			charBuffer = new char[size];
		}
		return charBuffer;
	}

	public int getDepthLimit() {
		return getOptions().getDepthLimit();
	}

	public void setCursorLimit(int hi) {
		getOptions().setDepthLimit(hi);
	}

	public java.util.logging.Logger getLogger2() {
		return logger;
	}

	@Override
	public LogRecorder getSqlContext() {
		return logBuffer;
	}

	@Override
	public int getMaxBufferSize() {
		return 0;
	}

	@Override
	public MongoDbProperties getOptions() {
		return options;
	}

	/**
	 * Return the byte array of at least the requested size. Gradually expands
	 * to the largest requested size.
	 */
	@Override
	public byte[] getBytes(int size) {
		// This follows the same grow-only rule as the char buffer. It starts from a shared empty
		// array, so the first non-zero request allocates.
		if (byteBuffer.length < size) {
			byteBuffer = new byte[size];
		}
		return byteBuffer;
	}

	public MetaDataOptions getLastResult() {
		MongoDbMetaData md = (MongoDbMetaData) super.tableInfo
				.getNativeMetadata();
		return md.getSessionOptions();
	}

	/** Source of error reporters */
	@Override
	public ExceptionFactory getErrors() {
		return errorFactory;
	}

	public BsonDecoder getDecoder() {
		return wireConnection.channel.driver;
	}

	/** The decoder of the connection's strings, as getDecoder. */
	public BsonDecoder getDatabaseHandle() {
		return getDecoder();
	}

	/** Source of error reporters, as getErrors. */
	public ExceptionFactory getErrorFactory() {
		return errorFactory;
	}

	public Logger getSessionLogger() {
		return logger;
	}

	/**
	 * The databases discovery maps, as getTables.
	 */
	public ArrayList<Schema> getVendorSchemas() throws DriverException {
		return getTables();
	}

	/*
	 * Counts of the queries sent with a pushed-down outer join, DISTINCT, GROUP BY, ORDER BY,
	 * OFFSET and LIMIT; they are kept in the statistics GET_STATS reports.
	 */

	public int getOuterOffset() {
		return statsCollector.outerCount;
	}

	public void setOuterOffset(int count) {
		statsCollector.outerCount = count;
	}

	public int getDistinctOffset() {
		return statsCollector.distinctCount;
	}

	public void setDistinctOffset(int count) {
		statsCollector.distinctCount = count;
	}

	public int getGroupedOffset() {
		return statsCollector.groupedCount;
	}

	public void setGroupedOffset(int count) {
		statsCollector.groupedCount = count;
	}

	public int getSortCount() {
		return statsCollector.sortCount;
	}

	public void setSortCount(int count) {
		statsCollector.sortCount = count;
	}

	public int getSkipCount() {
		return statsCollector.skipCount;
	}

	public void setSkipCount(int count) {
		statsCollector.skipCount = count;
	}

	public int getLimitCount() {
		return statsCollector.limitCount;
	}

	public void setLimitCount(int count) {
		statsCollector.limitCount = count;
	}

	/** True if the status has login or read privilege. */
	public static boolean hasAnyAccess(Boolean[] accessStatus) {
		// Each slot may be null, which is treated as false: [0] is login, [1] is read.
		return (null != accessStatus[0] && accessStatus[0])
				|| (null != accessStatus[1] && accessStatus[1]);
	}

	/**
	 * Returns the cached schema catalog, building it on first use. With
	 * authentication enabled it holds the databases the user may access.
	 */
	@Override
	public SchemaCatalog getCatalog() throws DriverException {
		ArrayList<Schema> schemaList;

		if (null == schemaCache) {
			// Unboxing requires authEnabled to be set before the first catalog build.
			if (authEnabled) {
				schemaList = new ArrayList<Schema>();
				for (Map.Entry<String, Boolean[]> entry : dbAccessEntries
						.entrySet()) {
					Schema
					scm = new Schema(
							entry.getKey(),
							this,
							escapeNames);
					if (hasAnyAccess(entry.getValue())) {
						schemaList.add(scm);
					}
				}
				schemaCache = new SchemaCatalog(this,
						schemaList);
			} else {
				schemaCache = new SchemaCatalog(this);
			}
			schemaCache.build();
		}
		return schemaCache;
	}

	/**
	 * Return a list of schema objects the user is authorized to use. If user
	 * is not authorized to read the database list, the databases with recorded
	 * access and the login database are used. The schema filter option keeps
	 * only the databases it names.
	 */
	@Override
	public ArrayList<Schema> getTables()
			throws DriverException {

		Schema scm;
		ArrayList<Schema> schemaList;

		try {
			schemaList = this.wireConnection.listSchemas();
		} catch (DriverException e) {
			// Only a not-authorized error falls back to the recorded access list. Any other
			// listing error is rethrown.
			if (false == ExceptionFactory.isNotAuthorized(e.toString())) {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER,
							logger.getName(),
							"MongoDBMetaData.initializeNativeMetaData",
							"DISC: error retrieving schema list", e);
				}
				throw e;
			}
			/**
			 * user is not authorized to retrieve the schema list. Get list from
			 * the access entries or use login database only.
			 */
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER,
						logger.getName(),
						"MongoDBMetaData.initializeNativeMetaData",
						"DISC: not authorized to retrieve schema list.");
			}
			String dbName;
			boolean loginDb;

			schemaList = new ArrayList<Schema>();
			loginDb = false;
			dbName = getLoginDatabase().toUpperCase();
			HashMap<String, Boolean[]> entries = getDbAccessEntries();
			if (null != entries) {
				for (Map.Entry<String, Boolean[]> entry : entries
						.entrySet()) {
					if (hasAnyAccess(entry.getValue())) {
						scm = new Schema(entry.getKey(), this,
								escapeNames);
						schemaList.add(scm);
						LogUtil.log(Level.FINER, logger,
								"MongoDBMetaData.initializeNativeMetaData",
								"DISC: -- adding authorized schema " + entry.getKey()
								+ " to schema list");
						if (entry.getKey().equalsIgnoreCase(dbName)) {
							loginDb = true;
							checkDatabaseAuth(getLoginDatabase(), true);
						}
					}
				}
			}
			// The login database is always included, even when no recorded entry grants access to
			// it.
			if (!loginDb) {
				logger.logp(Level.FINER,
						logger.getName(),
						"MongoDBMetaData.initializeNativeMetaData",
						"DISC: -- adding login db " + getLoginDatabase()
						+ " to schema list");
				schemaList.add(new Schema(getLoginDatabase(), this,
						escapeNames));
				checkDatabaseAuth(getLoginDatabase(), true);
			}

		}
		// Only the databases the schema filter names are discovered.
		for (int i = schemaList.size() - 1; i >= 0; i--) {
			if (!schemaFilters.includesSchema(schemaList.get(i).getNativeName())) {
				schemaList.remove(i);
			}
		}
		return schemaList;
	}

	/**
	 * Return an ArrayList of all table names presented by 'schema' that the
	 * schema filter option names
	 */
	@Override
	public ArrayList<Table> listTables(Schema schema)
			throws DriverException {
		ArrayList<Table> tables = wireConnection.listTables(schema);
		// Only the collections the schema filter names for this database are discovered.
		for (int i = tables.size() - 1; i >= 0; i--) {
			if (!schemaFilters.includesTable(schema.getNativeName(),
					tables.get(i).getNativeName())) {
				tables.remove(i);
			}
		}
		return tables;
	}

	/**
	 * Return an ArrayList of all Column names of 'table'
	 */
	@Override
	public ArrayList<Column> listColumns(
			Table table) throws DriverException {
		return wireConnection.listColumns(table);
	}

	/**
	 * Writes the native metadata through the files of the catalog's store, under the name
	 * MetaDatabase reads it from: the given "<catalog>.<map>" with the .native extension.
	 * 
	 * @param inferredFields
	 * Metadata to write.
	 */
	@Override
	public void writeSchema(NativeMetadata inferredFields,
			String fileName, ArrayList<Schema> schemaList)
					throws DriverException, IOException {
		// For example, "out/db.map" becomes "out/db.map.native".
		fileName += ".native";
		FileAccess files = super.schema.getConnection().getFiles();
		OutputStream out = new BufferedOutputStream(files.openOutput(fileName),
				16384);
		try {
			inferredFields.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns the schemas listed in the map definition.
	 */
	@Override
	public ArrayList<Schema> getVisibleTables() throws DriverException {
		return super.schema.getMapConfig().getSchemas();
	}

	/**
	 * Find and return the column denoted by schemaTable.columnName.
	 */
	@Override
	public Column findColumn(
			String schemaTable, String columnName) throws DriverException {
		// Database names hold no '.', so the first one ends the database name; the collection
		// name may hold more.
		int dot = schemaTable.indexOf('.');
		if (dot < 0) {
			return null;
		}
		Schema scm = getCatalog().findTable(schemaTable.substring(0, dot));
		Table table = null == scm ? null : scm.findTable(schemaTable.substring(dot + 1), true);
		return null == table ? null : table.findColumn(columnName, true);
	}

	/**
	 * Opens a connection if needed and reports whether the server has
	 * authentication enabled.
	 * 
	 * @param retry
	 * -> retry with authentication
	 */
	@Override
	public boolean reload(boolean retry) throws DriverException {
		authRequested = true;
		authForced = retry;
		// The server is contacted only while auth state is unknown. The final return unboxes
		// authEnabled, so the admin round trip must have set it, or this throws.
		if (null == authEnabled) {
			if (false == explicitConnection) {
				wireConnection = openConnection(getOptions().getHost(),
						getOptions().getPort());
			}
			if (wireConnection == null) {
				return false;
			}
			try {
				wireConnection.selectDatabase("admin");
			} catch (DriverException E) {
				retryWithSsl(E);
			}
		}
		return authEnabled;
	}

	public void setAuthEnabled(boolean valuation) {
		authEnabled = valuation;
		// The access map is created only when auth is enabled. With auth disabled, dbAccessEntries
		// stays null and the methods that read it directly must not be reached.
		if (true == authEnabled) // initialize uninitialized
		{
			dbAccessEntries = new HashMap<String, Boolean[]>();
		}
	}

	public Boolean getAuthEnabled() {
		return authEnabled;
	}

	/**
	 * Authenticate user on the given database if it has not been seen before.
	 * Throws if the database is required and the user was previously found to
	 * have no access.
	 */
	public void checkDatabaseAuth(String dbName, boolean stopOnError)
			throws DriverException {
		Boolean[] accessStatus;
		// Both an unknown (null) and a disabled auth state skip every check.
		if (null == authEnabled || false == authEnabled) {
			return;
		}
		// A database is authenticated only on first sight. After that, the recorded entry decides,
		// and it throws only for a required database with neither login nor read access.
		if (null == (accessStatus = dbAccessEntries.get(dbName))) { // db not seen before
			if (null == authenticator) {
				authenticator = Authenticator.create(this, wireConnection.channel);
			}
			authenticator.authenticate(dbName, stopOnError);
		} else if (stopOnError && !hasAnyAccess(accessStatus)) {
			throw errorFactory.authError(
					"User previously found to be not authorized on: " + dbName
					+ ".", 18);
		}
	}

	/**
	 * Set the user authentication access level for the database. Only set the
	 * authentication status if it has not been seen for the given database
	 * before.
	 */
	public void recordDbAccess(String dbName, Boolean isAuthenticated,
			Boolean readAuth) {
		// The first result recorded for a database is final. Later calls for the same name are
		// ignored.
		if (!dbAccessEntries.containsKey(dbName)) {
			Boolean[] loadStatus = new Boolean[2];
			if (null != isAuthenticated) {
				loadStatus[0] = isAuthenticated;
			}
			if (null != readAuth) {
				loadStatus[1] = readAuth;
			}
			dbAccessEntries.put(dbName, loadStatus);
			if (logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, logger.getName(),
						"MongoDBSession.setDBAccessEntry",
						"AUTH: Results: "
								+ (null != isAuthenticated && isAuthenticated ? "Authenticated:  "
										: (null != readAuth && readAuth ? "Read Access:  "
												: "No Access:  ")) + dbName);
			}
		}
	}

	public String getLoginDatabase() {
		return options.getLoginDatabase();
	}

	/**
	 * Returns the recorded access entries by database name; use
	 * hasAnyAccess() to check an entry.
	 */
	public HashMap<String, Boolean[]> getDbAccessEntries() {
		return dbAccessEntries;
	}

	public SecureRandom getSecureRandom() throws DriverException {
		if (null == secureRandom) {
			try {
				// The generator is created once and reused. An unavailable algorithm is reported
				// as a DriverException.
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException E) {
				throw errorFactory.wrap(E);
			}
		}
		return secureRandom;
	}

	/**
	 * Return the number of records for the table, the number of recognized
	 * fields for the field list table, or -1 for a root table.
	 */
	@Override
	public long getRowCountFor(TableMetadata tbl) {
		TableMeta meta = (TableMeta) tbl.getTable();
		// Root tables report -1 as an unknown count, so no server call is made for them.
		if (meta.isRoot()) {
			return -1;
		}
		if (meta.isFieldList()) { // field list table
			return wireConnection.countFieldList(meta);
		}
		return wireConnection.count(meta);
	}

	/**
	 * In normalizeAll mode, loads the tables of every schema known to the
	 * metadata and returns them sorted; otherwise returns null.
	 */
	@Override
	public List<Schema> listSchemaObjects() {
		// normalizeMode must already be set by applyOptions, or this throws on null.
		if (normalizeMode.equalsIgnoreCase("normalizeAll")) {
			ArrayList schemas = ((MongoDbMetaData) super.schema
					.getTables().getNativeMetadata()).schemas;
			if (null != schemas) {
				for (Schema item : (ArrayList<Schema>) schemas) {
					item.loadTables(this, -1);
				}
				// The shared metadata list is sorted in place and returned, so callers see and
				// change the same list.
				Collections.sort(schemas);
				return schemas;
			}
		}
		return null;
	}

	/**
	 * Set fields in the schema objects of the authenticated database list
	 * indicating if the user can access them.
	 */
	public void setDatabaseAccessFlag(DatabaseAdapter pool,
			List<Schema> kDatabaseList,
			List<Schema> authenticatedDbList,
			JProgressBar progressBar, Integer counter,
			Integer progressDelta) {
		if (normalizeMode.equalsIgnoreCase("normalizeAll")) {
			for (int i = 0, n = authenticatedDbList.size(); i < n; i++) {
				Schema userDb = authenticatedDbList.get(i);
				if (userDb.isCached()) { // test for cached flag
					userDb.setAuthorized(true);
					userDb.loadTables(this, -1);
					userDb.setAccessLevel(2);
				} else {
					userDb.checkAccess(this);
				}
			}
		} else {
			for (int i = 0, n = authenticatedDbList.size(); i < n; i++) {
				Schema userDb = authenticatedDbList.get(i);
				if (userDb.isCached()) { // test for cached flag
					userDb.setAuthorized(true);
					userDb.setAccessLevel(2);
				} else {
					userDb.initialize();
				}
			}
		}
	}

	/**
	 * Returns true if the level is at least 2 or the normalize mode option
	 * does not start with "normalize".
	 */
	public static boolean canHandleNormalize(int kernalFlags,
			ConnectionOptions options) {
		MetaDataOptions
		mongoOptions = (MetaDataOptions) options;
		// For example, level 1 with mode "normalizeAll" is rejected, while level 1 with any mode
		// not starting with "normalize" is accepted.
		return kernalFlags >= 2
				|| !mongoOptions.getNormalizeMode().startsWith(
						"normalize");
	}

	// SAMPLING SETTINGS (MongoMetadata)

	@Override
	public int getVarcharLimit() {
		return configOptions.getVarcharLimit();
	}

	@Override
	public double getStringLength() {
		return configOptions.getStringLength();
	}

	@Override
	public boolean isStringLengthFactor() {
		return configOptions.isStringLengthFactor();
	}

	@Override
	public int getMaxStringLength() {
		return configOptions.getMaxStringLength();
	}

	@Override
	public int getMinStringLength() {
		return configOptions.getMinStringLength();
	}

	/**
	 * Escaped names replace every character that cannot stand in an identifier.
	 */
	@Override
	public int getNameStyle() {
		return escapeNames ? NameNormalizer.STYLE_IDENTIFIER
				: NameNormalizer.STYLE_NATIVE;
	}

	@Override
	public boolean isUpperCaseNames() {
		return configOptions.isUppercaseIdentifiers();
	}

	@Override
	public MongoColumn createColumn(String path, String fieldName) {
		return new MongoColumn(path, fieldName, escapeNames);
	}

	/**
	 * True if the normalize mode option is normalizeAll.
	 */
	public boolean isNormalizeAll() {
		return normalizeMode.equalsIgnoreCase("normalizeAll");
	}

}
