package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.metadata.Column;
import dratalix.mongodbcloud.adapter.mongodb.ColumnDefinition;
import dratalix.mongodbcloud.adapter.mongodb.MongoConnection;

/***
 * delete command implementation
 */
public class DeleteCommand extends WireCommand
{
    protected Column[]    columns ;            // The actual columns to be processed

    public DeleteCommand
            (  MongoConnection     connection
                    ,String         databaseName
                    ,String         collectionName
                    ,Column[]  columns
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
     * Specify the command's collection name
     *
     * @return  The command collection name
     */

    @Override
    protected String getCollectionName() { return "deletes" ; }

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
        BsonElement result ;

        BsonDocumentElement    root ;                    // The root system document
        BsonDocumentElement    query ;

        // ---------------------------------------------------------------------
        //   Initialize result
        // ---------------------------------------------------------------------

        root = new BsonDocumentElement( "r" ) ;
        result = root ;

        // ---------------------------------------------------------------------
        //   Build the query document, one field per column.
        // ---------------------------------------------------------------------

        query = new BsonDocumentElement( "q" ) ;
        root.addChild( query ) ;

        for( int i = 0 ; i < columns.length ; i++ ){

            query.addChild(createBsonField( connection, (ColumnDefinition)columns[i].getColumnDef(),params[i] ) );
        }

        root.addChild( new Int32Element( "limit", 0 ) ) ;

        // ---------------------------------------------------------------------
        //   Set the return value(s)
        // ---------------------------------------------------------------------

        return result ;
    }

} // End of DeleteCommand.java
