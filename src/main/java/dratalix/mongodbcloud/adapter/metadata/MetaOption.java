/*
 * Holds one entry of an option list: a value, a display label and a default flag. OptionSet reads
 * each Option element through readChild, which falls back to the value when no label is given.
 * writeXml writes the label only when it differs from the value and the default flag only when
 * set, so reading its output through readChild restores the same entry. readAttributes is a second
 * reader that leaves the label null when absent.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MetaOption extends MetadataElement
{
	private static String revision = "$Revision: #1 $";

    private String value;
    private String label;
    private boolean defaultFlag;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------

    public MetaOption() { }

    /**
     * Copies value, label and flag, but not the name kept by the base class.
     */
    public void copyFrom(MetaOption source)
    {
        this.value = source.getValue();
        this.label = source.getLabel();
        this.defaultFlag = source.isDefault();
    }

    //-----------------------------------------------------------------------
    // IO
    //-----------------------------------------------------------------------

	protected void readAttributes(XMLStreamReader reader)
	throws XMLStreamException
    {
        this.value = reader.getAttributeValue(null, "value");
        this.label = reader.getAttributeValue(null, "label");
        String value = reader.getAttributeValue(null, "defaultValue");
        this.defaultFlag = false;
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing attribute
        // leaves the flag false.
        if (value != null)
            this.defaultFlag = Boolean.parseBoolean(value);
		// Skips to the first END_ELEMENT, which is the Option's own end tag when it has no nested
		// elements.
		for (int e = reader.getEventType();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next());
    }

	protected void readChild(XMLStreamReader reader)
	throws XMLStreamException
    {
        this.value = reader.getAttributeValue(null, "value");
        this.label = reader.getAttributeValue(null, "label");
        // value="red" with no label yields the label "red".
        if (this.label == null) this.label = this.value;
        this.defaultFlag = readBooleanAttribute(reader, null, "defaultValue", false);
		// Leaves the reader on the end tag so the loop in OptionSet continues with the next
		// sibling.
		for (int e = reader.getEventType();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next());
    }

    final void writeXml(XMLStreamWriter writer)
    throws XMLStreamException
    {
		writer.writeEmptyElement("Option");
        writer.writeAttribute("value", this.value);
        // value must be non-null here; a label equal to the value is left out because readChild
        // restores it from the value.
        if ((this.label != null) && (!this.value.equals(this.label)))
            writer.writeAttribute("label", this.label);
        if (this.defaultFlag)
            writer.writeAttribute("defaultValue", "true");
    }

    //-----------------------------------------------------------------------
    // Functional methods
    //-----------------------------------------------------------------------

	public String getValue()                    { return this.value; }
	public void setValue(String value)          { this.value = value; }

	public String getLabel()                    { return this.label; }
	public void setLabel(String value)          { this.label = value; }

	public boolean isDefault()                  { return this.defaultFlag; }
	public void setDefault(boolean flag)        { this.defaultFlag = flag; }

}
