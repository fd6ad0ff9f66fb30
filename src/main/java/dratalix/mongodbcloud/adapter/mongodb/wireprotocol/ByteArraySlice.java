package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

// For performance, used to avoid string-to-String conversions when possible
// All strings are UTF-8
//
public class ByteArraySlice
{
	/**
	 * Holds a view onto a region of a byte array. set() does not copy the array, so later changes
	 * to it show through.
	 */
	static String 	revision = "$Revision: #1 $";
	
	private byte[] 	bytes;
	private int 	offset;
	private int 	length;
	
	
	public ByteArraySlice() {}
	
	public ByteArraySlice( byte[] theBytes, int theOffset, int theLength )
	{
		set( theBytes, theOffset, theLength );
	}
	
	public void set( byte[] theBytes, int theOffset, int theLength )
	{
		bytes = theBytes;
		offset = theOffset;
		length = theLength;
	}
	
	// This is for invokation with datasource and field name.  prefix is datasource, suffix is field name
	//
	public void setQualified( byte[] suffixBytes, int suffixOffset, int suffixLength, byte[] prefixBytes, int prefixOffset, int prefixLength )
	{
		// When the suffix is null or empty, this slice points straight at the prefix region and no
		// new array is made.
		if ( null == suffixBytes || 0 == suffixLength )
		{ 
			set(prefixBytes,prefixOffset,prefixLength);
		} 
		else
		{ 
			// The plus one leaves room for the '.' separator. Prefix "db" and suffix "f" give
			// length 4, laid out as "db.f".
			length = prefixLength + suffixLength + 1;
			bytes = new byte[length];
			System.arraycopy( prefixBytes, prefixOffset, bytes, 0, prefixLength );
			bytes[prefixLength] = (byte)'.';
			System.arraycopy( suffixBytes, suffixOffset, bytes, prefixLength + 1, suffixLength );
			offset = 0;
		}
	}

	
	// For external strings
	//
	public void setString( String theString )
	{
		// If the encoding fails, bytes is left as it was and the next line uses that old array.
		try { bytes = theString.getBytes("UTF-8"); }
		catch (java.io.UnsupportedEncodingException uee) {}
		offset = 0;
		length = bytes.length;
	}
	
	public byte[] 	getBytes() 	{ return( bytes ); }
	public int 		getOffset() { return( offset ); }
	public int 		getLength() { return( length ); }
    

    public boolean equals(Object o) 
    {
    	boolean 	result = true;

    	if ( !(o instanceof ByteArraySlice) ) { return false; } 

    	ByteArraySlice	b = (ByteArraySlice) o;
    	result = matchesRegion( b.bytes, b.offset, b.length );
    	return(result);
    }

    public boolean matchesRegion( byte[] theBytes, int theOffset, int theLength ) 
    {
    	boolean 	result;
    	
    	// Slices of different lengths never match. Two null arrays of equal length count as equal.
    	if ( theLength != length ) { result = false; }
    	else if ( null == bytes && null == theBytes ) { result = true; }
    	else if ( null == bytes || null == theBytes ) { result = false; }
    	else
    	{
    		// Since the lengths are the same, we can just go to it.
    		// 
    		result = true;
    		int i = offset;
    		int j = theOffset;
    		int	l = theOffset + theLength;
    		
    		// Compares byte by byte from both offsets and stops at the first difference.
    		for (; j<l; ) { if ( bytes[i++] != theBytes[j++] ) { result = false; break; }}
    	}
    	return(result);
    }

    /**
     * Follows the same 31-based rolling pattern as String.hashCode, over the slice's bytes only. A
     * null or empty slice hashes to 0. Equal slices always give equal hashes.
     */
    public int hashCode() 
    {
        int h = 0;
        if ( null != bytes && 0 != length ) 
        {
            h = 1;
            for (int i = offset, e = offset + length; i < e; i += 1) { h = 31*h + bytes[i]; }
        }
        return h;
    }
    
    public String toString()
    {
    	// Assume the underlying binary is UTF-8 since strings using this class will be transformed
    	// in setString.  Best we can do for now, although someone could store binary somehow
    	//
    	if ( null == bytes ) { return(null); }
    	else { return( new String( bytes, offset, length, java.nio.charset.StandardCharsets.UTF_8 ) ); }
    }
}
