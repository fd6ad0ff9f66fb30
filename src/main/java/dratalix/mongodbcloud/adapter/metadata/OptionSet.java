/*
 * Keeps a named, ordered list of MetaOption entries that fields look up by name through the
 * metadata context. readAttributes reads the name and then each Option child through
 * MetaOption.readChild. writeXml writes the set back as an OptionSet element holding one Option
 * per entry, in list order. The lookups scan the list in insertion order and return the first
 * match or null.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class OptionSet extends MetadataElement
{
    protected ArrayList<MetaOption> options;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------

    public OptionSet()
    {
        this.options = new ArrayList<MetaOption>();
    }

    //-----------------------------------------------------------------------
    // IO
    //-----------------------------------------------------------------------

	protected void readAttributes(XMLStreamReader reader)
	throws XMLStreamException
    {
		this.name = reader.getAttributeValue(null, "name");
		for (int e = reader.next();
                (e != XMLStreamConstants.END_ELEMENT);
                e = reader.next())
        {
            if (e == XMLStreamConstants.START_ELEMENT)
            {
                // reader.require throws XMLStreamException for any child other than Option;
                // readChild then leaves the reader on that Option's end tag, so the loop's next
                // END_ELEMENT closes the OptionSet.
                reader.require(XMLStreamConstants.START_ELEMENT, null, "Option");
                MetaOption option = new MetaOption();
                option.readChild(reader);
                this.options.add(option);
            }
        }
    }

    final void writeXml(XMLStreamWriter writer)
    throws XMLStreamException
    {
		writer.writeStartElement("OptionSet");
        writer.writeAttribute("name", this.name);
        int count = this.options.size();
        for (int i = 0; i < count; i++)
        {
            MetaOption option = this.options.get(i);
            option.writeXml(writer);
        }
		writer.writeEndElement();
    }

    //-----------------------------------------------------------------------
    // Functional methods
    //-----------------------------------------------------------------------

	public int getOptionCount()                     { return this.options.size(); }

	public MetaOption getOption(int index)
	{
        MetaOption option = null;
        int count = this.getOptionCount();

        // An index outside the list gives null instead of an exception: with three options, index
        // 3 or -1 returns null.
        if ((count > 0) && (index >= 0) && (index < count))
            option = this.options.get(index);

		return option;
	}

    public MetaOption findOptionByValue(String value)
	{
        MetaOption option = null;
        boolean cont = true;
		int count = this.getOptionCount();
        for (int i = 0; (cont) && (i < count); i++)
        {
			MetaOption candidateOption = this.getOption(i);
            // Compares the stored value against the argument, so a null argument never matches;
            // the first option in insertion order wins.
            if (candidateOption.getValue().equals(value))
            {
                option = candidateOption;
                cont = false;
            }
        }

		return option;
	}

    public MetaOption findOptionByLabel(String label)
	{
        MetaOption option = null;
        boolean cont = true;

		int count = this.getOptionCount();
        for (int i = 0; (cont) && (i < count); i++)
        {
			MetaOption candidateOption = this.getOption(i);
            // Same scan on labels; options read through readChild always have a label, since it
            // falls back to the value.
            if (candidateOption.getLabel().equals(label))
            {
                option = candidateOption;
                cont = false;
            }
        }

		return option;
	}

    public void addOption(MetaOption option)
    {
        // Appends without checking for duplicates; an entry with a repeated value or label is
        // shadowed in lookups by the earlier one.
        this.options.add(option);
    }

}
