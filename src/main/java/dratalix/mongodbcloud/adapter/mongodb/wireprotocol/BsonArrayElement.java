package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

/**
 * An array element is written as a type byte and a name, followed by an embedded document that
 * holds each child as one of its elements.
 */
public class BsonArrayElement extends BsonElement
{
    /**
     * The fixed part is the type byte, the name terminator, the int32 length and the embedded
     * document's trailing zero (1 + 1 + 4 + 1). A name "a" with no children gives 7 + 1 = 8.
     */
    public static final int ELEMENT_OVERHEAD = 7;

    ArrayList<BsonElement> children ;

    /**
     * BsonArrayElement constructor
     *
     * @param name  An string representing the name of the element
     */

    public BsonArrayElement( String name )
    {
        super( name ) ;
        super.type      = BsonType.typeArray  ;
    }

    /*
     * Add child element to array
     */

    public void addChild( BsonElement child )
    {
        if ( null == children ) children = new ArrayList<BsonElement>() ;
        children.add( child ) ;
        // This makes the next getSize recount the elements, including the new child.
        super.cachedSize = -1 ;
    }

    /*
     * Method used to find a specified child
     */

    public BsonElement findChild( String name )
    {
        if ( null != children)
        {
            for ( BsonElement child : children )
            {
                if ( child.name.equals( name )) return child ;
            }
        }
        return null ;
    }

    /***
     * Compute an arrays size
     */

    @Override
    protected int computeSize()
    {
        try
        {
            // Every Java platform supports UTF-8, so the empty catch is not reached.
            nameBytes = name.getBytes( "UTF-8" );
        } catch (UnsupportedEncodingException ex) { }

        // Header part
        super.cachedSize = ELEMENT_OVERHEAD + nameBytes.length ;

        if ( null != children )
        {
            for ( int i = 0 ; i < children.size(); i++ ) super.cachedSize += children.get( i ).getSize() ;
        }

        return super.cachedSize ;
    }

    /***
     * Write an array to the given stream
     *
     * @param       out     stream in which element will be written
     */

    @Override
    public void writeValue (OutputBuffer out)
    {
        if (0 > super.cachedSize)  computeSize () ;

        // The embedded length counts its own 4 bytes, the children and the trailing zero, but not
        // the type byte, the name or the name terminator. For the 8-byte example above, it writes
        // 5.
        out.writeInt (super.cachedSize - nameBytes.length - 2) ; // Compensate for the 'type' & null terminated 'name' string in this count.

        // Header part
        if ( null != children )
        {
            for (int i = 0 ; i < children.size(); i++) children.get(i).write(out) ;
        }

        // Trailer part

        out.writeByte( (byte) 0 );
    }

} // End of BsonArrayElement.java
