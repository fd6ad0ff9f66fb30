package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.util.HashMap;

/**
 * This class holds the BSON element type codes, the wire protocol operation codes and a few shared
 * constants.
 */
public class BsonType {

    static String revision = "$Revision: #5 $";

    /**
     * MongoDB.org Specified BSON Type Constants
     */

    public static final byte typeUnknown            = (byte) 0x00 ;
    public static final byte typeDouble             = (byte) 0x01 ;
    public static final byte typeString             = (byte) 0x02 ;
    public static final byte typeObject             = (byte) 0x03 ;
    public static final byte typeArray              = (byte) 0x04 ;
    public static final byte typeBinData            = (byte) 0x05 ;
    public static final byte typeUndefined          = (byte) 0x06 ;
    public static final byte typeObjectId           = (byte) 0x07 ;
    public static final byte typeBoolean            = (byte) 0x08 ;
    public static final byte typeDate               = (byte) 0x09 ;
    public static final byte typeNull               = (byte) 0x0A ;
    public static final byte typeRegex              = (byte) 0x0B ;
    public static final byte typeDbPointer          = (byte) 0x0C ;
    public static final byte typeJavascript         = (byte) 0x0D ;
    public static final byte typeSymbol             = (byte) 0x0E ;
    public static final byte typeJavascriptWithScope= (byte) 0x0F ;
    public static final byte typeInteger            = (byte) 0x10 ;
    public static final byte typeTimestamp          = (byte) 0x11 ;
    public static final byte typeBigInt             = (byte) 0x12 ;
    public static final byte typeDecimal128         = (byte) 0x13 ;
    /**
     * MinKey and MaxKey lie outside the 0x00 to 0x13 run. As a Java byte, 0xFF is -1, so the
     * tables below index with & 0xFF.
     */
    public static final byte typeMinKey             = (byte) 0xFF ;
    public static final byte typeMaxKey             = (byte) 0x7F ;
    /**
     * This counts 0x00 through 0x13 plus MinKey and MaxKey. typeCodes needs typeCount + 1 = 22
     * slots, indices 0x00 to 0x15.
     */
    public static final int  typeCount              = 21 ;
    /**
     * The array is indexed by the unsigned code, and codes with no entry stay null.
     */
    private static final String[] typeNames = new String[256];
    /**
     * This maps a code to a dense index from 0 to 0x15. Unlisted codes stay 0, the same as
     * typeUnknown.
     */
    public static final int[]  typeIndexes  = new int[256] ;
    public static final byte[] typeCodes    = new byte[ typeCount + 1 ] ;

