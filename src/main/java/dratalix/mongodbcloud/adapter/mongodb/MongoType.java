/*
 * Catalog of the MongoDB types shown to SQL, one entry for each driver type code from 1 to 13,
 * declared in code order because MongoDbMetaData reads values()[code-1]. Each constructor call
 * switches on the type code to pick the SQL type descriptor, the value accessor, the bind profile
 * from MongoDbMetaData and the length or scale limits, then copies the descriptor's column size.
 * The static lookups map a stored type name, a column size, or both back to an entry, falling back
 * to STRING_VARCHAR when nothing matches.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.sql.types.BinaryTypeInfo;
import dratalix.mongodbcloud.sql.types.BooleanTypeInfo;
import dratalix.mongodbcloud.sql.types.DateTypeInfo;
import dratalix.mongodbcloud.sql.types.NumericTypeInfo;
import dratalix.mongodbcloud.sql.types.SqlLengthType;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.types.SqlTypeSettings;

/**
 * SQL type descriptors of MongoDb types. used to populate the response to
 * getTypeInfo().
 */

public enum MongoType {
	    
	//TypeCode          Search   Precision      Name    Category   
	STRING_CHAR         (1,      1,              255,           "STRING",      2),
	STRING_VARCHAR      (2,      1,              4000,          "STRING",      2),
	OBJECT_ID           (3,      2,              24,            "OBJECTID",    2),
	STRING_LONGVARCHAR  (4,      1,              16777204,      "STRING",      2),
	OBJECT              (5,      2,              16777204,      "OBJECT",      3),
	ARRAY               (6,      3,              16777204,      "ARRAY",       3),
	INTEGER             (7,      1,              10,            "INTEGER",     3),
	BIGINT              (8,      1,              19,            "BIGINT",      3),
	DOUBLE              (9,      1,              15,            "DOUBLE",      3),
	BINARY_DATA         (10,     1,             8000,           "BINDATA",     2),
	BOOLEAN             (11,     1,              1,             "BOOLEAN",     3),
	DATE                (12,     1,              23,            "DATE",        3),
	DECIMAL128          (13,     1,              68,            "DECIMAL128",  3);
	
	
	final int typeCode; // internal type code of this driver type
	final Integer searchable; // how the type can be searched
	/**
	 * Maximum length or digit count; string, binary and object entries copy it into maxLength,
	 * while numeric, boolean and date entries copy it into octetLength.
	 */
	final Integer precision;
	
	final String typeName;
	/**
	 * Entries use 2 (take the field length) and 3 (take this entry's precision); MongoDbMetaData
	 * also accepts 1, meaning the field precision.
	 */
	final int category; // selects how the column size of a field of this type is computed
	
	/** {@code null} values or spec defined values    */
	Integer scale = 1;
	/**
	 * maxScale and minScale are set only for the numeric and DATE entries, radix and
	 * fixedPrecScale only for INTEGER, BIGINT, DOUBLE and DECIMAL128, and autoIncrement only for
	 * DECIMAL128; otherwise they stay null.
	 */
	Integer maxScale;
	Integer minScale;
	Boolean autoIncrement;
	Integer columnSize;
	
	/**
	 * Starts false; only codes 1 to 6 turn it on.
	 */
	Boolean caseSensitive =false;
	Boolean fixedPrecScale;
	Integer radix;
	
	SqlType  sqlType;
	MongoDbAccessor handler;
	SqlTypeSettings binding;
	
	/**
	 * Zero unless set: maxLength for codes 1 to 6 and 10, octetLength for the numeric, boolean and
	 * date codes, bindLimit only for DATE (3) and DECIMAL128 (34).
	 */
	int maxLength;
	int octetLength;
	int bindLimit;
    
