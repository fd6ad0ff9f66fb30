package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbSession;
import dratalix.mongodbcloud.adapter.mongodb.MongoField;

/***
 * delete command implementation
 */
public class DeleteCommand extends WireCommand
{
    /**
     * Each column is paired by position with the params passed to buildArguments.
     */
    protected ColumnMeta[]    columns ;            // The actual columns to be processed

    public DeleteCommand
            (  MongoDbSession     connection
                    ,String         databaseName
                    ,String         collectionName
                    ,ColumnMeta[]  columns
            ) {
        super( connection
                ,databaseName
                ,collectionName ) ;

        this.columns = columns ;
    }

    /**
     * Specify the command name.
     *
     * @return   The command name
     */

    @Override
    protected String getCommandName() { return "delete" ; }

    /**
     * Specify the name of the command's argument list
     *
     * @return  The argument list name
     */

    @Override
    protected String getListName() { return "deletes" ; }

    /**
     *  Builds the DELETE command arguments.  The form of the arguments will be ...
     *
     *  r: {
     *           q : { col1Val:colNameStr, col2Val:colNameStr ... },
     *           limit : 0
     *      }
     *
     *  @return  A Bson Element that represents the query argument
     */

    @Override
    public BsonElement buildArguments(Object[] params)
    {
        DocumentElement    root ;                    // The root system document
        DocumentElement    query ;

        // ---------------------------------------------------------------------
        //   Initialize result
        // ---------------------------------------------------------------------

        root = new DocumentElement( "r" ) ;

        // ---------------------------------------------------------------------
        //   Build the query document, one field per column.
        // ---------------------------------------------------------------------

        query = new DocumentElement( "q" ) ;
        root.addChild( query ) ;

        // params[i] is the value for columns[i], so params needs at least columns.length entries.
        // Each pair becomes one equality field of the filter q.
        for( int i = 0 ; i < columns.length ; i++ ){

            query.addChild(createBsonField( connection, (MongoField)columns[i].getColumnDef(),params[i] ) );
        }

        // In the delete command, limit 0 removes every matching document; 1 would remove at most
        // one.
        root.addChild( new Int32Element( "limit", 0 ) ) ;

        // ---------------------------------------------------------------------
        //   Set the return value(s)
        // ---------------------------------------------------------------------

        return root ;
    }

} // End of DeleteCommand.java
