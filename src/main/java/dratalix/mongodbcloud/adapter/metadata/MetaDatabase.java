/*
 * Manages one catalog's XML config file and its derived ".native" map file in the CloudStore file
 * area, and turns them into table metadata that is registered with a SessionState. open decides
 * from the create mode whether to delete old files and write a new config, then reads it back,
 * checks the requested schema and options against it, builds the adapter node, and calls
 * persistMap, which loads or regenerates the map and rebuilds tables. Adapters are created by
 * reflection from the static factory registry and cached per type name. The connection, mapConfig,
 * tables and users set during open are shared by the refresh, save and lookup methods, so open
 * must succeed before those are used.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.RefreshOptions;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.ColumnDescriptor;
import dratalix.mongodbcloud.sql.CloudStore;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.lib.FileAccess;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbutil.LogUtil;

/**
 * One instance serves repeated opens of the same catalog: the first successful open builds the
 * config and map, and later opens reuse tables, mapConfig and defaultUser.
 */
public class MetaDatabase 
  extends MetadataElement
{
  static String revision = "$Revision: #33 $";
  /**
   * Create modes chosen by getCreateMode from the strings "notexist", "forcenew" and "no";
   * MODE_NOTEXIST also applies when the property is unset or empty.
   */
  public static final int  MODE_NOTEXIST = 0;
  public static final int  MODE_FORCENEW = 1;
  public static final int  MODE_NO       = 2;

  /**
   * Maps a source type name, as stored in the config or given by cloudadapter, to the class name
   * that getAdapter loads with Class.forName.
   */
  public static HashMap<String, String> factories = new HashMap<String, String>();

  /**
   * Becomes true only at the end of a successful open; while false, open does the config creation,
   * map build and user setup, and afterwards it only validates and re-registers tables.
   */
  private boolean opened;
  
  //  Config file format versions:
  //  v1: the map is read from Schema elements that are not of type local.
  //  v2: the map is read from Map elements.
  static final int FORMAT_V1 = 1;
  /**
   * readConfigFile accepts only these two values of the Database version attribute and rejects
   * anything else, including a missing attribute.
   */
  static final int FORMAT_V2 = 2;

  private final String databaseName;
  private final String productName;
  /**
   * Always the catalog name plus ".config", e.g. catalog "sales" gives "sales.config".
   */
  private final String configFileName;
  /**
   * Result of the last MetadataBuilder.build in writeMapFile; stays null until the first
   * persistMap succeeds, and the table accessors read it directly.
   */
  SchemaMetadata tables;
  /**
   * Replaced each time parseDatabase finds a qualifying Map or Schema element; readConfigFile does
   * not clear it, so a config without one keeps the previous definition.
   */
  MapDefinition mapConfig;
  /**
   * Array copy of usersByName rebuilt at the end of each parseDatabase, used by the index-based
   * user accessors.
   */
  SchemaSettings[] users;
  private final HashMap<String, TextElement> tableCache = new HashMap<String, TextElement>();
  /**
   * Keyed by the exact user name as read from the config, so lookups here are case-sensitive,
   * unlike the user check in open.
   */
  private final HashMap<String, SchemaSettings> usersByName = new HashMap<String, SchemaSettings>();
  /**
   * One adapter instance per type name, so later registerFactory calls do not replace an adapter
   * already created under that name.
   */
  private final HashMap<String, DatabaseAdapter> adapterCache = new HashMap<String, DatabaseAdapter>();
  /**
   * Recorded only on the first open; later opens compute their mode but do not store it.
   */
  private int createMode;
  /**
   * Set on the first open from getUser and read by reloadConfig and saveConfig for the user name
   * to write and read back.
   */
  private SchemaSettings defaultUser;
  private final Logger logger;

  public final ErrorFactory errors;

  /**
   * Replaced on every open and used by persistMap callers that do not receive a connection
   * themselves.
   */
  private CloudStore connection;
  /**
   * Taken from the adapter's supportsSchemaTools; when true the caller's user name is passed to
   * readConfigFile and the same-user check on reopen is skipped.
   */
  private boolean userScoped;
	/**
	 * Holds the values set by setOptions; isRefreshMapNew searches it for a marker string.
	 */
	private Object[] options = new Object[]{};


  /**
   * Built-in registrations; entries added later through registerFactory with the same key replace
   * these.
   */
  static
  {
    factories.put("Salesforce","dratalix.mongodbcloud.adapter.sforce.SfFactory");
    factories.put("RightNow","dratalix.mongodbcloud.adapter.rightnow.RightNowFactory");
    factories.put("OData", "dratalix.mongodbcloud.adapter.odata.ODataFactory");
    factories.put("DynamicsCRM", "dratalix.mongodbcloud.adapter.dynamicscrm.DynCrmFactory");
    factories.put("Rollbase", "dratalix.mongodbcloud.adapter.rollbase.RollbaseFactory");
    factories.put("Cassandra", "dratalix.mongodbcloud.adapter.cassandra.CassandraFactory");
    factories.put("MongoDB", "dratalix.mongodbcloud.adapter.mongodb.MongoDbDriver");
  }


  /**
   * Adds or replaces a mapping from a source type name to an adapter class name.
   */
  public static synchronized void registerFactory(String source, String factory)
  {
    factories.put(source, factory);
  }


  /**
   * The logger name ends with the adapter name and the ErrorFactory logs through it; the config
   * file name is derived once here from the catalog name.
   */
  public MetaDatabase(String adapterName, String catalogName)
  {
  	logger = Logger.getLogger("datadirect.cloud.sql." + adapterName);
    errors = new ErrorFactory(logger);

    this.productName = adapterName;
    this.databaseName = catalogName;
    this.configFileName = catalogName + ".config";
  }


  /**
   * Opens the catalog for one connection and returns a SessionState listing every table of the
   * map. On the first call it may delete and recreate the config, reads it, validates options,
   * builds the adapter node and persists the map; any failure deletes a config file created by
   * this call.
   */
  public SessionState open(PersistentProperties props,
                        CloudStore                connection)
  throws SqlException
  {
    this.connection = connection;

    String user = props.getProperty("clouduser");
    // A missing user becomes the empty string so later map lookups, case-insensitive comparisons
    // and config writes never see null.
    if (user == null) user = "";
    
    String connectionString = props.getProperty(
      "cloudconnectionstring");
    
    // Adds a schemafilter from the connection string to the config options when the options lack
    // one; connectionString must be non-null because mergeSchemaFilter calls indexOf on it.
    String configOptions = MetaDatabase.mergeSchemaFilter(connectionString, 
    		props.getProperty("cloudconfigoptions"));
    
    String schemaName = props.getProperty("cloudschema");
    String adapterName = props.getProperty("cloudadapter");
    
    DatabaseXmlWriter xmlWriter = null;
    SessionState result = new SessionState(productName);

    // The mode is read from cloudcreatemap when that property is set and non-empty, otherwise from
    // cloudcreatedb.
    String defaultMode = "cloudcreatedb";
    String props_mode = props.getProperty("cloudcreatemap");
    if (props_mode != null && props_mode.length() > 0)
      defaultMode = "cloudcreatemap";

    int mode = getCreateMode(props, defaultMode);
    // Starts true so that an error on a reopen, before the existence check runs, never deletes the
    // config file in the catch blocks.
    boolean configDidExist = true;
    boolean configChanged = false;
    String adapterSessionName = null;
    String visibilityName = null;
    String dbUser = null;
    List<Schema> schemaObjects = null;
    
    try
    {
      if (!opened)
      {
        createMode = mode;
        
        // Existence is checked only on the first open; it decides whether a new config must be
        // written and whether failure cleanup deletes it.
        configDidExist = connection.getFiles().exists(configFileName);

        DatabaseAdapter adapter = this.getAdapter(adapterName);
        adapter.configureSettings(props);
        userScoped = adapter.supportsSchemaTools();
        // Only schema-tool adapters get the user name, which lets parseDatabase add that user when
        // the config lacks it.
        dbUser = (userScoped ? user : null);
        
        // With forcenew, the old config is read only to learn the map name for the .native file;
        // read errors are ignored because the files are being discarded anyway.
        if (configDidExist && mode == MODE_FORCENEW)
        {
          try { readConfigFile(connection.getFiles(), adapter, dbUser); }
          catch (Exception ignore) {}

          ArrayList<String> removeList = new ArrayList<String>();
          String[] fileExtList =
          { ".log", ".script", ".cache", ".properties", ".backup", ".app.log" };

          // For catalog "sales" and map "crm" this lists sales.log, sales.script, sales.cache,
          // sales.properties, sales.backup, sales.app.log and sales.crm.native; the config itself
          // is left to be overwritten.
          for (int i = 0; i < fileExtList.length; i++)
            removeList.add(databaseName + fileExtList[i]);

          if (mapConfig != null)
            removeList.add(databaseName + "." + mapConfig.getName() + ".native");

          deleteFiles(removeList);
          // Treating the config as absent makes the next block write a fresh one and makes a later
          // failure delete it.
          configDidExist = false;
        }
        
        if (configDidExist == false)
        {
          // Mode "no" forbids creating a catalog, so a missing config is error 465.
          if (mode == MODE_NO)
            throw ErrorFactory.failWith(465, databaseName);
          
          // The new config records the source name from a session on the connection string and the
          // display name from the parsed config options.
          RefreshOptions session = adapter.createSession(connectionString);
          adapterSessionName = session.getSourceName();
          ConnectionOptions mapOptions = adapter.parseOptions(configOptions);
          visibilityName = mapOptions.getDisplayName();

          xmlWriter = new DatabaseXmlWriter(errors);
          // schemaObjects is still null here; a true result marks that this open wrote the config
          // and must later fill in the schema objects.
          configChanged = writeConfigFile(connection, xmlWriter, adapterName, user, schemaName, 
              adapterSessionName, visibilityName, schemaObjects);          
        }

        //  Read in the existing configFile, and possibly a
        //  different user name.
        readConfigFile(connection.getFiles(), adapter, dbUser);
        
        // A config just written from these same inputs needs no check, and mode "no" skips
        // validation entirely.
        if (configDidExist && mode != MODE_NO)
        {
          validateConfigOptions(schemaName, configOptions);
        }

      }
      else
      {
        // On a reopen the same schema name and vendor checks apply unless mode is "no".
        if (mode != MODE_NO)
        {
          validateConfigOptions(schemaName, configOptions);
        } 
      }

      // May return null when the config has no entry for this user and none was synthesized.
      SchemaSettings defUser = getUser(user);

      if (opened)
      {
        String curName = defaultUser.getName();
        // Without schema tools a catalog serves one user: a reopen under a different name,
        // compared case-insensitively, fails with 9038 naming both users.
        if (!curName.equalsIgnoreCase(user) && !userScoped)
          throw ErrorFactory.failFormat(9038,
            new Object[] { curName, user });
      }
      else
        this.defaultUser = defUser;



      // The adapter for reading the map comes from the type stored in the config, which can differ
      // from the cloudadapter property.
      DatabaseAdapter mapAdapter = getAdapter(mapConfig.getType());
      final StringBuilder configOpt = new StringBuilder();
      // The stored session options come first and the connection string after a semicolon, e.g.
      // "a=1" and "b=2" give "a=1;b=2".
      configOpt.append(mapConfig.getSessionOptions());
      configOpt.append(";");
      configOpt.append(connectionString);
      RefreshOptions refreshOptions = mapAdapter.createSession(configOpt.toString());
      
      // A session built from the stored options alone gives the identity the catalog was created
      // with; if the connection string changes that identity the open fails with 9091.
      String sessionCreateName = mapAdapter.createSession(mapConfig.getSessionOptions()).getName();
      String sessionName = refreshOptions.getName();
      // Kept for the later config rewrite, which records this source name as the schema views
      // value.
      String schemaViews = refreshOptions.getSourceName();

      if (!sessionName.equals(sessionCreateName))
      {
      	LogUtil.logMessage(Level.CONFIG, logger, "MetaDatabase.open",
      			"[CONFIG_OPTIONS_MISMATCH=4][schemaName=" + schemaName
      			+ "][createIdentityString=" + sessionCreateName
      			+ "][identityString=" + sessionName + ']');

        throw ErrorFactory.fail(9091);
      }

      ConnectionOptions options = mapAdapter.parseOptions(
        mapConfig.getConfigOptions());
      
      DataAdapter database = mapAdapter.createNode(result, 
    		  refreshOptions, this);

      // On a reopen the node gets the already built tables before options are applied; on a first
      // open it gets them only after persistMap.
      if(opened){
    	  database.setTableInfo(tables);
      }
      database.applyOptions(options);

      if (opened == false)
      {
        // Reparsed from the config read above, so the pending flags are checked on a fresh options
        // object.
        options = mapAdapter.parseOptions(mapConfig.getConfigOptions());
        boolean refreshMap = refreshOptions.isRefreshSchema();
        
        // The adapter can ask for a config rewrite; it is written with the current session source
        // and option display name, and schemaObjects is still null here.
        if (options.isConfigUpdatePending()) {
        	
        		if (xmlWriter == null){
        			xmlWriter = new DatabaseXmlWriter(errors);
        		}
            
  				//Write out the config changes requested by the adapter.
  				writeConfigFile(connection, xmlWriter, adapterName, user, schemaName, refreshOptions.getSourceName(), options.getDisplayName(), schemaObjects);
  				options.setConfigUpdatePending(false);
        }
        
        // A pending map refresh forces persistMap to rebuild the .native file instead of loading
        // the saved one.
        if (options.isMapRefreshPending())
         {
            refreshMap = true;
            options.setMapRefreshPending(false);
          }
        // The identifier case must be set on the connection before the map is built.
        connection.setIdentCase(options.getIdentCase());
        // Force comes from the session's refresh flag or a pending refresh; with no test map,
        // writeMapFile reuses a loadable saved map when not forced.
        persistMap(databaseName, database, refreshMap, false, null, connection);

        //A new config file was created: write the schema objects
        //into it and rebuild the map from it.
        if(configChanged){
	  		schemaObjects = database.listSchemaObjects();
	  		
	  		if(null != schemaObjects){
	  			writeConfigFile(connection, xmlWriter, adapterName, user, schemaName, schemaViews, visibilityName, schemaObjects);
				//Re-read config file.
				readConfigFile(connection.getFiles(), mapAdapter, dbUser);
	          persistMap(databaseName, database, false, false, null, connection);
	  		}
        }
        
        //  Set the table info from the last map compilation.
        database.setTableInfo(tables);
      }

      // Every table of the current map is registered under its name with the node, whether the
      // tables were built now or on an earlier open.
      int tableCount = tables.getObjectCount();
      for (int i = 0; i < tableCount; i++)
      {
        result.register(database, tables.getObject(i).getName());
      }

      // Set last so a failed first open leaves the object ready for a full retry.
      opened = true;
    }
    catch (SqlException se)
    {
      // Only a config created during this call is removed; a cleanup failure is logged at CONFIG
      // and the original SqlException is still thrown.
      if (!configDidExist)
        try { connection.getFiles().deleteFile(configFileName); }
        catch (Throwable t)
        {
        	if (logger.isLoggable(Level.CONFIG))
        		logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open", "failed cleanup of config file", t);
        }
      
      throw se;
    }
    catch (Exception ex)
    {
      // Non-SQL failures get the same cleanup and are wrapped as error 458.
      if (!configDidExist)
        try { connection.getFiles().deleteFile(configFileName); }
        catch (Throwable t)
        {
        	if (logger.isLoggable(Level.CONFIG))
        		logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open", "failed cleanup of config file", t);
        }

      throw ErrorFactory.wrap(ex, 458, null);
    }

    return result;
  }

  /**
   * Writes or loads the map via writeMapFile. A refresh with a test map that fails with -9530 or
   * -9531 while not forced is retried once with force true and no test map, i.e. a full
   * regeneration; every other error propagates.
   */
  final void persistMap(String catalogName, DataAdapter database,
    boolean force, boolean buildMap,
    HashMap<String, Integer> testMap,
    CloudStore connection)
  throws SqlException
  {
    //  If this is a request to modify the map, but there
    //  is no existing map, there is no harm in ignoring
    //  the request and re-generating the map.  If there
    //  is a map (notably from a saved map file), then the
    //  request to modify it will be honored.
    boolean useNetwork = false;
    try { writeMapFile(catalogName, database, force, buildMap,
        testMap, connection); }
    catch (SqlException se)
    {
      int mc = se.getErrorCode();
      if ((mc == -9531
           || mc == -9530)
          && force == false && testMap != null)
        useNetwork = true;

      if (useNetwork == false)
        throw se;
    }

    if (useNetwork)
      writeMapFile(catalogName, database, true, buildMap, null,
        connection);
  }

  /**
   * Loads the saved .native map when allowed, otherwise regenerates and saves it, then builds and
   * stores tables from it through the adapter's MetadataBuilder using the map's schema views.
   */
  private final void writeMapFile(String databaseName,
    DataAdapter database, boolean force, boolean buildMap,
    HashMap<String, Integer> testMap, CloudStore connection)
  throws SqlException
  {
    DatabaseAdapter adapter;
    FileAccess files;
    boolean reloadMap = false;
    ConnectionOptions options;

    adapter     = database.createResult();
    // Options come from the stored config, not from the connection, so the map is built the same
    // way on every open.
    options     = adapter.parseOptions(mapConfig.getConfigOptions());
    files = connection.getFiles();

    MetadataBuilder builder = null;
      
    String fileName = null;
    String shortName = null;
    try
    {
      NativeMetadata source;
      source = adapter.buildSchema(this, options);
      source.setDatabase(database);
      // For catalog "sales" and map "crm" the file is "sales.crm.native".
      shortName = databaseName + "." + mapConfig.name + ".native";
      
      
      // The saved map is used only when it exists, regeneration is not forced and no test map is
      // given; any other case rebuilds it.
      if (   files.exists(shortName) && force == false
          && testMap == null)
      {
        InputStream        input;
        boolean attachResult;
        attachResult = false;

        input = connection.getFiles().openInput(shortName);
        try
        {
          // A false result means the saved map could not be attached, which triggers regeneration
          // below.
          attachResult = source.load(shortName, input, databaseName);

          input.close();
          // Nulling the stream after a successful close keeps the finally block from closing it
          // twice.
          input = null;
        }
        catch (SqlException e) { throw e; }
        finally { if (input != null) input.close(); }

        //  If the saved map could not be loaded, we need to
        //  re-create the map file.
        if (attachResult == false) reloadMap = true;
      }
      else reloadMap = true;
      if (reloadMap)
      {
        // With buildMap false the source binds to the node; otherwise the native metadata is
        // initialized from the node.
        if (buildMap == false)
          source.bindObject(database);
        else source.initializeNativeMetaData(database, buildMap);

        // The old file is removed before a new one is written.
        files.deleteFile(shortName);

        OutputStream out = null;
        try
        {
          out = new BufferedOutputStream(
            files.openOutput(shortName), 16384);
          source.write(out);
          out.close();
          out = null;
        }
        finally
        {
          // A write that failed leaves a non-null stream, so the partial file is closed and
          // deleted and the next open regenerates it.
          if (out != null)
          {
            out.close();
            files.deleteFile(shortName);
          }
        }
      }

      // The model is prepared with the config's schemas before the builder receives the writer
      // options, schema views, model and this catalog.
      source.prepareSchema(database, this.mapConfig.getSchemas());
      builder = adapter.getMetadata();
      
      builder.withWriter(options)
      .withSchemaViews(mapConfig.getSchemas())
      .withModel(source)
      .withCatalog(this);
      
      //Delegate the configure actions to adapter specific implementation of the Metadata
      builder.onConfigure(database);
      
      // Replaces the shared tables that getTable, getTableAt and open's registration read.
      tables = builder.build();
    }
    catch (FileNotFoundException fileNotFound)
    {
      // The error names the .native file; a missing file maps to 467 and other I/O errors to 452.
      throw ErrorFactory.wrap(fileNotFound,
    		 467,
        fileName == null ? shortName : fileName);
    }
    catch (IOException ioe)
    {
    	throw ErrorFactory.wrap(ioe,
          452,
          fileName == null ? shortName : fileName);
    }
  }

  /**
   * Writes the config XML through the given writer, first checking or creating the parent
   * directory for non-"jdbc:" stores. Returns true when it completes; a failed write deletes the
   * partial file and throws.
   */
  private final boolean writeConfigFile(CloudStore connection, DatabaseXmlWriter xmlWriter,
										String adapterName, String user,
										String schemaName, String schemaViews, String visibilityName,
										List<Schema> schemaObjects)
    throws SqlException
  {
	  boolean ret = false;
    OutputStream out = null;
    try
    {
      try
      {
    	// Directory checks run only for a non-"jdbc:" prefix: with "jdbc:" the files are kept in a
    	// database table.
    	if (!"jdbc:".equals(connection.getUrlPrefix()))
    	{
    		// The path is resolved against the working directory, the same name openOutput
    		// receives.
    		File thisFile = new File(configFileName);
    		if (thisFile.exists() == false)
    		{
    			File parent = thisFile.getParentFile();
    			if (null != parent)
    			{
    				if (parent.exists())
    				{
      				  // An existing parent that is a plain file fails with 9550.
      				  if (parent.isDirectory() == false)
  	    			        throw ErrorFactory.failWith(
  	    		                9550,
  	    		                parent.getPath());
    				}
    				else
    				{
    					// Missing parent directories are created; an exception from mkdirs is
    					// wrapped as 9273.
    					try { parent.mkdirs(); }
    					catch (Exception ex)
    					{
    			        	throw ErrorFactory.wrap(ex,
    			        			9273,
    			        			configFileName);  						
    					}
    				}
    			}
    		}
    		else if (thisFile.isDirectory())
    			throw ErrorFactory.fail(9549);    		
    	}

        out = new BufferedOutputStream(
            connection.getFiles().openOutput(configFileName), 16384);
        
        // The true result is only returned if writing and closing below succeed, since any failure
        // throws.
        ret = true;
        xmlWriter.writeDatabase(adapterName,
	              user,
	              schemaName,
	              schemaViews,
	              visibilityName,
	              schemaObjects,
	              out);
        out.close();
        out = null;
      }
      finally
      {
        // A stream still open here means writing failed, so the incomplete config is deleted.
        if (out != null)
        {
          out.close();
          connection.getFiles().deleteFile(configFileName);
        }
      }
    }
    catch (FileNotFoundException fileNotFound)
    {
      // A config that cannot be opened for writing is error 9273; other I/O errors are 452.
      throw ErrorFactory.wrap(fileNotFound,
    		  9273,
          configFileName);
    }
    catch (IOException ioe)
    {
      throw ErrorFactory.wrap(ioe,
        452,
        configFileName);
    }
    
    return ret;
  }

  /**
   * Refreshes the map with force set to remap; a non-null refreshMap is passed as the test map,
   * which allows persistMap's fallback to a full rebuild.
   */
  public void refreshMetadata(
    DataAdapter database, PackageMetadata table,
    boolean remap,
    HashMap<String, Integer> refreshMap)
  throws SqlException
  {
    persistMap(databaseName, database, remap, false, refreshMap,
      connection);
  }

  /**
   * Stores the array as given; null is allowed and makes isRefreshMapNew return false.
   */
  public void setOptions(Object[] options) {
	  this.options = options;
  }
  
  /**
   * 
   * @return true if the options contain REFRESH_MAP_NEW
   */
  public Boolean isRefreshMapNew() {
	  // contains compares with equals, so only a String element exactly equal to "REFRESH_MAP_NEW"
	  // counts.
	  return null != options && Arrays.asList(options)
			  						.contains("REFRESH_MAP_NEW");
  }
  
  /**
   * Persists the map with no test map, so errors are never retried.
   */
  public void persistMetadata(DataAdapter database,
    boolean remap, boolean buildMap)
  throws SqlException
  {
    persistMap(databaseName, database, remap, buildMap, null,
        connection);
  }

  /**
   * Fails with 9090 when the requested schema name differs, case-sensitively, from the map name in
   * the config, or when non-empty config options name a different vendor than the stored ones.
   */
  private final void validateConfigOptions(String schemaName,
    String configOptions) 
  throws SqlException
  {
	  if (!this.mapConfig.getName().equals(schemaName))
	  {
		  if (logger.isLoggable(Level.CONFIG))
			  logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.validateConfigOptions", 
					  "[CONFIG_OPTIONS_MISMATCH=1]");

		  throw ErrorFactory.fail(9090);
	  }
    
    if (configOptions != null && configOptions.length() != 0)  //Additional validation.
    {
    	// Both option strings are parsed by the adapter of the stored map type so their vendor
    	// names are comparable.
    	DatabaseAdapter adapter = this.getAdapter(mapConfig.getType());

    	ConnectionOptions oldOptions  = adapter.parseOptions(this.mapConfig.getConfigOptions());
    	ConnectionOptions newOptions = adapter.parseOptions(configOptions);

    	String oldVendor  = oldOptions.getVendorName();
    	String newVendor = newOptions.getVendorName();

    	if (oldVendor.equals(newVendor) == false)
    	{
    		LogUtil.logMessage(Level.CONFIG, logger, "MetaDatabase.validateConfigOptions", 
    				"[CONFIG_OPTIONS_MISMATCH=2][schemaName=" + schemaName
    				+ "][adapterName=" + this.mapConfig.getType()
    				+ "][createIdentity=" + oldVendor
    				+ "][connectIdentity=" + newVendor + ']');

    		throw ErrorFactory.fail(9090);
    	}
    }
  }

  /**
   * Returns the default schema of the named user, or PUBLIC.
   */
  public String getVisibility(String usr)
  {
    String schema = null;
    
  	SchemaSettings usrDef = usersByName.get(usr);
    if (usrDef != null)
    {
    	schema = usrDef.getDefaultSchema();
    	if (schema != null)
    		return schema;
    }
        
    return "PUBLIC";
  }

  /**
   * Exact-name lookup in the built map; tables must already be set by persistMap.
   */
  public PackageMetadata getTable(String name)
  {
    return tables.objectsByName.get(name);
  }

  public SchemaSettings getUser(String name)
  {
    return usersByName.get(name);
  }

  public CloudStore getConnection() { return connection; }

  /**
   * The value must be a ColumnKey whose source is a ColumnKey naming a table of the map; the table
   * comes from the source key and the column from the value's own name.
   */
  public TableMetadata getColumn(ColumnDescriptor.ColumnRefSource value)
  {
    PackageMetadata table;
    ColumnDescriptor.ColumnKey name;

    name = (ColumnDescriptor.ColumnKey)value.source;
    table = this.getTable(name.name);

    return table.getTableByName(((ColumnDescriptor.ColumnKey)value).name);
  }

  /**
   * Index must lie in 0 to getTableCount minus 1.
   */
  public PackageMetadata getTableAt(int param) { return tables.objects[param]; }
  public int getTableCount() { return tables.objects.length; }

  /**
   * Users are in the HashMap order of usersByName, not the file order.
   */
  public SchemaSettings getUserAt(int param) { return users[param]; }
  public int getUserCount() { return users.length; }

  public String getDatabaseName() { return databaseName; }

  /**
   * Files that do not exist are skipped; the first delete that fails logs and throws 9094, leaving
   * the later files in place.
   */
  private final void deleteFiles(ArrayList<String> fileList)
  throws SqlException
  {
    FileAccess files = connection.getFiles();
    
    int fileCount = fileList.size();
    
    for (int i = 0; i < fileCount; i++)
    {
      String fileName = fileList.get(i);
      if (!files.exists(fileName))
        continue;

      if (!files.deleteFile(fileName))
      {
    	  logger.fine("CREATEMODE: Unable to delete: " + fileName);
        throw ErrorFactory.failWith(
          9094,
          fileName);
      }
    }
  }

  /**
   * Clears the user tables and parses the config: the only element accepted at the top is
   * Database, whose version must be 1 or 2, and parseDatabase reads its children. A missing file
   * is error 467, other I/O errors 452 and XML errors go through ErrorFactory.xmlError.
   */
  public void readConfigFile(FileAccess files, DatabaseAdapter adapter,
    String userName)
  throws SqlException
  {
    tableCache.clear();
    usersByName.clear();
    if ( logger.isLoggable(Level.FINE))
    	logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.initialize", "Attaching to database: " + configFileName);

    InputStream input;
    try 
    {
      input = files.openInput(configFileName);
      
      final XMLInputFactory in = DataAdapter.getXmlInputFactory();
      try 
      {
  		// The config is always decoded as UTF-8, matching what the XML writer produces.
  		XMLStreamReader parser = in.createXMLStreamReader(input, "UTF-8");
        int event = parser.next();
        
        while (event != XMLStreamReader.END_DOCUMENT)
        {
    	    if (event == XMLStreamReader.START_ELEMENT)
    	    {
    	      final String elementName = "Database";
    	      requireElement(parser,elementName);
    	      
    	      // A missing version attribute defaults to 0 and is rejected below.
    	      final int version = readIntAttribute(parser,null,"version",0);
    	      
    	      if (FORMAT_V2 !=version && version != FORMAT_V1) {
    	    	  throw ErrorFactory.invalidRangeFor(configFileName, version, FORMAT_V2);
    	      }
    	      
    	      // parseDatabase consumes events up to the Database end element, so the loop here
    	      // only sees what follows it.
    	      parseDatabase(databaseName,parser,adapter,userName,version);
    	    }
    	    event = parser.next();
    	  }
    	    
    	  parser.close();
      } 
      catch (XMLStreamException xmle) {
        throw ErrorFactory.xmlError(xmle);
      }
      
      input.close();
    }
	catch (FileNotFoundException fileNotFound)
	{
	  throw ErrorFactory.wrap(fileNotFound,
	    467,
	    configFileName);
	}
	catch (IOException ioe)
	{
	  throw ErrorFactory.wrap(ioe,
	    452,
	    configFileName);
	}
  }

  /**
   * Reads the children of Database until its END_ELEMENT; this relies on readXml and readMap
   * consuming their own end elements. Version 2 takes the Map element and version 1 any Schema
   * whose type is not "local"; if several qualify, the last one wins.
   */
  private final void parseDatabase(String catalogName, XMLStreamReader parser, DatabaseAdapter adapter, String userName, int version)
    throws XMLStreamException, SqlException
  {
	  SchemaSettings def = null;
	  int event = parser.next();
	  while (event != XMLStreamReader.END_ELEMENT)
	  {
	      if (event == XMLStreamReader.START_ELEMENT)
	      {
	    	  final String localName = parser.getLocalName();
	    	  if (localName.compareTo("User") == 0)
	    	  {
	    		  SchemaSettings user = new SchemaSettings();
	    		  user.readXml(parser);
	    		  usersByName.put(user.getName(), user);
	    		  // The first User in the file is the template for a synthesized user below.
	    		  if (def==null) def=user;
	    	  }
	    	  else if (version > FORMAT_V1 && localName.compareTo("Map") == 0)
	    	  {
	    		  this.mapConfig = new MapDefinition();
	    		  mapConfig.readMap(catalogName,parser,adapter);
	    	  }
	    	  else if (version == FORMAT_V1 && localName.compareTo("Schema") == 0
	    			          && !(parser.getAttributeValue(null,"type").equals("local")))
	    	  {
	    		  //Schemas of type local are skipped.
	    		  mapConfig = new MapDefinition();
	    		  mapConfig.readMap(catalogName,parser,adapter);
	    	  }  
	      }
	      event = parser.next();
	  }
	  
	  //  If the named user is not defined, add it with the
	  //  settings of the first user read.
	  if (userName != null && def != null) {
		  // E.g. users "A" and "B" in the file and userName "C" adds "C" with A's default schema
		  // and useSchemas setting.
		  if (usersByName.get(userName) == null) {
			  SchemaSettings user = new SchemaSettings();
			  user.setDefaultSchema(def.getDefaultSchema());
			  user.setUseSchemas(def.getUseSchemas());
			  user.name = userName;
			  usersByName.put(userName, user);
		  }
	  }
	  
	  @SuppressWarnings("rawtypes")
	  Collection usrList = usersByName.values();
	  // Rebuilt after any synthesized user is added so the array matches usersByName.
	  users = new SchemaSettings[usrList.size()];
	  usrList.toArray(users);
  }



  /**
   * Case-insensitive: "ForceNew" gives MODE_FORCENEW; an empty or missing value gives
   * MODE_NOTEXIST and any other value throws the error built by errors.duplicateName for the
   * property name.
   */
  private final int getCreateMode(PersistentProperties props,
    String modeString)
  throws SqlException
  {
    int result;
    
    String optionVal = props.getProperty(modeString);
    if (optionVal != null && optionVal.length() > 0)
    {
      String value = optionVal.toLowerCase();
      if (value.equals("forcenew"))
        result = MODE_FORCENEW;
      else if (value.equals("notexist"))
        result = MODE_NOTEXIST;
      else if (value.equals("no"))
        result = MODE_NO;
      else
        throw errors.duplicateName(modeString);
    }
    else result = MODE_NOTEXIST;

    return result;
  }

  /**
   * Returns the cached adapter or creates it: a constructor taking one String gets the product
   * name, otherwise one taking two Strings gets the type name and the product name. An unknown
   * name throws the lookupMissing error; a loading or construction failure is wrapped as 458 and
   * nothing is cached.
   */
  public DatabaseAdapter getAdapter(String name)
    throws SqlException
  {
    DatabaseAdapter result = adapterCache.get(name);
    if (result == null)
    {
      Constructor<?> constructor;
      Class<?> type;

      // A name without a registered factory is an error (9270, object not found).
      String nativeFactory = factories.get(name);
      if (nativeFactory == null)
        throw ErrorFactory.lookupMissing(name);
      {
        try
        {
          type = Class.forName(nativeFactory);
          try
          {
        	constructor = type.getConstructor(new Class[]{String.class});
          }
          catch (NoSuchMethodException e)
          {
              constructor = type.getConstructor(new Class[]{String.class, String.class});        	  
          }

          if(constructor.getParameterTypes().length == 1) {
	          result = (DatabaseAdapter)
	          constructor.newInstance(
	            new Object[] { productName });
	        }else {
		          result = (DatabaseAdapter)
		          constructor.newInstance(
		            new Object[] { name,productName });	        	  
	          }
        }
        catch (Exception exception)
        {
          throw ErrorFactory.wrap(exception,
            458,
            nativeFactory);
        }
      }

      // Only a successfully constructed adapter reaches the cache.
      adapterCache.put(name, result);
    }
    
    return result;
  }

  public SchemaMetadata getTables() { return tables; }
  public MapDefinition getMapConfig() { return this.mapConfig; }

  /**
   * Re-reads users and mapConfig with the stored map type and default user name; the tables are
   * not rebuilt.
   */
  public void reloadConfig()
  {
    readConfigFile(connection.getFiles(),
      this.getAdapter(mapConfig.getType()),
      defaultUser.name);
  }

  /**
   * Merges the node's schema objects into the config's schemas and, only when something was added,
   * rewrites the config, reads it back and persists the map without forcing, with buildMap set
   * from the node's read-only flag.
   */
  public void saveConfig(DataAdapter adapter) throws Exception
  {
    boolean changed = mergeSchemas(adapter.listSchemaObjects());
    if (changed) 
    {
      DatabaseXmlWriter writer =  new DatabaseXmlWriter(errors);
      try 
      {
        OutputStream out;
        connection.getFiles().deleteFile(configFileName);
        out = new BufferedOutputStream(
              connection.getFiles().openOutput(
                configFileName),
              16384);
        
        writer.writeDatabase(this.mapConfig.getType(),
              this.defaultUser.name,
              ((MetadataElement) adapter.getTableInfo()).name,
              adapter.getSettings().getName(), 
              this.mapConfig.getConfigOptions(), 
              this.mapConfig.getSchemas(), out);
        out.close();
      }
      catch (Exception e)
      {
        throw e;
      }
      
      this.readConfigFile(connection.getFiles(), this.getAdapter(mapConfig.getType()), this.defaultUser.name);
      this.persistMap(databaseName, adapter, false, adapter.isReadOnly(), null, connection);
    }
  }

  /**
   * Adds to the config's schema list in place: unknown schemas whole, unmatched tables with at
   * least one flat column, and columns missing from matched tables. E.g. a source table with
   * columns X and Y matched to a map table holding X appends Y and returns true.
   */
  private final boolean mergeSchemas(List<Schema> schemaList)
  {
      boolean changed = false;
      List<Schema> targetSchemas = this.mapConfig.getSchemas();
      for (Schema srcSch : schemaList)
      {
        Schema targetSch = null;
        for (Schema mapSch : targetSchemas)
        {
          if (srcSch.getNativeName().equals(mapSch.getNativeName()))
          {
            targetSch = mapSch;
            break;
          }
        }
        
        if (targetSch == null)
        {
          targetSchemas.add(srcSch);
          changed = true;
        }
        else
        {
          ArrayList<Table> srcTables = srcSch.getTables();
          ArrayList<Table> mapTables = targetSch.getTables();
          
          ArrayList<Table> newTables = new ArrayList<Table>();
          
          for (Table srcTab : srcTables)
          {
            Table targetTab = null;
            for (Table otherTab : mapTables)
            {
              if (matchesTable(srcTab, otherTab))
              {
                targetTab = otherTab;
                break;
              }
            }
            
            if (targetTab == null)
              newTables.add(srcTab);
            else
            {
              ArrayList<Column> sourceCols = srcTab.getColumns();
              ArrayList<Column> otherCols = targetTab.getColumns();
              ArrayList<Column> newColumns = new ArrayList<Column>();
              
              for (Column col : sourceCols)
              {
                Column otherCol = null;
                for (Column otherC : otherCols)
                {
                  if (col.getNativeName().equals(otherC.getNativeName()))
                  {
                    otherCol = otherC;
                    break;
                  }
                }
                
                if (otherCol == null)
                  newColumns.add(col);
              }
              
              for (Column col : newColumns)
              {
                changed = true;
                targetTab.addColumn(col);
              }
              
            }
          }
          
          for (Table newTab : newTables)
          {
            if (newTab.getFlatColumns().size() != 0)
            {
              changed = true;
              targetSch.addTable(newTab);
            }
          }
        }
      }
      
      return changed;
  }

  /**
   * Native tables match on native name alone. Other tables also need equal labels and every source
   * column's native name present in the other table; extra columns in the other table do not block
   * a match.
   */
  private final boolean matchesTable(
    Table srcTab, Table otherTab)
  {
    if (srcTab.isNativeTable() != otherTab.isNativeTable())
      return false;
    
    if (srcTab.getNativeName().equals(
      otherTab.getNativeName()) == false)
      return false;
    
    if (srcTab.isNativeTable() == true)
      return true;
    
    if (otherTab.getLabel().equals(srcTab.getLabel()) == false)
      return false;
    
    ArrayList<Column> srcCols = srcTab.getColumns();
    ArrayList<Column> otherCols = otherTab.getColumns();
    
    for (Column srcCol : srcCols)
    {
      Column otherCol = null;
      for (Column oCol : otherCols)
      {
        if (srcCol.getNativeName().equals(
          oCol.getNativeName()))
          otherCol = oCol;
      }
      
      if (otherCol == null)
        return false;
    }
    
    return true;
  }
  
	/**
	 * Copies schemafilter from the connection string into the options when the options lack one.
	 * E.g. "u=x;schemafilter=S1;p=y" with "(a=1)" gives "(a=1;schemafilter=S1)", "(a=1;)" gives
	 * the same, and null or "()" gives "(schemafilter=S1)".
	 */
	protected static String mergeSchemaFilter(String connectionString, String optionString) {

	  //Checks if schemafilter exists in the connection string.
	  int schemaFilterCtStart = connectionString.indexOf("schemafilter=");
	  
	  // Only a match after position 0 counts, so a connection string starting with "schemafilter="
	  // leaves the options unchanged.
	  if ( schemaFilterCtStart > 0) {
		  if (optionString == null || optionString.indexOf("schemafilter=") ==-1) {
			  //If the config options don't contain a schema filter, the one from the connection string is added to them.
			  int schemaFilterCtEnd = connectionString.indexOf(';', schemaFilterCtStart);
			  String filter =null;
			  if(schemaFilterCtEnd ==-1) {
				  filter = connectionString.substring(schemaFilterCtStart);
			  }else {
				  filter = connectionString.substring(schemaFilterCtStart, schemaFilterCtEnd);
			  }
			  // An empty filter value adds nothing and the options are returned as they were.
			  if(!filter.equals("schemafilter=")) {
					if(optionString != null && !optionString.isEmpty()) {
						int length = optionString.length();
						if(length!=2) {
							boolean isNotClosed = optionString.endsWith(";)");
							// The last character, taken to be ")", is dropped; a ";" is added
							// unless the options already end with ";)", then the filter and a
							// closing parenthesis.
							optionString = optionString.substring(0, length-1) + (isNotClosed?"":';') + filter + ')';
						}else {
							optionString = "("+filter+')';
						}
					}else {
						optionString = "("+filter+')';
					}
			  }
		  }
	  }
	  
	  return optionString;
	}
}
