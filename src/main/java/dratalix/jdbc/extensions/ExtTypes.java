/*
 * Holds int type codes that the driver adds beside java.sql.Types: national character types, byte
 * forms of character types, and a cursor type. The values are fixed constants, some of them
 * negative.
 */
package dratalix.jdbc.extensions;

/**
	Driver-specific extensions to the {@link java.sql.Types} class.
*/
public class ExtTypes
{
    static final String		footprint = "$Revision: #3 $";

    public static final int	NCHAR = -8;
    public static final int	NVARCHAR = -9;
    public static final int	NCLOB = -10;
    public static final int	BYTESFORCHAR = 998;
    public static final int	BYTESFORNCHAR = 999;
    public static final int	CURSOR = -100008;
}