    static {
        // & 0xFF turns each signed byte into an index from 0 to 255.
        typeNames[(int) typeUnknown            & 0xFF] = "UNKNOWN" ;
        typeNames[(int) typeDouble             & 0xFF] = "DOUBLE" ;
        typeNames[(int) typeString             & 0xFF] = "STRING" ;
        typeNames[(int) typeObject             & 0xFF] = "OBJECT" ;
        typeNames[(int) typeArray              & 0xFF] = "ARRAY" ;
        typeNames[(int) typeBinData            & 0xFF] = "BINDATA" ;
        typeNames[(int) typeUndefined          & 0xFF] = "UNDEFINED";
        typeNames[(int) typeObjectId           & 0xFF] = "OBJECTID" ;
        typeNames[(int) typeBoolean            & 0xFF] = "BOOLEAN" ;
        typeNames[(int) typeDate               & 0xFF] = "DATE" ;
        typeNames[(int) typeNull               & 0xFF] = "NULL" ;
        typeNames[(int) typeRegex              & 0xFF] = "REGEX" ;
        typeNames[(int) typeDbPointer          & 0xFF] = "DBPOINTER" ;
        typeNames[(int) typeJavascript         & 0xFF] = "JAVASCRIPT" ;
        typeNames[(int) typeSymbol             & 0xFF] = "SYMBOL" ;
        typeNames[(int) typeJavascriptWithScope& 0xFF] = "JAVASCRIPT_WITH_SCOPE" ;
        typeNames[(int) typeInteger            & 0xFF] = "INTEGER" ;
        typeNames[(int) typeTimestamp          & 0xFF] = "TIMESTAMP" ;
        typeNames[(int) typeBigInt             & 0xFF] = "BIGINT" ;
        typeNames[(int) typeDecimal128         & 0xFF] = "DECIMAL128" ;
        typeNames[(int) typeMinKey             & 0xFF] = "MINKEY" ;
        typeNames[(int) typeMaxKey             & 0xFF] = "MAXKEY" ;

        typeIndexes[(int) typeUnknown            & 0xFF] = 0x00 ;
        typeIndexes[(int) typeDouble             & 0xFF] = 0x01 ;
        typeIndexes[(int) typeString             & 0xFF] = 0x02 ;
        typeIndexes[(int) typeObject             & 0xFF] = 0x03 ;
        typeIndexes[(int) typeArray              & 0xFF] = 0x04 ;
        typeIndexes[(int) typeBinData            & 0xFF] = 0x05 ;
        typeIndexes[(int) typeUndefined          & 0xFF] = 0x06 ;
        typeIndexes[(int) typeObjectId           & 0xFF] = 0x07 ;
        typeIndexes[(int) typeBoolean            & 0xFF] = 0x08 ;
        typeIndexes[(int) typeDate               & 0xFF] = 0x09 ;
        typeIndexes[(int) typeNull               & 0xFF] = 0x0A ;
        typeIndexes[(int) typeRegex              & 0xFF] = 0x0B ;
        typeIndexes[(int) typeDbPointer          & 0xFF] = 0x0C ;
        typeIndexes[(int) typeJavascript         & 0xFF] = 0x0D ;
        typeIndexes[(int) typeSymbol             & 0xFF] = 0x0E ;
        typeIndexes[(int) typeJavascriptWithScope& 0xFF] = 0x0F ;
        typeIndexes[(int) typeInteger            & 0xFF] = 0x10 ;
        typeIndexes[(int) typeTimestamp          & 0xFF] = 0x11 ;
        typeIndexes[(int) typeBigInt             & 0xFF] = 0x12 ;
        typeIndexes[(int) typeDecimal128         & 0xFF] = 0x13 ;
        // MinKey and MaxKey take the two slots after Decimal128.
        typeIndexes[(int) typeMinKey             & 0xFF] = 0x14 ;
        typeIndexes[(int) typeMaxKey             & 0xFF] = 0x15 ;

        typeCodes[0x00] = typeUnknown ;
        typeCodes[0x01] = typeDouble  ;
        typeCodes[0x02] = typeString  ;
        typeCodes[0x03] = typeObject  ;
        typeCodes[0x04] = typeArray   ;
        typeCodes[0x05] = typeBinData ;
        typeCodes[0x06] = typeUndefined;
        typeCodes[0x07] = typeObjectId ;
        typeCodes[0x08] = typeBoolean  ;
        typeCodes[0x09] = typeDate     ;
        typeCodes[0x0A] = typeNull     ;
        typeCodes[0x0B] = typeRegex    ;
        typeCodes[0x0C] = typeDbPointer;
        typeCodes[0x0D] = typeJavascript;
        typeCodes[0x0E] = typeSymbol   ;
        typeCodes[0x0F] = typeJavascriptWithScope;
        typeCodes[0x10] = typeInteger  ;
        typeCodes[0x11] = typeTimestamp;
        typeCodes[0x12] = typeBigInt   ;
        typeCodes[0x13] = typeDecimal128;
        // This table is the inverse of typeIndexes.
        typeCodes[0x14] = typeMinKey   ;
        typeCodes[0x15] = typeMaxKey   ;
    }

    /**
     * Returns true for the types that can contain other elements: <code>typeObject</code> and <code>typeArray</code>.
     *
     * @param   type    type code to be checked.
     * @return          <code>true</code> if <code>type</code> is a container type; <code>false</code> otherwise.
     */

    public static final boolean isContainerType( byte type ) {
        // JavascriptWithScope also has a length-counted value, but it is not a container here, so
        // BsonReader never descends into it.
        return  (  type == typeObject ||
                   type == typeArray
                ) ;
    }

    /**
     * Returns the name of the type represented by the given type code.
     *
     * @param   type    type code to be looked up.
     * @return          name of corresponding type (i.e., "OBJECT", "ARRAY", etc.)
     */

    public static final String typeNameOf( byte type ) {
        // This returns null for a code that has no name.
        return typeNames[type & 0xFF];
    }

    /**
     * BSON type codes by type name
     */

    public static final HashMap<String,Integer> typeByName = new HashMap<String,Integer>();