    MongoType(final int typeCode, final int searchable, final int precision, final String typeName, final int category) {
        this.typeCode = typeCode;
        this.searchable = searchable;
        this.precision = precision;
        this.typeName = typeName;
        this.category = category;
        
        // Set up bind settings and accessor for supported types.
        switch (typeCode) {
        case 1:
            binding = MongoDbMetaData.strictSettings;
            sqlType = new SqlLengthType(binding, java.sql.Types.CHAR, precision, typeCode);
            handler = StringAccessor.instance;
            this.maxLength = precision;
            this.caseSensitive = true;
            break;
            
        case 2:
        case 3:
            // OBJECTID shares the VARCHAR handling, so object ids are read through the string
            // accessor.
            binding = MongoDbMetaData.plainSettings;
            sqlType =  new SqlLengthType(binding, java.sql.Types.VARCHAR, precision, typeCode);
            handler = StringAccessor.instance;
            this.maxLength = precision;
            this.caseSensitive = true;
            break;

        case 4:
            binding = MongoDbMetaData.plainSettings;
            sqlType = new SqlLengthType(binding, java.sql.Types.LONGVARCHAR, precision, typeCode);
            handler =  StringAccessor.instance;
            this.maxLength = precision;
            this.caseSensitive = true;
            break;

        case 5: // Object and Array are always 16777204 (0xFFFFF4) characters long
        case 6:
            binding = MongoDbMetaData.plainSettings;
            sqlType = new SqlLengthType(binding, java.sql.Types.LONGVARCHAR, precision, typeCode);
            handler =  StringAccessor.instance;
            this.maxLength = precision;
            this.caseSensitive = true;
            break;

        case 7:
            sqlType = new NumericTypeInfo(java.sql.Types.INTEGER, 10L, 0, typeCode);
            handler = IntegerAccessor.instance;
            this.octetLength = precision;
            this.fixedPrecScale = false;
            this.minScale = 0;
            this.maxScale = 0;
            this.radix = 10;
            break;
            
        case 8:
            sqlType = new NumericTypeInfo(25, 19L, 0, typeCode);
            handler = LongAccessor.instance;
            this.octetLength = precision;
            this.fixedPrecScale = false;
            this.minScale = 0;
            this.maxScale = 0;
            this.radix = 10;
            break;
 
        case 9:
            sqlType = new NumericTypeInfo(java.sql.Types.DOUBLE, 15L, 0, typeCode);
            handler = MongoDbDoubleAccessor.INSTANCE;
            this.octetLength = precision;
            this.fixedPrecScale = false;
            this.minScale = 0;
            this.maxScale = 0;
            this.radix = 10;
            break;
            
        case 10:
            sqlType = new BinaryTypeInfo(61, precision, typeCode);
            handler = MongoDbBlobAccessor.INSTANCE;
            this.maxLength = precision;
            break;
            
        case 11:
            sqlType = new BooleanTypeInfo(typeCode);
            handler = MongoDbBooleanAccessor.INSTANCE;
            this.octetLength = precision;
            break;
            
        case 12:
            // maxScale is set before the descriptor is built because it is passed to it; minScale
            // and bindLimit are then pinned to the same 3.
            this.maxScale = 3;
            sqlType = new DateTypeInfo(java.sql.Types.TIMESTAMP, java.sql.Types.TIMESTAMP, this.maxScale, typeCode);
            handler = TimestampAccessor.instance;
            this.octetLength = precision;
            this.bindLimit = 3;
            this.minScale = 3;
            break;
            
        case 13: 
            this.minScale = 0;
            // maxScale must be 34 before the descriptor is built because it is passed as the
            // scale, alongside precision 68.
            this.bindLimit = this.maxScale = 34;
            sqlType = new NumericTypeInfo(java.sql.Types.DECIMAL, precision, this.maxScale, typeCode);
            handler = MongoDbBigDecimalAccessor.INSTANCE;
            this.octetLength = precision;
            this.radix = 10;
            
            this.autoIncrement = false;
            this.fixedPrecScale = false;
            ((NumericTypeInfo) sqlType).setHasScale(false);
            break;
            
        }
        
        this.columnSize = sqlType.columnSize; 
        
    }
    
    // Get the MongoType for a type name. 
    public static MongoType fromTypeName(final String typeName) {
    	
    	// STRING names three entries (CHAR, VARCHAR, LONGVARCHAR); this check returns VARCHAR
    	// rather than CHAR, which the loop would find first. A null name throws
    	// NullPointerException.
    	if (typeName.equals("STRING")) {
    		return MongoType.STRING_VARCHAR;
    	}
    	
    	for (MongoType mType : MongoType.values()) {
    		if (mType.typeName.equals(typeName)) {
    			return mType;
    		}
    	}
    	
    	// Couldn't find the type. Return the default.
    	return MongoType.STRING_VARCHAR;
    	
    }

    // For ambiguous types, such as STRING, the name needs to be verified, as columnSize could match other values. 
    public static MongoType fromNameAndColumnSize(final String typeName, final int columnSize) {

        MongoType matchMType = null;
  
        // Scans in declaration order: an entry matching both size and name wins at once, otherwise
        // the first entry matching only the size is used, otherwise STRING_VARCHAR.
        for (MongoType mType : MongoType.values()) {                	
        	if (mType.sqlType.columnSize == columnSize) {
        		if(mType.typeName.equals(typeName)) {
        			return mType;     			
        		}
        		if (null==matchMType) {
        			matchMType = mType; // save the first columnSize match (in case there are no matches by name)
        		}
        		
        	}
        }  
        
        if (null!=matchMType) {
        	return matchMType;
        } else {
        	return MongoType.STRING_VARCHAR; // Couldn't find the type. Return the default.
        }
  
    }
    
    // For unambiguous types, the name can be ignored. 
    public static MongoType fromColumnSize(final int columnSize) {

        // Returns the first entry in declaration order with that column size, so when entries
        // share a size the earlier one hides the later ones.
        for (MongoType mType : MongoType.values()) {                	
        	if (mType.sqlType.columnSize == columnSize) {    			
        			return mType;     	
        	}
        }  
    	
    	// Couldn't find the type. Return the default.
    	return MongoType.STRING_VARCHAR;
    }

    public String getTypeName() {
    	return this.typeName;
    }
    
    
    
}
