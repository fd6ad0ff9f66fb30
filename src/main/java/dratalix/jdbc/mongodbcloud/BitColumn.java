package dratalix.jdbc.mongodbcloud;

import dratalix.jdbc.mongodbbase.BaseConnection;

/**
 * Value holder for the BIT type: the engine gives a BIT as a Boolean, which reads as a BOOLEAN
 * does
 *
 */
public class BitColumn extends BooleanColumn
{
	static String revision = "$Revision: #1 $";

	BitColumn(BaseConnection conn)
	{
		// Only the holder kind differs from BooleanColumn; reading and writing are the same.
		super(conn);
	}
}
