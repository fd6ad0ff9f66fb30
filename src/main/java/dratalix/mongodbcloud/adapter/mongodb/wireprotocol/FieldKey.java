package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The UTF-8 name of a document field as a map key: it copies the bytes it is given, so a key stays
 * valid after the buffer it was read from is reused.
 */
public final class FieldKey
{
	static String revision = "$Revision: #1 $";

	private final byte[] bytes;
	private final int hash;

	public FieldKey( byte[] theBytes, int theOffset, int theLength )
	{
		// The copy keeps the key's bytes, and so its hash and equality, fixed when the source
		// buffer is overwritten.
		bytes = Arrays.copyOfRange( theBytes, theOffset, theOffset + theLength );
		// The bytes never change, so the hash is computed once.
		hash = Arrays.hashCode( bytes );
	}

	public FieldKey( String name )
	{
		bytes = name.getBytes( StandardCharsets.UTF_8 );
		hash = Arrays.hashCode( bytes );
	}

	public String getName()
	{
		return new String( bytes, StandardCharsets.UTF_8 );
	}

	@Override
	public boolean equals( Object o )
	{
		// A key built from a String and one read from a buffer are equal when their UTF-8 bytes
		// are.
		return ( o instanceof FieldKey ) && Arrays.equals( bytes, ((FieldKey) o).bytes );
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
