package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class BsonBooleanElement extends BsonElement
{
    static String revision = "$Revision: #1 $";

    /***
     * Boolean value as a byte
     */

    byte value ;

    /**
     * The fixed part is the type byte and the name terminator. computeSize adds the name and one
     * value byte, so a name "ok" gives 2 + 2 + 1 = 5.
     */
    public static final int BOOLEAN_OVERHEAD = 2;

    /**
     * Bson element constructor for boolean data points
     *
     * @param name   An string representing the name of the element
     */

    public BsonBooleanElement( String name, byte value )
    {
        super( name ) ;
        super.type = BsonType.typeBoolean ;
        this.value = value ;
    }

    /**
     * compute size for BSON boolean element
     */

    @Override
    protected int computeSize()
    {
        try
        {
            nameBytes = name.getBytes( "UTF-8" );
        } catch (UnsupportedEncodingException ex) { }

        super.cachedSize = BOOLEAN_OVERHEAD + nameBytes.length + 1 ;   // 1 for the byte value

        return super.cachedSize ;
    }

    /**
     * Write BSON element value
     *
     * @param out stream for transmission
     */

    @Override
    public void writeValue( OutputBuffer out )
    {
        // The byte is written as given, and nothing here limits it to 0 or 1.
        out.writeByte( value ) ;
    }

}
