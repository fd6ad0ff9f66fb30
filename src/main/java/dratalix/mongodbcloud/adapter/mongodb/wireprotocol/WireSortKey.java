package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

/**
 * One sort key of an orderby or $sort document: the field name with 1 for ascending or -1 for
 * descending order.
 */
public class WireSortKey extends Int32Element
{
	static 	String 	revision = "$Revision: #1 $";

	/**
	 * The direction is stored as the int32 value as given; nothing checks that it is 1 or -1.
	 */
	public WireSortKey( String name, int direction )
	{
		super(name, direction);
	}
}
