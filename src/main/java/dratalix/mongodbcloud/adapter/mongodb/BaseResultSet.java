package dratalix.mongodbcloud.adapter.mongodb;

import java.math.BigDecimal;
import java.sql.Types;

import dratalix.mongodbcloud.adapter.Accessor;
import dratalix.mongodbcloud.adapter.Describable;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonReader;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementCursor;
import dratalix.mongodbcloud.adapter.query.QueryBlock;
import dratalix.mongodbcloud.adapter.query.TableQueryNode;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbutil.BsonDecoder;

/**
 * This class is a base class for classes that implement the Accessor interface.
 *
 */
public abstract class BaseResultSet implements Accessor {
    static private String revision = "$Revision: #14 $";

    /**
     * Fields to be emitted from this query.
     */
    protected MongoField[] columns;

    /**
     * Readers for the driving tables of this query.
     */
    protected ReferenceReader[] filters;
    
    /**
     * Attribute names for the Query.
     */
    protected String[] columnNames;
    
    /**
     * Database connection for this query source.
     */
    protected final MongoDbSession connection;

    /**
     * Schema for the current set of query results.
     */
    protected MetaObject metadata;

    protected String emptyValue = "";

    protected String nullValue = "";

    /**
     * BSON Decoder -- the fetch-time helper context.
     */
    public BsonDecoder context;
    
    /**
     * Current session.
     */
    BsonReader session;
    
    /**
     * This constructor always makes the result set writable.
     */
    final boolean readOnly;
    
    /**
     * Are we using individual attributes from the Query operation?
     */
    protected boolean useQueryFields;
    
    /**
     * Are we returning back the "_id" subfields?
     */
    protected boolean aliasMode;
    
    /**
     * Use only the id column.
     */
    protected boolean useIdOnly;

    /**
     * Cached offset of the "_id" element.
     */
    protected int[] idCache;
    
    /**
     * Current column under consideration.
     */
    protected MongoField currentColumn;
    
    /**
     * Locates elements of the current document by name.
     */
    protected ElementCursor fetcher;
    
    protected int[] indexes;
    
    static final int KIND_NONE = 0;
    static final int KIND_MISSING = -1;
    static final int KIND_UNKNOWN = -2;
    static final int KIND_INVALID = -3;
    static final int KIND_NULL = -4;


    
    // Initialization
    
    /**
     * Creates a result set over the given fields of a table.
     * @param connection a handle to the database connection
     */
    protected BaseResultSet(MongoDbSession connection, TableMeta meta, MongoField[] fields) {  
        this.connection = connection;
        metadata = meta;
        readOnly = false;
        columns=fields;
        indexes=new int[columns.length];
        filters=new ReferenceReader[0];
        // Filters are always empty here, so getParamCount returns 0 and describe() has no valid
        // index.
        session = new BsonReader();
        context = connection.getDecoder();
    }   

    /**
     * Used for normal queries.
     * @param connection the JDBC connection.
     * @param query the query specification
     * @param readOnly whether the result set is read-only
     */
    protected BaseResultSet(MongoDbSession connection, QueryBlock query, boolean readOnly) {   
        this(connection, query, readOnly, null);
    }   

    /**
     * Used for normal queries.
     * @param connection the JDBC connection.
     * @param query the query specification
     * @param readOnly whether the result set is read-only
     * @param reader the reader to use, or <code>null</code> to create a new one
     */
    protected BaseResultSet(MongoDbSession connection, QueryBlock query, final boolean readOnly,
                            BsonReader reader)
    {   
        this.connection = connection;
        metadata = query.getMapping().getMetaObject();
        this.readOnly = readOnly;
        int count = query.getColumnCount();
        columns = new MongoField[count];
        indexes=new int[columns.length];
        columnNames = new String[count];
        // Passing a reader lets this result set share one BSON session with others; the filters
        // below are built on that same session.
        if (null==reader) {
            session = new BsonReader();
        }
        else {
            session=reader;
        }
        context = connection.getDecoder();
        // Columns and names are parallel to the query columns; a query column whose field is not a
        // MongoField fails the cast here.
        for (int i=0; i<count; ++i) {
            MongoField tableInfo = (MongoField)query.getColumn(i).getField();
            columns[i]=tableInfo;
            columnNames[i] = tableInfo.getSchemaColumn();
        }
        int filterCount = query.getChildCount();
        filters = new ReferenceReader[filterCount];
        for (int i=0; i<filterCount; ++i) {
            TableQueryNode input = query.getChild(i);
            filters[i] = new ReferenceReader(connection, input, session);
        }
    }
    
    // Methods related to the metadata

    /**
     * Returns the number of columns available in each row.
     * @return the number of columns
     */
    @Override
    public int getRowCount() {
        // Returns the column count, not the number of rows.
        return columns.length;
    }
    
    /**
     * Returns the number of driving tables in this accessor.
     * @return the driving table count
     */
    @Override
    public int getParamCount() {
        return filters.length;
    }
    
    /**
     * Obtains the description of the specific source table.
     *
     * @param index index of the table in the driving list.
     * @return the table metadata entry.
     */
    @Override
    public Describable describe(final int index) throws SqlException {
        return filters[index];
    }
    
    @Override
    public MetaField getTableInfo(final int position) {
        return columns[position];
    }
    
    // Methods related to the metadata
    @Override
    public MetaObject getSchema() {
        return metadata;
    }
    
