/*
 * Reads the rows of one engine result forward only. init takes the result, its metadata and the
 * column holders built by the statement result. Each advance steps the navigator and writes the
 * row's values into the column setters, so the holders returned by getAccessor show the current
 * row. close releases the navigator, either by a server close request or locally, and then clears
 * the state.
 */
package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

import dratalix.jdbc.mongodbbase.BaseConnection;
import dratalix.jdbc.mongodbbase.ResultCursor;
import dratalix.jdbc.mongodbbase.ValueAccessor;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.navigator.BufferedCursor;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.result.ResultModes;

/** Forward-only rows of a MongoDB Cloud result
 */
public class MongoForwardResultSet extends ResultCursor
{

static String revision = "$Revision: #2 $";

/** Result being read */
private Result resultSet;

private ResultMetadata metaData;

private CursorState navigator;

private int fetchSize;

/** Total number of rows fetched so far */
private int rowCount;

private boolean exhausted;

private EngineColumn[] columns;

CloudConnection connection;

MongoForwardResultSet( BaseConnection connection )
{
    this.connection = (CloudConnection)connection.implementation;
}

final void init( Result res, ResultMetadata metaData, EngineColumn[] columns )
{
    resultSet = res;
    this.metaData = metaData;
    this.columns = columns;

    navigator = res.getNavigator();
    // Only DATA results with scroll mode 1 get the buffered wrapper, which reads through the
    // connection's engine; other results use the result's own navigator.
    if( res.resultType == Result.DATA && res.scrollMode == 1 )
        navigator = new BufferedCursor( connection.engine, navigator );
    // The result fetch size is kept, and close() reads it to pick between a server close
    // request and a local navigator close.
    fetchSize = res.fetchSize;
}

@Override
public void close()
throws SQLException
{
    // If releasing the navigator fails, the error is thrown as an SQLException and the fields
    // below are left set.
    super.close();

    try
    {
        if( ResultModes.isServerSide( fetchSize ) )
            connection.engine.execute( navigator.getCloseRequest() );
        else
            navigator.close();
    }
    catch( EngineException e )
    {
        throw connection.engineToSqlException( e );
    }

    resultSet = null;
    navigator = null;
    columns = null;
    exhausted = false;
    rowCount = 0;
}

@Override
public int getCursorType()
{
    return 2;
}

@Override
public boolean advance( int relativePosition )
throws SQLException
{
    try
    {
        // After close, resultSet is null, so advance returns false without using the cleared
        // navigator.
        if( resultSet == null )
            return false;

        navigator.setMetaData( metaData );

        // No more rows to read?
        final boolean hasRow = navigator.next();
        if( hasRow )
        {
            final Object[] values = navigator.getCurrent();
            // Values are copied by position, so values needs at least columns.length entries.
            final int count = columns.length;
            for( int i=0; i<count; i++ )
                columns[i].setter.setValue( values[i] );
             rowCount++;
        }
        return hasRow;
    }
    catch( EngineException e )
    {
        throw connection.engineToSqlException( e );
    }
}

@Override
public ValueAccessor getAccessor( int columnIndex, int lobMode )
throws SQLException
{
    // columnIndex is 1-based as in JDBC, so index 1 maps to columns[0].
    return columns[columnIndex-1].valueHolder;
}
}
