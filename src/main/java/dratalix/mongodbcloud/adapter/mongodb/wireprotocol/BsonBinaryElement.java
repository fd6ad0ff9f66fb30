package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class BsonBinaryElement extends BsonElement
{
    static String revision = "$Revision: #1 $";

    byte[] data ;

    /**
     * The fixed part is the type byte, the name terminator, the int32 length and the subtype byte.
     * A name "b" with 3 data bytes gives 7 + 1 + 3 = 11.
     */
    public static final int BINARY_OVERHEAD = 7;

    /***
     * Bson binary data Element constructor
     *
     * @param name   An string representing the name of the element
     */

    public BsonBinaryElement( String name, byte[] data )
    {
        super( name ) ;
        super.type = BsonType.typeBinData ;
        this.data = data ;
    }

    /***
     *  Compute binary data element size
     */

    @Override
    protected int computeSize()
    {
        try
        {
            nameBytes = name.getBytes( "UTF-8" );
        }
        catch (UnsupportedEncodingException ex) { }

        // Header + data trailer part

        super.cachedSize = BINARY_OVERHEAD + nameBytes.length + (null == data ? 0 : data.length) ;

        return super.cachedSize ;
    }


    /***
     * Write binary data
     *
     * @param out stream for transmission
     */

    @Override
    public void writeValue( OutputBuffer out )
    {

        // A null array is written as a zero length and the generic subtype with no data, which
        // matches the size counted for it.
        if ( null == data )
        {
            out.writeInt (0) ;
            out.writeByte( (byte) 0 );
        }
        else
        {
            out.writeInt (data.length);
            out.writeByte( (byte) 0 ); // BSON Sub type -- Generic Binary designation
            out.writeBytes( data, data.length );
        }
    }

} // End of BsonBinaryElement.java