    static {
        typeByName.put( "UNKNOWN"              , 0x00 ) ;
        typeByName.put( "DOUBLE"               , 0x01 ) ;
        typeByName.put( "STRING"               , 0x02 ) ;
        typeByName.put( "OBJECT"               , 0x03 ) ;
        typeByName.put( "ARRAY"                , 0x04 ) ;
        typeByName.put( "BINDATA"              , 0x05 ) ;
        typeByName.put( "UNDEFINED"            , 0x06 ) ;
        typeByName.put( "OBJECTID"             , 0x07 ) ;
        typeByName.put( "BOOLEAN"              , 0x08 ) ;
        typeByName.put( "DATE"                 , 0x09 ) ;
        typeByName.put( "NULL"                 , 0x0A ) ;
        typeByName.put( "REGEX"                , 0x0B ) ;
        typeByName.put( "DBPOINTER"            , 0x0C ) ;
        typeByName.put( "JAVASCRIPT"           , 0x0D ) ;
        typeByName.put( "SYMBOL"               , 0x0E ) ;
        typeByName.put( "JAVASCRIPT_WITH_SCOPE", 0x0F ) ;
        typeByName.put( "INTEGER"              , 0x10 ) ;
        typeByName.put( "TIMESTAMP"            , 0x11 ) ;
        typeByName.put( "BIGINT"               , 0x12 ) ;
        typeByName.put( "DECIMAL128"           , 0x13 ) ;
        // These codes come from int literals, so MinKey is stored as 255. It equals typeMinKey
        // (-1) only after the byte is masked with & 0xFF.
        typeByName.put( "MINKEY"               , 0xFF ) ;
        typeByName.put( "MAXKEY"               , 0x7F ) ;
    }

    /**
     * Returns the type code for the given type name.
     *
     * @param   type    MongoDB type to be looked up.
     * @return          BSON type code.
     */

    public static final int typeCodeOf( String type ) {
        // For an unknown name get returns null, and unboxing that null throws
        // NullPointerException.
        return typeByName.get( type );
    }

    // Wire Protocol operation type codes

    /**
     * Default flag
     */

    public static final int defaultFlag  = 0x1;

    /**
     * Version base
     */

    public static final int versionBase  = 1000;

    /**
     * Wire protocol operation type code for UPDATE request
     */

    public static final int opUpdate   = 2001;

    /**
     * Wire protocol operation type code for INSERT request
     */

    public static final int opInsert      = 2002;

    /**
     * Wire protocol operation type code for RESERVED request
     */

    public static final int opReserved    = 2003;

    /**
     * Wire protocol operation type code for QUERY request
     */

    public static final int opQuery       = 2004;

    /**
     * Wire protocol operation type code for GET_MORE request
     */

    public static final int opGetMore     = 2005;

    /**
     * Wire protocol operation type code for DELETE request
     */

    public static final int opDelete      = 2006;

    /**
     * Wire protocol operation type code for KILL_CURSORS request
     */

    public static final int opKillCursors = 2007;

    /**
     * Wire protocol operation type code for COMMAND request
     */

    public static final int opCommand   = 2010;

    /**
     * Wire protocol operation type code for COMMANDREPLY
     */

    public static final int opCommandReply   = 2011;

    /**
     * Wire protocol operation type code for COMPRESSED request
     */

    public static final int opCompressed   = 2012;

    /**
     * COMMAND parameter ordinal 0
     */

    public static final int ordinalZero = 0;

    /**
     * COMMAND parameter ordinal 1
     */

    public static final int ordinalOne = 1;

    /**
     * COMMAND parameter ordinal 2
     */

    public static final int ordinalTwo = 2;

    /**
     * View type value
     */

    public static final String viewType = "view";

    // BSON element Binary subtype values.

    /**
     * BSON binary subtype value: Generic
     */

    public static final byte subtypeGeneric     = (byte)0x00;

    /**
     * BSON binary subtype value: Function
     */

    public static final byte subtypeFunction    = (byte)0x01;

    /**
     * BSON binary subtype value: Old Binary (deprecated)
     */

    public static final byte subtypeBinaryOld   = (byte)0x02;

    /**
     * BSON binary subtype value: Old UUID (deprecated)
     */

    public static final byte subtypeUuidOld     = (byte)0x03;

    /**
     * BSON binary subtype value: UUID
     */

    public static final byte subtypeUuid        = (byte)0x04;

    /**
     * BSON binary subtype value: MD5
     */

    public static final byte subtypeMd5         = (byte)0x05;

    /**
     * BSON binary subtype value: Binary/UserDefined
     */

    public static final byte subtypeUserDefined = (byte)0x80;

    /**
     * DeleteMessage writes this as its zero int32 field.
     */
    public static final int zeroValue = 0;

    /**
     * DeleteMessage multiplies this by 4 to count that zero int32 field.
     */
    public static final int oneValue = 1;

    /**
     * This is the error code of every SqlException raised while scanning BSON.
     */
    public static final int minusOneValue = -1;
}
