/*
 * Runs one statement against the engine and keeps what comes back. executeQueryString prepares the
 * SQL and records the statement id, the result columns and the parameter types. executeInternal
 * and executeBatch send the bound rows, converted by buildRowValues, and store the answer in
 * currentResult. collectWarnings sorts the results chained to each answer into warnings, errors
 * for batch reporting, a generated-values result and extra data results. The column holders built
 * by buildColumns are shared with the forward cursors made by duplicate and copyStateTo. close
 * releases the server statement through closeInternal and drops the references.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import dratalix.jdbc.mongodbbase.ArrayResultCursor;
import dratalix.jdbc.mongodbbase.BaseTimestamp;
import dratalix.jdbc.mongodbbase.ColumnDescriptor;
import dratalix.jdbc.mongodbbase.DescriptorList;
import dratalix.jdbc.mongodbbase.ListAccessor;
import dratalix.jdbc.mongodbbase.ParameterDescriptor;
import dratalix.jdbc.mongodbbase.ParameterRow;
import dratalix.jdbc.mongodbbase.ParameterValue;
import dratalix.jdbc.mongodbbase.ResultCursor;
import dratalix.jdbc.mongodbbase.ResultSetProperties;
import dratalix.jdbc.mongodbbase.StatementDescriptor;
import dratalix.jdbc.mongodbbase.StatementResult;
import dratalix.jdbc.mongodbbase.TypeMapping;
import dratalix.jdbc.mongodbbase.ValueAccessor;
import dratalix.jdbc.mongodbbase.ValueTypes;
import dratalix.mongodbcloud.sql.DateTimeUtil;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.TimeData;

/** Statement result holding the engine result and its meta information
 */
