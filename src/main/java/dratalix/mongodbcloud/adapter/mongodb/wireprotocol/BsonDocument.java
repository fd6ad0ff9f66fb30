package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class BsonDocument
{
    static String revision = "$Revision: #1 $";

    /**
     * -1 marks the size as not yet computed, and addElement resets it to that.
     */
    int cachedSize = -1 ;

    /**
     * <i>documentOverhead</i> is the 32-bit size prefix plus the null terminator at the end of the document.
     */

    public static final int documentOverhead = 5 ;

    ArrayList<BsonElement> elements ;

    /**
     *  Return the size (in bytes) of this document
     */

    public int getSize()
    {
        if ( 0 <= cachedSize ) return cachedSize ;
        return computeSize() ;
    }

    /**
     *  Computes the size of this document and its constituent elements.
     *
     *  @return     Computed size
     */

    final int computeSize()
    {
        // An empty document is 5 bytes: the length 5 and a zero terminator.
        cachedSize = documentOverhead ;

        if ( null != elements) {
            for (int i = 0 ; i < elements.size( ); i++)  {
                // getSize on each element also sets its nameBytes, which write needs.
                cachedSize +=  elements.get(i).getSize() ;
            }
        }
        return cachedSize ;
    }

    /**
     * Writes this document to the given stream encoder.
     *
     * @param out stream appropriately wrapped prior to streaming.
     */

    public void write(OutputBuffer out)
    {
        // Sizing first fills in the length prefix and each element's encoded name before any byte
        // is written.
        if ( 0 > cachedSize ){
            computeSize() ;
        }

        out.writeInt(this.cachedSize);

        if (null != elements){
            for ( int i = 0 ; i < elements.size(); i++ ) {
                elements.get( i ).write( out );
            }
        }
        out.writeByte( (byte) 0 );
    }

    public void addElement (BsonElement element)
    {
        if (null == elements) elements = new ArrayList<BsonElement>() ;
        elements.add(element) ;
        cachedSize = -1 ;
    }

    public BsonElement findElement( String name )
    {
        if ( null != elements)
        {
            for ( BsonElement element : elements )
            {
                // The first element with the name is returned, so any later element with the same
                // name is not reachable here.
                if ( element.name.equals( name )) return element ;
            }
        }
        return null ;
    }

} // End of BsonDocument.java