    /**
     * Locates attribute given the name.
     */
    protected int[] findIds(String name) {
        // With useIdOnly the "_id" offset is looked up once and reused until clearIdCache is
        // called, so it must be cleared whenever the session moves to another document.
        int[] getIds = null;
        if (useIdOnly) {
            if (null==idCache) {
                idCache = session.findOffset(MongoDbReader.idKey);
            }
            if (null!=idCache) {
                // The attribute is read as a subfield of "_id", as getValue reads it in alias mode.
                getIds = session.locateDotted(idCache,MongoDbReader.idKey,"_id",name);
            }
        }
        else {
            getIds = fetcher.findElementByName(name);
        }
        return getIds;
    }

    /**
     * Gets the value of the current row with the given name.
     * This is applied to the current context.
     *
     * @param name name for the attribute.
     * @param type the expected column type.
     * @return value the value of the identified field.
     * @throws SqlException if an error occurs retrieving the value
     */
    @Override
    public Object bindValue(String name, SqlType type ) throws SqlException {
        if (null==session) {
            return null;
        }
        int[] getIds = findIds(name);
        // A missing attribute binds as null, not as an error.
        if (getIds == null) { // No such attribute
            return null;
        }
        Object result = null;
        MongoDbAccessor  accessor;
        int sqlTypeId = type.getSqlType();
        switch(sqlTypeId) {
        case Types.BOOLEAN:
            accessor = MongoDbBooleanAccessor.INSTANCE;
            break;
        case Types.INTEGER:
            accessor = IntegerAccessor.instance;
            break;
        case Types.BIGINT:
            accessor = LongAccessor.instance;
            break;
        case Types.TIMESTAMP:
            accessor = TimestampAccessor.instance;
            break;
        case Types.DOUBLE:
            accessor = MongoDbDoubleAccessor.INSTANCE;
            break;
        case Types.NUMERIC:
            // NUMERIC binds as BigDecimal only when the Java class asks for it; otherwise it is
            // read as a long.
            if (BigDecimal.class.equals(type.getJavaClass())) {
                accessor = MongoDbBigDecimalAccessor.INSTANCE;
                break;
            }
            accessor = LongAccessor.instance;
            break;
        case Types.DECIMAL:
            accessor = MongoDbBigDecimalAccessor.INSTANCE;
            break;
        case Types.VARBINARY:
            accessor = MongoDbBlobAccessor.INSTANCE;
            break;
        default:
            accessor = StringAccessor.instance;
            break;
        }
        result = accessor.getValue(session.getBuffer(),getIds,context,connection,null, emptyValue);
        if (result==null) {
            return null;
        }
        else if (sqlTypeId==Types.DECIMAL) {
            // DECIMAL values are rescaled to the column scale; a halfway digit rounds toward zero,
            // e.g. 1.25 at scale 1 becomes 1.2.
            return ((BigDecimal)result).setScale(type.scale, BigDecimal.ROUND_HALF_DOWN);
        }
        else if (sqlTypeId==Types.CHAR) {
            // CHAR values shorter than the declared length are padded on the right; e.g. "ab" with
            // length 5 gets 3 extra characters. Longer values are returned unchanged.
            int expected = (int)type.length;
            int got = ((String) result).length();
            if (got<expected) {
                return StringAccessor.padRight((String)result,expected-got);
            }
        }
        return result;
   }

    /**
     * Gets the value of the current row at the specified index.
     * This is applied to the current context.
     *
     * @param position index for the field (zero-based).
     * @return value the value of the identified field.
     * @throws SqlException if an error occurs retrieving the value
     */
    @Override
    public Object getValue(final int position) throws SqlException {
        if (null==session) {
            return null;
        }
        MongoField column = columns[position];
        int[] getIds = null;
        // In alias mode columns are read as subfields of "_id", named by getDisplayName or, when that is
        // null, the schema column.
        if (aliasMode) {
            String name = column.getDisplayName();
            if (name==null) {
                name=column.getSchemaColumn();
            }
            if (useIdOnly) {
                if (null==idCache) {
                    idCache = session.findOffset(MongoDbReader.idKey);
                }
                if (null!=idCache) {
                    getIds = session.locateDotted(idCache,MongoDbReader.idKey,"_id",name);
                }
            }
            else {
                String idName="_id."+name;
                getIds=fetcher.findElementByName(idName);
            }
        }
        else {
            if (useQueryFields) {
                if (column.isArrayMember()) {
                    getIds=fetcher.findElement(column);
                }
                else if(column.isRowIdField()) {
                    // The row-id column is not read from the document; it always yields
                    // emptyValue.
                    return emptyValue;
                }
                else if(column.isNullColumn()) {
                	return nullValue;
                }
                else {
                    getIds = session.locateElement(column.getBuffer(),column);
                }
            }
            else {
                getIds = session.locateElement(column.getBuffer(),column);
            }
        }
        // A field absent from the current document gives null.
        if (null==getIds) {
            return null;
        }
        return column.getTypeInfo().getValue(session.getBuffer(),getIds,context,connection,column, emptyValue);
   }
 
    /**
     * Clears the cached "_id" offset.
     */
    protected void clearIdCache() {
        idCache=null;
    }
    
    protected void appendTo(StringBuilder buffer) {
        final String DELIM="|";
        for (int pos=0; pos<columns.length; ++pos) {
            buffer.append(DELIM);
            buffer.append(pos);
            buffer.append("=");
            MongoField column = columns[pos];
            buffer.append(column.getSchemaColumn());
            buffer.append("(");
            buffer.append(column.getType());
            buffer.append(")");
        }
        for (int i=0; i<filters.length; ++i) {
            filters[i].appendReferenceTo(buffer);
        }
    }
    
}