public class MongoStatementResult extends StatementResult
{

static String revision = "$Revision: #22 $";

final static int STATE_OPEN = 1;
final static int STATE_CLOSED = 2;

CloudConnection connection;

private boolean closed;

/** Result currently in use */
protected Result currentResult;

/** Result object used for executeBatch() */
protected Result batchResult;

/** Update counts for each element of the batch (used by getUpdateCounts) */
private int[] updateCounts;

/** Current state of the result set */
private int state = 0;

/** ID of the prepared statement on the server */
protected long cursorId;

/** Number of rows in the result */
int rowCount;

/** Result meta data */
ResultMetadata resultSetMeta;

/** Parameter meta data */
ResultMetadata metaResult;

/** Types of the statement parameters */
SqlType[] columnInfos;

/** Parameter flags reported by the server */
byte[] parameterModes;

/**
 * Sized to the parameter count; its length bounds the scan for LOB parameters in
 * executeQueryString.
 */
long[] rowIds;

/** True if one of the parameters is a LOB */
boolean hasLobColumns;

/**
 * Fetch size taken from the prepare answer; executeInternal sends it with each execute of the
 * prepared statement.
 */
int fetchSize;

/**
 * Either 0 or 1, set by readResponse and copied into request.scrollMode by executeInternal.
 */
int scrollFlag;

protected boolean scrollable;

protected Result firstResult;

protected Result lastResult;

/** Column names compared by hasColumnChanges() */
private String[] columnNames;

/** Output mode of the statement */
private int outputMode;

/** Chained result with status 20, read by getResultMetaData() and getArrayData() */
private Result outputResult;

/** Meta data built from outputResult */
private DescriptorList metaDataCache;

/** Values of outputResult, built by getArrayData() */
private ValueAccessor[][] rowArray = null;


/**
 * Column holders of the current result set, built by buildColumns. The same array is handed to
 * every cursor made by duplicate and copyStateTo, so they all share one set of value holders.
 */
EngineColumn[] columns;

/**
 * First error result chained to the last answer, with later errors appended to it by
 * collectWarnings; null when the answer held no error.
 */
Result batchHead;

MongoStatementResult( CloudConnection connection )
{
    this.connection = connection;
}

@Override
public void close()
throws SQLException
{
    // A second close returns at once, because the first one has already set connection to null.
    if( closed )
        return;

    // A failure of the server release is kept and thrown only after all references are cleared and
    // closed is set, so the object ends up closed either way.
    SQLException savedException = null;

    if( cursorId != 0 )
    {
        try
        {
            closeInternal();
        }
        catch( SQLException e )
        {
            savedException = e;
        }
    }
    batchResult = null;
    currentResult = null;
    connection = null;
    columnInfos = null;
    parameterModes = null;
    columnNames = null;
    lastResult = null;
    firstResult = null;
    outputResult = null;
    metaDataCache = null;
    rowArray = null;

    closed = true;

    if( savedException != null )
        throw savedException;

}

/** Releases the prepared statement on the server unless the connection is closed
 */
final void closeInternal() throws SQLException
{
    if( cursorId == 0 )
        return;

    try
    {
        // When the connection is already closed, no request is sent, and the finally block still
        // clears cursorId.
        if( !connection.closed )
        {
            try
            {
                connection.engine.execute( Result.newClose( cursorId ) );
                connection.collectWarnings( warnings );
            }
            catch( EngineException e )
            {
                cursorId = 0;
                throw connection.engineToSqlException( e );
            }
        }
    }
    finally
    {
        // cursorId is reset on every path, so a later close or closeInternal never sends a second
        // close for the same statement id.
        cursorId = 0;
    }
}


@Override
public String getCursorName()
{
    String cursor = null;
    if( connection.supportsCursorNames() )
    {
        // Any failure while reading the name gives null, the same answer as when the connection
        // does not support cursor names.
        try
        {
            cursor = connection.engine.getCursorName();
        }
        catch( Exception e )
        {
            // Ignore exception
        }
    }
    return cursor;
}

/** Fills the parameter descriptors of the given row
 */
@Override
public void fillColumnInfo( ParameterRow buffer )
throws SQLException
{
    final int count = columnInfos.length;
    for( int i=0; i<count; i++ )
    {
        ParameterDescriptor fieldMeta = new ParameterDescriptor();
        final SqlType ci = columnInfos[i];

        final int sqlTypeCode = ci.getSqlType();
        fieldMeta.typeName = ci.getTypeName();
        fieldMeta.setSqlType( sqlTypeCode );
        // parameterModes, metaResult.labels and columnInfos are read at the same index and must all
        // have at least columnInfos.length entries.
        fieldMeta.flags = parameterModes[i];
        fieldMeta.label = metaResult.labels[i];
        fieldMeta.precision = ci.getPrecision();
        fieldMeta.scale = ci.getScale();
        fieldMeta.displaySize = ci.getDisplaySize();
        fieldMeta.nullable = ci.getNullable();

        // A nonzero type name code replaces the engine's type name with the connection's message
        // text for that code; zero keeps the name set above.
        final int code = ci.getTypeNameCode();
        if( code != 0 )
            fieldMeta.typeName = connection.getMessageByCode( code );

        buffer.setDescriptor( i, fieldMeta );
    }
}

/** Copies precision and length of VARCHAR parameters from the result meta data,
 * or builds descriptors from the result columns.
 */
@Override
public DescriptorList applyRowBindings( DescriptorList existing )
throws SQLException
{
    // With no parameters or no existing list, a fresh list is built from the result columns, which
    // requires that columns were built from a result set.
    if( super.parameterCount == 0 || existing == null )
    {

        existing = new DescriptorList();
        for( int i=0; i<columns.length; i++ )
            existing.add( columns[i] );
        return existing;

    }
     // Existing descriptors are matched to the current result's column types by position:
     // descriptor i+1 takes meta.columnTypes[i]. Only VARCHAR descriptors change; for example, a
     // VARCHAR descriptor 2 takes the precision and length of columnTypes[1].
     final ResultMetadata meta = getCurrentResult().metaData;
     final int columnCount = existing.getCount( 1 );
     for( int i=0; i<columnCount; i++ )
     {
         final ColumnDescriptor param = existing.get( i+1 );
         if( param.sqlType == Types.VARCHAR )
         {
             final SqlType column = meta.columnTypes[i];
             param.precision = column.getPrecision();
             param.length = column.getLength();
         }
     }
    // Return the same object!
    return existing;
}

private final Result getCurrentResult()
{
	return currentResult;
}

/** Builds the column descriptors and value holders of a result
 */
private final EngineColumn[] buildColumns( ResultMetadata rsm )
throws SQLException
{
    // One EngineColumn is made per metadata column, in order. Name, label, table, schema and
    // catalog come from the metadata's parallel arrays at the same index.
    final int count = rsm.getColumnCount();
    final EngineColumn[] columns = new EngineColumn[count];
    for( int i=0; i<count; i++ )
    {
        final SqlType ci = rsm.columnTypes[i];
        final EngineColumn column = new EngineColumn( ci.getSqlType() );
        column.name = rsm.names[i];
        column.tableName = rsm.properties[i].getTableName();
        column.schemaName = rsm.properties[i].getSchemaName();
        column.label = rsm.labels[i];
        column.catalogName = rsm.properties[i].getCatalogName();
        final int code = ci.getTypeNameCode();
        if( code != 0 )
            column.typeName = connection.getMessageByCode( code );
        else
            column.typeName = ci.getTypeName();
        column.readOnly = rsm.properties[i].isReadOnly();
        // writable is always the inverse of readOnly.
        column.writable = !column.readOnly;
        column.autoIncrement = rsm.properties[i].isAutoIncrement();
        column.signed = rsm.properties[i].isSigned();
        column.length = ci.getLength();
        column.precision = ci.getPrecision();
        column.scale = ci.getScale();
        column.nullable = ci.getNullable();
        // Columns without a collation are reported as not case-sensitive.
        column.caseSensitive = ci.hasCollation() ? ci.getCollation().isCaseSensitive() : false;
        column.searchable = ( rsm.properties[i].isSearchable() ? 4 : 1 );

        // The JDBC type picks both sqlTypeCode and the holder class, and several JDBC types share
        // one holder; for example, TINYINT, SMALLINT and INTEGER all use IntegerColumn with code
        // 52. Any type without a case, such as CLOB, stops the build with error 6033.
        switch( column.sqlType )
        {
            case Types.BIT :
                column.sqlTypeCode = 61;
                column.valueHolder = new BitColumn( connection.baseConnection );
                break;
            case Types.TINYINT :
            case Types.INTEGER :
            case Types.SMALLINT :
                column.sqlTypeCode = 52;
                column.valueHolder = new IntegerColumn( connection.baseConnection );
                break;
            case Types.BIGINT :
                column.sqlTypeCode = 56;
                column.valueHolder = new LongColumn( connection.baseConnection );
                break;
            case Types.LONGVARBINARY :
            case Types.VARBINARY :
            case Types.BINARY :
                column.sqlTypeCode = 57;
                column.valueHolder = new BytesColumn( connection.baseConnection );
                break;
            case Types.LONGVARCHAR :
            case Types.CHAR :
            case Types.VARCHAR :
                column.sqlTypeCode = 51;
                column.valueHolder = new StringColumn( connection.baseConnection );
                break;
            case Types.NUMERIC :
            case Types.DECIMAL :
                column.sqlTypeCode = 55;
                column.valueHolder = new NumericColumn( connection.baseConnection );
                break;
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
                column.sqlTypeCode = 53;
                column.valueHolder = new DoubleColumn( connection.baseConnection, column.sqlType );
                break;
            case Types.BOOLEAN :
                column.sqlTypeCode = 54;
                column.valueHolder = new BooleanColumn( connection.baseConnection );
                break;
            case Types.DATE :
                column.sqlTypeCode = 58;
                column.valueHolder = new DateColumn( connection.baseConnection );
                break;
            case Types.TIME :
                column.sqlTypeCode = 59;
                column.valueHolder = new TimeValue( connection.baseConnection );
                break;
            case Types.TIMESTAMP :
                column.sqlTypeCode = 60;
                // Timestamp holders also get the column scale; the other holders get only the base
                // connection.
                column.valueHolder = new TimestampColumn( connection.baseConnection, column.scale );
                break;
            default :
                throw connection.exceptionFactory.createException( 6033 );
       }

       // Each holder object also serves as the column's setter, so values written through setter
       // are read back through valueHolder. The cast throws ClassCastException for a holder that
       // does not implement ValueSetter.
       column.setter = (ValueSetter)column.valueHolder;
       columns[i] = column;
    }
    return columns;
}

@Override
public void executeQuery()
throws SQLException
{
    executeQueryString( super.statement.getSql() );
}

private final void executeQueryString( String sql )
throws SQLException
{
	// currentResult is cleared first, so a failed prepare leaves no stale result behind.
	currentResult = null;
	final int level = 0;
	final int mode = 0;
	Result request = Result.newPrepare();
	// The prepare request carries the statement's row limit and scroll type 1 for a scrollable
	// cursor or 2 otherwise; the other arguments are zero or null.
	request.setQuery( sql, super.rowLimit, level, 0, mode,
			0, super.scrollableCursor ? 1 : 2, null, null );

    try
    {
		currentResult = connection.engine.execute( request );
		connection.collectWarnings( warnings );
		// An ERROR answer is turned into an SQLException before any field below is set, so
		// cursorId keeps its earlier value.
		if( currentResult.getStatus() == Result.ERROR )
			throw connection.resultToSqlException( currentResult );
    }
    catch( EngineException e )
    {
        throw connection.engineToSqlException( e );
    }
    // The statement id lets closeInternal release the statement and makes executeInternal send an
    // execute by id instead of a direct query.
    cursorId = currentResult.getStatementId();
    rowCount = currentResult.getRowCount();
    resultSetMeta = currentResult.metaData;

    // Build column accessors if the statement returns a result set
    if( resultSetMeta != null )
        columns = buildColumns( resultSetMeta );

    // The parameter metadata is read without a null check, so the prepare answer must carry it
    // even when the statement has no parameters.
    metaResult = currentResult.parameterMetaData;
    columnInfos = metaResult.getTypes();
    parameterModes = metaResult.modes;
    fetchSize = currentResult.fetchSize;

    // Check for any LOB values
    rowIds = new long[metaResult.getColumnCount()];
    // The scan stops at the first LOB parameter; hasLobColumns is set here and nowhere else.
    for( int i=0; i<rowIds.length; i++ )
    {
    	if( columnInfos[i].isLob() )
    	{
	        hasLobColumns = true;
	        break;
    	}
    }
}

@Override
public boolean isScrollable()
{
    return true;
}

@Override
public void executeBatch()
throws SQLException, BatchUpdateException
{
	// Batches are refused with error 6053 when the output mode is 1.
	if( outputMode == 1 )
    	throw connection.exceptionFactory.createException( 6053 );

	final int count = super.batchRows == null ? 0 : super.batchRows.size();
    // Every entry starts as SUCCESS_NO_INFO, so a row the server sends no count for keeps that
    // value. With no batch rows the array is empty.
    updateCounts = new int[count];
    for( int i=0; i<count; i++ )
        updateCounts[i] = Statement.SUCCESS_NO_INFO;

	// The execute request is built once per statement object and reused by later batches; it is
	// bound to the parameter types and statement id from the prepare.
	if( batchResult == null )
	{
    	batchResult = Result.newExecute( columnInfos, cursorId );
    	batchResult.beginBatch();
	}
	// Rows left by a call whose row conversion failed are dropped before this call's rows go in.
	batchResult.getNavigator().reset();

    // Now send the data to the server
	for( int i=0; i<count; i++ )
	{
		// Each batch row is converted in order and queued as one entry of the request.
		final Object[] data = buildRowValues( i );
		batchResult.addBatch( data );
    }

    batchResult.getNavigator().size();

    try
    {
        currentResult = connection.engine.execute( batchResult );
    }
    catch( EngineException e )
    {
        throw connection.engineToSqlException( e );
    }
    finally
    {
        // Chained results are sorted even when execute throws, and the queued rows are dropped in
        // every case so the request can be reused.
        collectWarnings();
        batchResult.getNavigator().reset();
    }

    if( currentResult.isError() )
        throw connection.resultToSqlException( currentResult );

	// Each row of the answer carries an update count as its first value. serverCounts takes every
	// row, but updateCounts takes only as many as there are bound rows. For example, server counts
	// {1, EXECUTE_FAILED, 1} for three rows give failures = 1.
	final CursorState nav = currentResult.getNavigator();
    final int[] serverCounts = new int[nav.size()];
    int failures = 0;
    for( int i=0; i<serverCounts.length; i++ )
    {
        final Object[] ucVector = (Object[])nav.fetchNext();
        serverCounts[i] = ( (Integer)ucVector[0] ).intValue();
        if( i<updateCounts.length )
        	updateCounts[i] = serverCounts[i];
        if( serverCounts[i] == Statement.EXECUTE_FAILED )
        	failures++;
    }

    // If any of the elements in the batch failed, throw a BatchUpdateException
    if( failures > 0 )
    {

		// Without chained error results, the exception carries only the server counts and no
		// message.
		if( batchHead == null )
		{

	        // If failures exist but no result objects with error codes...
	        throw new BatchUpdateException( serverCounts );

		}
		else
		{
			// Pack all subresults and build exception stack
			final ArrayList errorResults = new ArrayList();
			// All error results are collected from batchHead by following peekNext and next.
			Result result = batchHead;
			errorResults.add( result );
			while( result.peekNext() != null )
			{
				result = result.next();
				errorResults.add( result );
			}
			SQLException exception = null;
			// The loop walks from the last collected result down to index 1 and builds the chain
			// front-first. With three errors, i is 2 and then 1, so the exception for result 1
			// gets the exception for result 2 as its next. Index 0 supplies the message, SQL state
			// and vendor code of the BatchUpdateException itself.
			for( int i = errorResults.size(); --i != 0; )
			{
				final SQLException next = connection.resultToSqlException( (Result)errorResults.get( i ) );
				if( exception != null )
					next.setNextException( exception );
				exception = next;
			}

			// Now, pack the BatchUpdateException...
			String message = ( (Result)errorResults.get( 0 ) ).getMessage();
			// The first error's message is wrapped in message 6001 of the connection's message
			// set.
			message = connection.exceptionFactory.getMessages().getMessage( 6001, new String[] { message }, true );
	        final String SQLState = ( (Result)errorResults.get( 0 ) ).getSqlState();
	        final int vendorCode = ( (Result)errorResults.get( 0 ) ).getErrorCode();
	        // Unlike the branch above, this exception carries updateCounts, sized to the bound
	        // rows, not serverCounts.
	        final BatchUpdateException bue = new BatchUpdateException( message, SQLState, vendorCode, updateCounts );
	        if( exception != null )
	        	bue.setNextException( exception );
	        throw bue;

		}

    }

}

/** Walks the results chained to the current one: warnings go to the statement
 * warnings, errors to batchHead, status 20 to outputResult, and status 3 results
 * are appended to the current result.
 */
final void collectWarnings()
throws SQLException
{
	// Reset
	outputResult = null;
	// Both fields are cleared first, so values from an earlier answer never survive into a new
	// one.
	batchHead = null;

	// Nothing to collect without a result
	if( currentResult == null )
		return;

	// OK, read head and all sub-results
	Result result = currentResult;
	// The head itself is never classified, only the results chained after it. Several errors are
	// linked into one list headed by the first, which executeBatch later walks.
	while( result.peekNext() != null )
	{
		result = result.next();
		if( result.getStatus() == Result.WARNING )
			warnings.add( 6001, new String[] { result.getMessage() },
					result.getSqlState(), result.getErrorCode() );
		else if( result.getStatus() == Result.ERROR )
		{
			if( batchHead != null )
				batchHead.append( result );
			else
				batchHead = result;
		}
		else if( result.getStatus() == Result.GENERATED )
			outputResult = result;
		else if( result.getStatus() == Result.DATA )
			currentResult.append( result );
	}
}

/** Returns the updateCounts array of this result.  This is regardless
 * of the actual result type.
 */
@Override
public int[] getUpdateCounts()
{
	// Stays null until executeBatch has run on this object.
	return updateCounts;
}

@Override
public void readResponse( StatementDescriptor ds )
throws SQLException
{
	super.readResponse( ds );
	// Scrolling is asked for only with output mode 1, a nonzero connection fetch size and a table
	// whose name does not start with INFORMATION_SCHEMA. For example, a fetch size of 0 gives
	// scrollFlag 0 whatever the table.
	outputMode = ds.getOutputMode();
	if( outputMode != 1
			|| connection.getFetchSize() == 0 )
		scrollFlag = 0;
	else
	{
		String name = ds.getTableName( connection.baseConnection );
		scrollFlag = 1;
		if( name != null && name.startsWith( "INFORMATION_SCHEMA" ) )
			scrollFlag = 0;
	}
}

@Override
public void executeInternal()
throws SQLException
{
	currentResult = null;

	final int connectionFetchSize = connection.getFetchSize();
	final int mode = 0;

	Result request;
	// A prepared statement is executed by id with the first bound row. Without an id, the SQL text
	// is sent directly, using the same scroll type rule as the prepare.
	if( cursorId != 0 )
	{
		request = Result.newExecute( columnInfos, cursorId );
		// The request carries both the connection fetch size and the fetch size from the prepare
		// answer.
		request.setParameters( buildRowValues( 0 ), super.rowLimit, connectionFetchSize, fetchSize, mode );
	}
	else
	{
		request = Result.newExecuteDirect();
		request.setQuery( super.statement.getSql(), super.rowLimit, connectionFetchSize, 0, mode,
				0, super.scrollableCursor ? 1 : 2, null, null );
	}
	request.scrollMode = scrollFlag;

    try
    {
		currentResult = connection.engine.execute( request );
    }
    catch( EngineException e )
    {
        throw connection.engineToSqlException( e );
    }
	finally
	{
		// collectWarnings runs even when execute throws; currentResult is then null, so it only
		// clears outputResult and batchHead.
		collectWarnings();
	}

	// An error answer throws. A call answer first copies output parameters into the bound row and
	// then moves currentResult to its first chained result, if any, so the steps below read that
	// result.
	if( currentResult.resultType == Result.ERROR )
	{
		throw connection.resultToSqlException( currentResult );
	}
	else if( currentResult.resultType == Result.CALL_RESPONSE )
	{
		// Gather and process output parameters...
		fetchOutParams();

		// Continue with the chained result
		Result child = currentResult.peekNext();
		if( child != null )
		{
			currentResult = child;
			resultSetMeta = currentResult.metaData;
			// Columns are rebuilt here only for a prepared statement whose chained result is data
			// with metadata.
			if( currentResult.isData() && resultSetMeta != null
					&& cursorId != 0 )
				columns = buildColumns( resultSetMeta );
		}
	}

	if( currentResult.isData() )
	{
		// State 2 marks a result set and 3 an update count; getNextState hands this value out
		// once. A prepared statement whose prepare gave no columns (a CALL) takes them from here.
		state = 2;
		if( cursorId == 0 || columns == null )
			columns = buildColumns( currentResult.metaData );
	}
	else
		state = 3;

}

/** Converts the bound values of a batch row to engine values
 */
private final Object[] buildRowValues( int index )
throws SQLException
{
    // Builds one engine value per parameter type, reading the bound values by 1-based parameter
    // number. A null bound value becomes null whatever the type.
    final int columnCount = columnInfos.length;
    final Object[] row = new Object[columnCount];
    final ParameterRow rowValues = super.batchRows.getRow( index );

    for( int i=0; i<columnCount; i++ )
    {
        final ParameterValue data = rowValues.getValue( i + 1 );

        Object datum;
        if( data.isNull() )
    	{
    		datum = null;
    	}
    	else
    	{
	        // The conversion is chosen by the parameter type from the prepare, not by the bound
	        // Java type. Types without a case pass the bound object through unchanged.
	        switch( columnInfos[i].typeId )
	        {
	            case Types.TINYINT :
	            case Types.INTEGER :
	            case Types.SMALLINT :
	                datum = NumberMapper.wrap( data.getInt( connection.exceptionFactory ) );
	                break;
	            case Types.LONGVARBINARY :
	            case 60 :
	            case 61 :
	            {
	                // Binary values are read with no length cap (Integer.MAX_VALUE) and wrapped as
	                // BinaryData.
	                final byte[] bytes = data.getBytes( Integer.MAX_VALUE, connection.exceptionFactory );
	                datum = new BinaryData( bytes, true );
	                break;
	            }
	            case Types.LONGVARCHAR :
	            case Types.CHAR :
	            case Types.VARCHAR :
	            {
	            	String text;
	            	// A list-valued bound value is turned into text through its ListAccessor; all
	            	// other values use the plain string read.
	            	if( data.getType() == ValueTypes.LIST )
	            		text = ( (ListAccessor)data.getAccessor() ).getString( Integer.MAX_VALUE, connection.exceptionFactory, Boolean.valueOf( false ) );
	            	else
	            		text = data.getString( Integer.MAX_VALUE, connection.exceptionFactory );
	            	datum = NumberMapper.wrap( text );
	                break;
	            }
	            case Types.NUMERIC :
	            case Types.DECIMAL :
	                datum = NumberMapper.wrap( data.getDecimal( connection.exceptionFactory ) );
	                break;
	            case Types.FLOAT :
	            case Types.REAL :
	            case Types.DOUBLE :
	                // Doubles are passed to the engine as their raw IEEE 754 bits.
	                datum = NumberMapper.wrapDouble( Double.doubleToLongBits( data.getDouble( connection.exceptionFactory ) ) );
	                break;
	            case Types.BOOLEAN :
	                datum = NumberMapper.wrap( data.getBoolean( connection.exceptionFactory ) );
	                break;
	            case 25 :
	                datum = NumberMapper.wrap( data.getLong( connection.exceptionFactory ) );
	                break;
	            case Types.DATE :
	            {
					final ValueAccessor value = data.getAccessor();
					final int typeCode = value.getType();
	                // A DATE parameter is stored as whole seconds since the epoch with zero
	                // fraction; for example, a Date of 1500 ms gives 1 second and drops the 500
	                // ms.
	                if( typeCode == ValueTypes.DATE )
	                {
	                	final long time = value.getDate().getTime();
	                	datum = new DateTimeData( time / 1000L, 0, 0 );
	                	break;
	                }
	                if( typeCode == ValueTypes.TIMESTAMP )
	                {
	                	// The timestamp's millis pass through the connection calendar and are cut
	                	// to whole seconds, as in the DATE case.
	                	final long millis = data.getTimestamp( connection.exceptionFactory ).getMillis();
	                	final Calendar cal = connection.getCalendar();
	                	cal.setTimeInMillis( millis );
	                	final long timeInMillis = cal.getTimeInMillis();
	                	datum = new DateTimeData( timeInMillis / 1000L, 0, 0 );
	                	break;
	                }
	                if( typeCode == ValueTypes.STRING )
	                {
	                	try
	                	{
	                		// Text is parsed against the connection calendar; an engine parse
	                		// error becomes an SQLException.
	                		datum = DateTimeUtil.parseDate( value.getString( -1, connection.exceptionFactory ), connection.getCalendar() );
	                		break;
	                	}
	                	catch( EngineException e )
	                	{
	                		throw connection.engineToSqlException( e );
	                	}
	                }
	                // Any other bound type is read as a Date in the connection calendar.
	                final long time = data.getDate( connection.getCalendar(), connection.exceptionFactory ).getTime();
	                datum = new DateTimeData( time / 1000L, 0, 0 );
	                break;
	            }
	            case Types.TIME :
	            {
	                int fraction = 0;
					final ValueAccessor value = data.getAccessor();
					int typeCode;
					Time time;

	                // A TIME value is used as is. A timestamp keeps only its hour, minute and
	                // second, rebuilt on a cleared calendar, and its nanos become the fraction.
	                // Anything else is read as a Time.
	                if( ( typeCode = value.getType() ) == ValueTypes.TIME )
	                	time = value.getTime();
	    			else if( !data.isNull() && typeCode == ValueTypes.TIMESTAMP )
				    {
		                // Keep only the time of day of the timestamp
		                final BaseTimestamp lts = value.getTimestamp();
		                final Calendar cal = connection.getCalendar();
		                cal.setTimeInMillis( lts.getMillis() );
		                int hour = cal.get( Calendar.HOUR_OF_DAY );
		                int min = cal.get( Calendar.MINUTE );
		                int sec = cal.get( Calendar.SECOND );
		                cal.clear();
		                cal.set( Calendar.HOUR_OF_DAY, hour );
		                cal.set( Calendar.MINUTE, min );
		                cal.set( Calendar.SECOND, sec );
		                time = new Time( cal.getTimeInMillis() );
		                fraction = lts.getNanos();
                    }
                    else
                        time = data.getTime( connection.exceptionFactory );

                    // Extract time components
                    final long millis = time.getTime();
					final Calendar cal = connection.getCalendar();
                    cal.setTimeInMillis( millis );
                    // The time becomes seconds since midnight in the connection calendar: 13:05:30
                    // gives 13*3600 + 5*60 + 30 = 47130. The fraction is nonzero only for a
                    // timestamp source.
                    final int sqlSeconds = cal.get( Calendar.HOUR_OF_DAY ) * 3600
                               + cal.get( Calendar.MINUTE ) * 60
                               + cal.get( Calendar.SECOND );
                    datum = new TimeData( sqlSeconds, fraction, 0 );
	                break;
	            }
	            case Types.TIMESTAMP :
	            {
					final ValueAccessor value = data.getAccessor();
	                // TIME and DATE values become whole seconds with no fraction; any other value
	                // is read as a timestamp.
	                if( value.getType() == ValueTypes.TIME )
	                {
	                	final long time = value.getTime().getTime();
	                	datum = new DateTimeData( time / 1000L, 0, 0 );
	                	break;
	                }
	                if( value.getType() == ValueTypes.DATE )
	                {
	                	final long time = value.getDate().getTime();
	                	datum = new DateTimeData( time / 1000L, 0, 0 );
	                	break;
	                }
	                final BaseTimestamp timestamp = data.getTimestamp( connection.exceptionFactory );
	                final long millis = timestamp.getMillis();
	                final int nanos = timestamp.getNanos();
	                // floorDiv rounds toward negative infinity, so -1500 ms gives -2 seconds, not
	                // -1. The nanos are passed separately.
	                datum = new DateTimeData( Math.floorDiv( millis, 1000L ), nanos, 0 );
	                break;
	            }
    			default:
    				datum = data.getObject();
    				break;

    		}
    	}
        row[i] = datum;
    }
    return row;
}

/** Passes the current result to the given forward-only cursor
 */
@Override
public void copyStateTo( ResultCursor cursor )
throws SQLException
{
	// The cursor must be a MongoForwardResultSet, and currentResult must have been set by an
	// execute. The cursor then reads that same result through the shared columns array.
	final MongoForwardResultSet result = (MongoForwardResultSet)cursor;
	final Result res = currentResult;
	result.init( res, res.metaData, columns );
}

@Override
public ResultCursor duplicate()
throws SQLException
{
	// A new cursor is made that shares the same result and column holders, so advancing it writes
	// into the holders this object and other cursors also hand out.
	final MongoForwardResultSet result = new MongoForwardResultSet( connection.baseConnection );
	final Result res = currentResult;
	result.init( res, res.metaData, columns );
	return result;
}

/** Returns the current state and resets it to 1
 */
@Override
public int getNextState()
throws SQLException
{
    // Each state value is reported only once. Later calls return 1 until the next execute sets 2
    // or 3, and before any execute the value is 0.
    final int savedState = state;

    state = 1;

    return savedState;
}

@Override
public int getRemainingRows()
throws SQLException
{
	// For a non-data result this is its update count; with no result or a data result it is -1.
	return currentResult != null && !currentResult.isData()
			? currentResult.getUpdateCount() : -1;
}

@Override
public DescriptorList getResultMetaData()
throws SQLException
{
	// Built once from the generated-values result and then kept; it stays null while no such
	// result has been collected. collectWarnings clears outputResult but not this cache.
	if( metaDataCache == null && outputResult != null )
	{
	    final EngineColumn[] columns = buildColumns( outputResult.metaData );
		final DescriptorList rsmd = new DescriptorList();
		for( int i=0; i<columns.length; i++ )
			rsmd.add( columns[i] );
		metaDataCache = rsmd;
	}
	return metaDataCache;
}

@Override
public ResultCursor getArrayData()
throws SQLException
{
	// Rows are copied only for a scrollable cursor with a generated-values result; otherwise the
	// method returns null.
	if( super.scrollableCursor && outputResult != null )
	{

		final int colCount = outputResult.metaData.getColumnCount();
		CursorState nav = outputResult.rowNavigator;
		// The array is sized from the navigator's row count before reading. Each value is wrapped
		// by the connection with the default type mapping, and the reading moves the navigator to
		// its end.
		rowArray = new ValueAccessor[nav.size()][colCount];
        int row = 0;

        while( nav.next() )
        {

            final Object[] result = nav.getCurrent();

            for( int j=0; j<colCount; j++ )
            {
            	final Object datum = result[j];
            	rowArray[row][j] = connection.toAccessor( datum, TypeMapping.DEFAULT );
            }

            row++;

        }

        return new ArrayResultCursor( rowArray );

	}
	return null;
}

/** Compares the given names with columnNames
 */
private final boolean hasColumnChanges( String[] names )
{
	if( columnNames == null && names == null )
		return false;
	else if( columnNames == null && names != null )
		return true;
	else if( columnNames != null && names == null )
		return true;
	if( columnNames.length != names.length )
		return true;
	for( int i=0, max=columnNames.length; i<max; i++ )
		if( !columnNames[i].equals( names[i] ) )
			return true;
	return false;
}

@Override
public void fetchOutParams()
throws SQLException
{
	// Only a call answer carries output parameters. They are matched by position to the output
	// values of the first bound row.
	if( currentResult != null
			&& currentResult.resultType == Result.CALL_RESPONSE )
	{

		Object[] result = currentResult.getParameterValues();

		// Put the output parameters - if available
		final int parameterCount = result == null ? 0 : result.length;
		if( parameterCount > 0 && super.batchRows != null )
		{

            ParameterRow rowValues = super.batchRows.getRow( 0 );
			for( int i=0; i<parameterCount; i++ )
			{
				final ParameterValue data = rowValues.getOutputValue( i + 1 );
				if( data != null )
				{
					// Only character-typed output parameters are written back, as strings; output
					// values of other types are left untouched.
					switch( data.sqlType )
					{
						case Types.CHAR :
						case Types.VARCHAR :
						case Types.LONGVARCHAR :
							data.setString( (String)result[i] );
							break;
					}
				}
			}

		}

	}
}

@Override
public ResultSetProperties getResultSetProperties()
{
    return connection.getResultSetProperties();
}

}
