/*
 * Describes MongoDB data to the metadata layer it extends: the type-catalog getters answer from
 * the MongoType and BsonType enums, and discovery turns the session's vendor schemas into
 * packages. Discovery starts at bindObject, which calls initializeNativeMetaData. That method
 * collects the schemas it may read, can rebuild table columns from a saved native file through
 * loadNativeMetaData and buildNativeColumns, and drops tables with no columns. It ends in
 * loadSchemaViews, which replaces the package list. validateOptions can only find packages that
 * discovery has already built.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.MetaPackage;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.types.SqlTypeNames;
import dratalix.mongodbcloud.sql.types.SqlTypeSettings;
import dratalix.mongodbutil.LogUtil;


public class MongoDbMetaData extends NativeMetadata {

    public static final int nameLevel = 2;
    
	private static String revision = "$Revision: #13 $";

	public static final String NAMESPACE_URI = "http://vendor.example/cloud/native/mongodb";
	public static final String NAMESPACE_PREFIX = "m";

	public static final String DATABASE_TAG = "database";

	public static final String CAN_RETRIEVE_ATTR = "canRetrieve";
	public static final String NAME_ATTR = "name";
	public static final String PARENT_FIELD_ATTR = "parentField";
	
    // Factory used to initialize the metadata.
    MongoDbDriver factory;
    
    // The options associated with the database
    private MetaDataOptions options;
    /**
     * Schemas gathered by the latest discovery run; created on the first run and emptied, not
     * replaced, on later runs, so a rerun refills the same list without duplicating schemas.
     */
    ArrayList<Schema> schemas;
	
	static final int LEVEL_SCHEMA		=1;
	static final int LEVEL_TABLE		=2;
	static final int LEVEL_COLUMN		=3;
	
	//column mapping profile for MongoDbAccessor normal column bindings.
	static final SqlTypeSettings plainSettings = SqlTypeSettings.create();
	static {plainSettings.setStrict(false); } 


	/**
	 * Only MongoType's CHAR entry uses the strict profile; the VARCHAR, OBJECTID, LONGVARCHAR,
	 * OBJECT and ARRAY entries use plainSettings, and the other entries get no profile.
	 */
	static final SqlTypeSettings strictSettings =  SqlTypeSettings.create();
	static {strictSettings.setStrict(true); } 
	
	// Set via the method call to setCatalog(). 
	private String catalog = null;

	/**
	 * Stays 0 until setServerVersion is called, which makes getDriverName leave the version out.
	 */
	private long serverVersion;
	
    public static final String ID_COLUMN_NAME = "_id";
    
	public MongoDbMetaData(MetaDatabase context, MongoDbDriver factory, MetaDataOptions options)
	{
		super(context);
		this.factory = factory;
        this.options = options;
	}
    
	@Override
	protected void writeExtra(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);
	}
    
    public MetaDataOptions getOptions() 
    {
    	return this.options;
    }
    
    @Override
    protected MetaPackage createPackage()
	{
		return new PackageMeta(this);
	}


	@Override
	public int getObjectCount() 
	{
		// Objects are counted from BsonType while parts are counted from MongoType, so the two
		// ranges can differ; object indexes are 0-based into BsonType.values().
		return BsonType.values().length;
	}

	@Override
	public String getObjectName(int objectIndex) 
	{
		return BsonType.values()[objectIndex].getTypeName();
	}

	@Override
	public int getPartCount() 
	{
		return MongoType.values().length;
	}


	@Override
	public int getObjectType(int partIndex) 
	{	
		// Part indexes are 1-based: a part's index is its own type code, and the getters below
		// read MongoType.values()[partIndex-1], so index 1 is STRING_CHAR, and 0 or one past the
		// MongoType count throws ArrayIndexOutOfBoundsException.
		return (partIndex); /* Datatype code */
	}

	@Override
	public String getObjectLabel(int partIndex) 
	{	
    	return MongoType.values()[partIndex-1].typeName;
	}

	@Override
	public int getObjectFlags(int partIndex) 
	{	
		return MongoType.values()[partIndex-1].columnSize;
	}

	@Override
	public Integer getObjectSize(int partIndex) 
	{
		return MongoType.values()[partIndex-1].precision;
	}
	
	@Override
	public Integer getObjectScale(int partIndex) 
	{
		return MongoType.values()[partIndex-1].scale;
	}

	@Override
	public String getObjectOwner(int partIndex) 
	{
		return null;
	}

	@Override
	public Boolean isObjectNullable(int partIndex)
	{
		return MongoType.values()[partIndex-1].caseSensitive;
	}

	@Override
	public Boolean isObjectUnique(int partIndex) 
	{
		return MongoType.values()[partIndex-1].fixedPrecScale;
	}

	@Override
	public Boolean isObjectIndexed(int partIndex) 
	{
		return false;
	}

	@Override
	public Boolean isObjectReadOnly(int partIndex) 
	{
		return MongoType.values()[partIndex-1].autoIncrement;
	}

	@Override
	public String getObjectComment(int partIndex)
	{
		return MongoType.values()[partIndex-1].typeName;
	}

	@Override
	public Integer getObjectPrecision(int partIndex)
	{
		return MongoType.values()[partIndex-1].minScale;
	}

	@Override
	public Integer getObjectRadix(int partIndex)
	{
		return MongoType.values()[partIndex-1].maxScale;
	}

	@Override
	public Integer getObjectOrdinal(int partIndex)
	{
		return MongoType.values()[partIndex-1].radix;
	}

	@Override
	public Integer getObjectDefault(int partIndex)
	{
		return MongoType.values()[partIndex-1].searchable;
	}

	@Override
	public Integer getColumnSize(MetaField field)
	{
		int jdbcType = field.getJdbcType();
		int width = 0;
		
		// Category picks the width source: 1 takes the field precision, 2 the field length, 3 the
		// type's fixed precision, and anything else gives 0. For example an OBJECTID field (code
		// 3, category 2) reports its own length, while an INTEGER field (code 7, category 3)
		// always reports 10. jdbcType must be a MongoType code from 1 to 13.
		switch ( MongoType.values()[jdbcType-1].category) {
		case 1:
			width = field.getPrecision();
			break;
		case 2:
			width = field.getLength();
			break;
		case 3:
			return MongoType.values()[jdbcType-1].precision;	
		default:
			break;
		}
		
		return NumberMapper.toInteger(width);
	}

	@Override
	public Integer getDecimalDigits(MetaField field) 
	{
		// Only decimal, integer, double, the driver's BIGINT and timestamp columns report a scale;
		// every other type gets null rather than 0.
		switch(field.getType())
		{
		case java.sql.Types.DECIMAL:
		case java.sql.Types.INTEGER:
	    case java.sql.Types.DOUBLE:
	    case 25: // BIGINT type code of this driver
	    case java.sql.Types.TIMESTAMP: 
			return NumberMapper.toInteger(field.getScale()); 
		}
		return null;
	}


    @Override
    public int getNativeVersion() {
        return 2;
    }

    @Override
    public String getNativeName() {
        return ID_COLUMN_NAME;
    }

	/** Sets the packed version number of the server (major*10000+minor*100+revision). */
	public void setServerVersion(long version) {
		this.serverVersion = version;
	}

	/** The name of the data source with the version of its server when known, e.g. "MongoDB 3.0.0". */
	public String getDriverName() {
		// Zero or negative means unknown. For example 30402 gives 30402/10000 = 3, 30402/100%100 =
		// 4 and 30402%100 = 2, so "MongoDB 3.4.2".
		if (serverVersion <= 0)
			return "MongoDB";
		return "MongoDB " + (serverVersion / 10000) + "." + (serverVersion / 100 % 100) + "." + (serverVersion % 100);
	}

	/** The configuration options of the map, which the session reads its settings from. */
	public MetaDataOptions getSessionOptions() {
		return this.options;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Override
	public String getVendorName()
	{
		// Returns whatever setCatalog last stored, so it is null until that call.
		return catalog;
	}

    @Override
    protected void bindObject(DataAdapter adapter) {
        initializeNativeMetaData(adapter, false);
    }
    
    protected Schema findMatchingSchema(Schema vendorSchema,ArrayList <Schema> matchingSchemas)
    {
    	// Returns the first candidate whose native name equals the vendor schema's, or null when
    	// none does; each candidate's name must be non-null because equals is called on it.
    	for(Schema candidate : matchingSchemas)
    	{
    		if (candidate.getNativeName().equals(vendorSchema.getNativeName()))
			{
				return candidate;
			}
    	}
    	return null;    	
    }

    public static MongoDbMetaData loadNativeMetaData(MongoDbDriver  factory, MetaDatabase context, MetaDataOptions options) {
        MongoDbMetaData retval = (MongoDbMetaData) factory.createMetaData(context, options);
        String endpoint =  context.getDatabaseName();
        // The saved file is looked up relative to the working directory as database.map.native;
        // for example database sales and map orders give sales.orders.native.
        String name = endpoint + "." + context.getMapConfig().getName() + ".native";
        File dataFile = new File(name);
        FileInputStream fileStream = null;
        
        try {
            fileStream = new FileInputStream(dataFile);
        } catch(Exception ex) {
            // Any failure to open the file, including its absence, returns null, and callers take
            // that to mean there is no saved metadata.
            return null;
        }

        retval.load(null, fileStream, endpoint);
        return retval;
    }
    
    /**
     * Turns a saved table's fields into a column tree: each field becomes a MongoColumn, and
     * fields with a parent are hung under that parent's column. Only top-level columns are
     * returned.
     */
    public static ArrayList<Column> buildNativeColumns(MetaObject vendorTable,  MongoDbSession adapter) {
        boolean native_escape = adapter.getEscapeNames();		
		ArrayList<Column> rc = new ArrayList<Column> ();
        MetaField[] fields = vendorTable.getFields();
        HashMap<String, MongoColumn> fieldMap = new HashMap<String, MongoColumn>();
		
		for(int i = 0; i < fields.length; i++) {
            MongoField field = (MongoField) fields[i];
            String parentField = field.getParentField();
            String fullFieldName = field.getName(); 

            String shortName = fullFieldName;
            // Nested fields keep their full dotted name but take the last segment as short name,
            // e.g. address.city under address becomes city; a top-level field with dots keeps its
            // whole name.
            if(parentField != null) {
                int lastPeriod = fullFieldName.lastIndexOf('.');
                if(lastPeriod != -1) {
                    shortName = fullFieldName.substring(lastPeriod + 1);
                }
            }
            
            MongoColumn newColumn = new MongoColumn(fullFieldName, shortName, native_escape);
            
        	String dbColumnType = field.getNativeTypeName();
        	// Unknown stored type names fall back to STRING_VARCHAR through fromTypeName; this
        	// code drives the type defaults applied below.
        	int jDbcType = MongoType.fromTypeName(dbColumnType).typeCode;   // jDbcType is our enum type code
        	String sqlTypeName = SqlTypeNames.getName(BsonType.fromName(dbColumnType).getSqlType());

            // The column's type code is the BSON type code of the field's values (kept in the
            // precision, which sampled columns use the same way), and its type name the SQL name.
        	newColumn.setTypeCode(dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeCodeOf(
        	        field.getValueType().getTypeName()));
            newColumn.setSqlType(sqlTypeName);
            
            // Set the column size.
            newColumn.setLength(field.getLength());
            newColumn.setNotNull(!field.isNullable());
            
            newColumn.setLookupKey(field.getSourceName());
            
            // Set the primary key status
            if(field.getPrimaryKeyOrdinal() >= 0)
            {
            	// A non-negative primary-key ordinal makes the column both primary key and unique.
            	newColumn.setPrimaryKey(true);
            	newColumn.setUnique(true);
            }

    		// Account for MongoType specific values. 
            newColumn.applyTypeDefaults(jDbcType, 1);
            
            if(parentField == null)
            	rc.add(newColumn);
            else
            {
            	// The parent must come earlier in the field array, because fieldMap holds only
            	// fields already processed; child columns are reached through their parent, not
            	// through rc.
            	MongoColumn parent = fieldMap.get(parentField);
            	newColumn.attachParent(parent);
            	parent.addChild(newColumn);
            }
            // Keyed by full name so later children naming this field as parent find it; a
            // duplicate name replaces the earlier entry.
            fieldMap.put(field.getName(), newColumn); 
   		
		}
		
		// Runs only after every field has been attached, so children exist when their top-level
		// column is initialised.
		for(Column column : rc)
			column.init(adapter);
		
		fieldMap.clear();
		fieldMap = null;
       
		return rc;
	}

    @Override
    protected void initializeNativeMetaData(DataAdapter adapter, boolean inculdeEmptyTables) {
        MongoDbSession mda = (MongoDbSession) adapter;
		Logger logger = mda.getSessionLogger();
		
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, logger.getName(), "MongoDBMetaData.initializeNativeMetaData", "DISC: native file not found; building one.");
		}
        
		ArrayList<Schema> vendorSchemas = mda.getVendorSchemas();
        if (null == schemas) {
			schemas = new ArrayList<Schema>();
		} else {
			schemas.clear();
		}
        
        ArrayList<Table> removes = new ArrayList<Table>();
        
        MetaDatabase context = super.getContext();
        MongoDbMetaData existingNativeMetaData = null;
        // During a map refresh, saved native metadata is loaded so existing tables keep their
        // previously discovered columns; a missing file leaves this null and the live columns are
        // used.
        if(context.isRefreshMapNew())
        {
        	existingNativeMetaData = MongoDbMetaData.loadNativeMetaData(this.factory, context, this.options);
        }
        
        
       if (null != vendorSchemas) {
		for (Schema vendorSchema : vendorSchemas) {
			ArrayList<Table> tables = null;
			try {
				tables = vendorSchema.getTables();
				schemas.add(vendorSchema); // is tables is empty or not, the schema is valid
				if(logger.isLoggable(Level.FINER))
				{
					LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: retrieved table list for schema: "+vendorSchema.getNativeName());
				}
				
			} catch (dratalix.mongodbcloud.sql.SqlException ex) {
				// if unauthorized in the current db, just skip it.
				if (!ExceptionFactory.isUnauthorized(ex.toString())) {
					if(logger.isLoggable(Level.FINER))
					{
						LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: error getting table list for schema: "+vendorSchema.getNativeName(), ex);
					}
					// Any other schema error aborts discovery; an unauthorized one leaves tables
					// null, so the schema is neither added nor scanned.
					throw ex;
				} else	if(logger.isLoggable(Level.FINER))
				{
					LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve table list for schema: "+vendorSchema.getNativeName());
				}
			}
			Schema existingVendorSchema = context.isRefreshMapNew() ? this.findMatchingSchema(vendorSchema, context.getMapConfig().getSchemas()) : null;
			if (null != tables) {
				
				for (Table table : tables) {
					ArrayList<Column> vendorColumns = null;
					try {
						MetaObject existingTable  = null;                        
						if(existingNativeMetaData != null && existingVendorSchema != null)
                        {
							Table existingVendorTable = existingVendorSchema.findVisibleTable(table.getNativeName());
                            
                            if(existingVendorTable != null) {
                            	// Saved columns replace the live ones only when the saved
                            	// metadata, the configured schema and a visible table of the same
                            	// name all exist; names are made unique before they are set on the
                            	// table.
                            	existingTable = existingNativeMetaData.getPackage(vendorSchema.getNativeName()).getObjectByName(existingVendorTable.getNativeName());
                            	vendorColumns = buildNativeColumns(existingTable,  mda);
                                table.assignUniqueColumnNames(vendorColumns);
                                table.setColumns(vendorColumns);
                            }
                        }
                        
						if(vendorColumns == null)
							vendorColumns = table.getColumns();

						if(logger.isLoggable(Level.FINER))
						{
							LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: retrieved column list for table: "
                                    +vendorSchema.getNativeName() + "." + table.getNativeName());
						}
						
					} catch (dratalix.mongodbcloud.sql.SqlException ex) {
						// if unauthorized in the current db, just skip it.
						if (!ExceptionFactory.isUnauthorized(ex.toString())) {
							if(logger.isLoggable(Level.FINER))
							{
								LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: error retrieving column list for table: "
                                        +vendorSchema.getNativeName() + "." + table.getNativeName(), ex);
							}
							throw ex;
						} else	if(logger.isLoggable(Level.FINER))
						{
							LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve column list for table: "
                                    +vendorSchema.getNativeName() + "." + table.getNativeName());
						}
					}
					// A null list, left by an unauthorized column lookup, keeps the table; only a
					// list that is present but empty marks it for removal, and only when empty
					// tables are excluded.
					if (null != vendorColumns &&  vendorColumns.isEmpty()) {
						if(logger.isLoggable(Level.FINER))
						{
							LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: empty table found; removing from native table list: "
                                    +vendorSchema.getNativeName()+ "." + table.getNativeName());
						}
						if (!inculdeEmptyTables) {
							removes.add(table);
						}
					}
				}
				// Removal waits until the loop ends because removing from tables while iterating
				// it would throw ConcurrentModificationException; removes is cleared for each
				// schema.
				tables.removeAll(removes);
			}
			removes.clear();

		}
	}
        // Build the package metadata for the retrieved schemas.
        loadSchemaViews((MongoDbSession) adapter, schemas);
    }

	/**
	 * Builds one package for each schema whose table list is non-null and replaces the whole
	 * package set, so schemas without tables disappear from the packages.
	 */
	public void loadSchemaViews(MongoDbSession adapter, ArrayList<Schema> vendorSchemas) {
		int count = vendorSchemas.size();
		ArrayList<MetaPackage> schemas = new ArrayList<MetaPackage>(count);
		for(int i = 0; i < count; i++) {
			Schema vschema = vendorSchemas.get(i);
			if( vschema.getTables() != null )  {
				PackageMeta pkg = new PackageMeta(this);
				pkg.initFromSchema(vschema);
				schemas.add(pkg);
			}
		}
		this.setPackages(schemas);
	}

	@Override
	public String getProductName() {
		return MongoDbDriver.BUILD_ID;
	}

	@Override
	protected void validateOptions(ArrayList<Schema> schemas) throws SqlException {
		Logger logger = Logger.getLogger("datadirect.cloud.adapter.MongoDB");
        boolean isLoggable = logger.isLoggable(Level.FINEST);

		//if no rules, nothing to do
		if(schemas == null) return;

		// Rules are matched to packages by native name; a rule whose schema produced no package is
		// only logged and skipped.
		for(Schema filteredSchema: schemas) {
			String packageName = filteredSchema.getNativeName();
			PackageMeta pkg = (PackageMeta) this.getPackage(packageName);
			if(pkg != null) {
				if(isLoggable) LogUtil.log(Level.FINEST, logger, "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Applying additional rules for " + filteredSchema.getNativeName());
				pkg.applyConfigRules(filteredSchema, logger);
			} else {
				if(isLoggable) LogUtil.log(Level.FINEST, logger, "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Skipping rules for " + filteredSchema.getNativeName() + ": no matching schema");
			}
		}
	}
	

}
