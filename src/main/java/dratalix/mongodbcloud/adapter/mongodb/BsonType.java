package dratalix.mongodbcloud.adapter.mongodb;

import java.sql.Types;

/**
 * This enum class represents the supported type definitions of the
 * BSON type system.
 *
 */
public enum BsonType {
    /**
     * Columns are: name, type id, SQL type, size, and mapping. For variable-length types the size
     * is a maximum length, not a precision.
     */
    STRING      ("STRING",  1,  Types.VARCHAR,          4000,                    MongoType.STRING_VARCHAR),
    OBJECT_ID   ("OBJECTID",        2,  Types.VARCHAR,          24,             MongoType.OBJECT_ID),
    OBJECT      ("OBJECT",          3,  Types.LONGVARCHAR,      16777204,       MongoType.OBJECT),
    ARRAY       ("ARRAY",           4,  Types.LONGVARCHAR,      16777204,       MongoType.ARRAY),
    INTEGER     ("INTEGER",         5,  Types.INTEGER,          10,             MongoType.INTEGER),
    /**
     * 25 and 61 are non-standard SQL type codes used as they stand.
     */
    BIGINT      ("BIGINT",          6,  25,                     19,             MongoType.BIGINT),
    DOUBLE      ("DOUBLE",          7,  Types.DOUBLE,           15,             MongoType.DOUBLE),
    BINARY_DATA ("BINDATA",         8,  61,                     8000,           MongoType.BINARY_DATA),
    BOOLEAN     ("BOOLEAN",         9,  Types.BOOLEAN,          1,              MongoType.BOOLEAN),
    DATE        ("DATE",            10, Types.TIMESTAMP,        23,             MongoType.DATE),
    DECIMAL128  ("DECIMAL128",      11, Types.DECIMAL,          68,             MongoType.DECIMAL128);


    public static final int MAX_LENGTH = 16777204;


    final String   typeName;
    final int      typeId;
    final int      sqlType;
    final int      precision;
    final int      variablePrecision;
    final int      fixedScale;
    final MongoType mapping;

    final boolean  isVariableLength;

    private BsonType(String typeName,int id, int sqlType, int precision, MongoType mapping){
        this.typeName = typeName;
        this.typeId = id;
        this.sqlType = sqlType;
        // VARCHAR, LONGVARCHAR and code 61 carry their size as a maximum length, and precision is
        // reported as 0. Fixed types do the reverse.
        if ( (sqlType == Types.VARCHAR) || (sqlType == 61) || (sqlType == Types.LONGVARCHAR) ) {
            this.variablePrecision = precision;
            this.precision = 0;
            isVariableLength = true;
        } else {
            this.variablePrecision = 0;
            this.precision = precision;
            isVariableLength = false;
        }

        // Each type has an associated MongoType mapping.
        //
        this.mapping = mapping;

        //  Fixed scale for timestamps.
        if( Types.TIMESTAMP == this.sqlType){
        	// TIMESTAMP types get a fixed scale of 3; all others get 0.
        	fixedScale = 3;
        }else{
        	fixedScale = 0;
        }
    }


    /**
     * Converts a string representation of a BsonType into a BsonType instance.
     * Default will result in a STRING if no match found.
     *
     * @param value The string BsonType representation
     * @return A BsonType instance that equals the value provided.
     */
    public static BsonType fromName(String value) {

        for (BsonType type : BsonType.values()) {
            // A null value matches nothing and yields STRING.
            if (type.typeName.equals(value))
                return type;
        }

        return BsonType.STRING;
    }


    public static BsonType fromNameAndSqlType(String value, int sqlType) {

        BsonType alt = null;

        for (BsonType type : BsonType.values()) {
            // Returns an exact name and SQL type match. Otherwise it returns the first type in
            // declaration order with that SQL type, and otherwise STRING. For example, ("FOO",
            // VARCHAR) gives STRING and ("FOO", LONGVARCHAR) gives OBJECT.
            if ( type.sqlType == sqlType ) {
                if (type.typeName.equals(value)) {
                    return type;
                } else if ( null == alt ) {
                    alt = type;
                }
            }
        }

        if ( null != alt ) {
            return alt;
        }

        return BsonType.STRING;
    }





    /**
     * Converts a sql int BsonType representation into a BsonType instance.
     * Default will result in a STRING if no match found.
     *
     * @param value The int BsonType representation
     * @return A Bsontype instance that equals the value provided.
     */
    public static BsonType fromSqlType(int value) {

        for (BsonType type : BsonType.values()) {
            // Several types share a SQL type, so the first in declaration order wins. For example,
            // VARCHAR always gives STRING, never OBJECT_ID.
            if (type.sqlType == value)
                return type;
        }

        // The fallback resolves to STRING, which is the first VARCHAR entry, so the recursion ends
        // after one step.
        return BsonType.fromSqlType(Types.VARCHAR);
    }


    public String getTypeName(){ return this.typeName; }
    public int getTypeId(){ return this.typeId; }
    public int getPrecision() { return this.precision; }

    @Override
    public String toString() {
        return this.typeName;
    }

    public int getSqlType() { return this.sqlType; }

    /**
     * For STRING this is 4000, and for INTEGER it is 10.
     */
    public int getColumnSize() {
        if ( (this.sqlType == Types.VARCHAR) || (this.sqlType == 61) || (this.sqlType == Types.LONGVARCHAR) ) {
            return  this.variablePrecision;
        } else {
            return this.precision;
        }
    }

}
