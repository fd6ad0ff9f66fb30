/*
 * Builds a nested BSON document element from an ordered list of child elements; addChild and
 * clearChildren mark the cached size stale, computeSize adds up the children's sizes, and
 * writeValue writes the length prefix, each child in insertion order and a trailing zero byte.
 */
package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.util.ArrayList;
import dratalix.mongodbcloud.adapter.mongodb.network.OutputBuffer;

public class DocumentElement extends BsonElement
{
	static 	String 	revision = "$Revision: #2 $";
	/**
	 * -1 marks the size as stale, and getSize and writeValue recompute it while it is negative.
	 */
	int 	cachedSize = -1;

	ArrayList<BsonElement>	children;
	
	static public final int HEADER_SIZE = 7;		// type + 1 byte for name + name length + 4 byte size

	public DocumentElement( String name )
	{
		super(name);
		super.type = BsonType.typeObject;
	}
	
    public int getSize()
    {
    	if (0 <= cachedSize) { return cachedSize; }
    	else { return( computeSize() ); }
    }
    
    public void writeValue(OutputBuffer out) 
    {
        if (0 > cachedSize) { computeSize(); }
        
        // The written length is the total minus the type byte, the name bytes and the name
        // terminator; e.g. name "a" with no children gives 7 + 1 = 8, so 8 - 1 - 2 = 5, the 4-byte
        // length plus the trailing zero.
        out.writeInt( cachedSize - nameBytes.length - 2 );		// exclude the type and name from the size
        
        if (null != children)
        {
        	for (int i=0; i<children.size(); i++) { children.get(i).write(out); }
        }
        
        out.writeByte((byte)0);		// the trailing zero byte
    }
    
    public void addChild( BsonElement field ) 
    {
        if (null == children) { children = new ArrayList<BsonElement>(); } 
        children.add(field);
        cachedSize = -1;					// the document size has changed
    }

    public void clearChildren(  ) 
    {
        if (null != children) { children.clear(); } 
        cachedSize = -1;					// the document size has changed
    }

    public BsonElement getChild( String fieldName )
    {
    	BsonElement	child = null;
    	
        if (null != children)
        {
        	for (BsonElement element: children)
        	{
        		// Returns the first child with a matching name, or null if there are no children
        		// or none match.
        		if (element.name.equals( fieldName )) { child = element; break; }
        	}
        }
        return(child);
    }
    
    protected int computeSize()
    {
    	try { nameBytes = super.name.getBytes("UTF-8"); }
    	catch (java.io.UnsupportedEncodingException uee) {}
    	
		cachedSize = HEADER_SIZE + nameBytes.length; 
		
        if (null != children)
        {
        	for (int i=0; i<children.size(); i++) { cachedSize += children.get(i).getSize(); }
        }
    	
    	return(cachedSize);
    }
}
