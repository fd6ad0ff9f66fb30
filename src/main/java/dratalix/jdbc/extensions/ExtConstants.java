package dratalix.jdbc.extensions;

/**
	Driver-specific extensions to the JDBC constants.
*/
public class ExtConstants
{
	static final String		footprint = "$Revision: #1 $";

    /**
		Snapshot transaction isolation level.
    */
    public static final int TRANSACTION_SNAPSHOT = 0x10;
}
