/*
 * Reads one UseSchema element: takes its name attribute, then skips events up to the next
 * END_ELEMENT, leaving the reader on the element's end.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class UseSchemaMetadata extends MetadataElement
{
    static String revision = "$Revision: #5 $";
    
    final void readXml(final XMLStreamReader reader) throws XMLStreamException {
        super.name = reader.getAttributeValue(null, "name");
        for (int evt = reader.next(); evt != 2; evt = reader.next()) {}
    }
}
