package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public abstract class BsonElement
{
    static String revision = "$Revision: #1 $";

    /**
     * -1 means the size is not computed yet; getSize computes it and caches it on first use.
     */
    int cachedSize = -1 ;

    /**
     * Each element in a document contains a one-byte marker for the element type. This field must be one of the valid
     * type codes defined in class {@link dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType BsonType}.
     */

    protected byte type;

    /**
     * Holds the MongoDB field name as a Java <code>String</code>.
     */

    protected String name ;

    /**
     * Holds the MongoDB field name as a UTF-8 encoded byte array; set by <code>computeSize()</code>.
     * 
     * @see #name
     */

    protected byte[] nameBytes = null ;

    /**
     * Constructor for BsonElement
     *
     * @param name   An string representing the name of the element
     */

    BsonElement( String name )
    {
        // nameBytes stays null until computeSize runs, so getSize must be called before write.
        this.name = name ;
    }

    public byte getType()
    {
        return type ;
    }

    public String getName() {
        return name ;
    }

    /***
     * Returns the size (in bytes) of the Bson element
     */

    public int getSize()
    {
        if ( 0 <= cachedSize ) return cachedSize ;
        return computeSize() ;
    }

    /***
     * Abstract computeSize method to be coded by specific override
     */

    protected abstract int computeSize();

    /***
     * Write a Bson element to the given stream
     *
     * @param       out     stream in which element will be written
     */

    public void write(OutputBuffer out)
    {
        // The layout is the type byte, the name bytes and a zero ending the name, followed by the
        // subclass's value encoding.
        out.writeByte(type);
        out.writeBytes(nameBytes, nameBytes.length ) ;

        out.writeByte((byte) 0);
        writeValue(out);
    }

    public abstract void writeValue(OutputBuffer out);

} // end of BsonElement.java
