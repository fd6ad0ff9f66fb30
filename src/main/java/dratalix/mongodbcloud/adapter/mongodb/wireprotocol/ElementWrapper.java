package dratalix.mongodbcloud.adapter.mongodb.wireprotocol;

/**
 * A named document that holds exactly one element, as in <code>{name: {value}}</code>; used to
 * wrap an operator or a sub-expression under a field name or an array index.
 */
public class ElementWrapper extends DocumentElement
{
	static 	String 	revision = "$Revision: #1 $";

	public ElementWrapper( String name )
	{
		super(name);
	}

	/**
	 * Replaces the wrapped element; a null value leaves the document empty.
	 */
	public void setValue( BsonElement value )
	{
		// Clearing first keeps the document at no more than one element, so a second call replaces
		// the value.
		clearChildren();
		if (null != value) { addChild(value); }
	}
}
