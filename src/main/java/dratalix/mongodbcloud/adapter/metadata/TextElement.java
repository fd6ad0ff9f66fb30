/*
 * Holds a named block of text from an XML element: readXml takes the name attribute, then the
 * element's text through readText.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TextElement extends MetadataElement
{
	static String	revision	= "$Revision: #1 $";

	private String text;
	
	final void readXml(XMLStreamReader in) throws XMLStreamException
	{
		name = in.getAttributeValue(null, "name");
		text = readText(in);
	}

	public String getText()
	{
		return text;
	}
}
