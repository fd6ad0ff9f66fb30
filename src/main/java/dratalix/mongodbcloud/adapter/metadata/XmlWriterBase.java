/*
 * Wraps a StAX XMLStreamWriter to emit indented configuration XML. begin must be called first to
 * create the UTF-8 writer and start the document, and finish must be called last. Every other
 * method writes to that shared writer. The depth counter picks a newline-plus-tabs prefix from the
 * indents table. startElement and emptyElement indent at the current depth, and startElement then
 * raises it. Both end methods lower the depth, and endIndentedElement also indents the closing
 * tag. Attribute methods must follow a start or empty element, before any content is written.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.ErrorFactory;

/**
 * Abstract base for writing configuration information as XML
 */
public abstract class XmlWriterBase {
	static String revision = "$Revision: #2 $";
	/**
	 * Entry n is a newline followed by n tabs, covering depths 0 to 7; indexing beyond that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] indents = { "\n", "\n\t", "\n\t\t", "\n\t\t\t", "\n\t\t\t\t", "\n\t\t\t\t\t", "\n\t\t\t\t\t\t",
			"\n\t\t\t\t\t\t\t", };

	protected XMLStreamWriter writer;
	private int depth;
	protected final ErrorFactory bindings;

	public XmlWriterBase(ErrorFactory errorFactory) {
		bindings = errorFactory;
	}

	public void begin(OutputStream out) throws XMLStreamException {
		writer = DataAdapter.getXmlOutputFactory().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument();
	}

	public void setNamespace(String namespace) throws XMLStreamException {
		writer.setDefaultNamespace(namespace);
	}

	public void addNamespace(String prefix, String uri) throws XMLStreamException {
		writer.writeNamespace(prefix, uri);
	}

	public void startElement(String name) throws XMLStreamException {
		writer.writeCharacters(indents[depth]);
		writer.writeStartElement(name);
		// Example: Database at depth 0 gets the prefix "\n" and raises depth to 1, so its User
		// child starts on a new line with one tab.
		depth++;
	}

	public void endElement() throws XMLStreamException {
		depth--;
		writer.writeEndElement();
	}

	public void endIndentedElement() throws XMLStreamException {
		depth--;
		writer.writeCharacters(indents[depth]);
		writer.writeEndElement();
	}

	public void emptyElement(String name) throws XMLStreamException {
		writer.writeCharacters(indents[depth]);
		// Depth is left unchanged because an empty element has no end tag to balance.
		writer.writeEmptyElement(name);
	}

	public void addAttribute(String name, String value) throws XMLStreamException {
		writer.writeAttribute(name, value);
	}

	public void addNamespacedAttribute(String prefix, String namespaceUri, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceUri, localName, value);
	}

	public void addNamespacedBooleanAttribute(String prefix, String namespaceUri, String localName, boolean flag)
			throws XMLStreamException {
		final String value = flag ? "true" : "false";
		writer.writeAttribute(prefix, namespaceUri, localName, value);
	}

	public void addNamespacedIntAttribute(String prefix, String namespaceUri, String localName, int value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceUri, localName, Integer.toString(value));
	}

	public void addIntAttribute(String name, int value) throws XMLStreamException {
		writer.writeAttribute(name, Integer.toString(value));
	}

	public void addBooleanAttribute(String name, boolean flag) throws XMLStreamException {
		final String value = flag ? "true" : "false";
		writer.writeAttribute(name, value);
	}

	public void writeText(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}

	public void finish() throws XMLStreamException {
		writer.writeEndDocument();
		writer.flush();
		// Closing the XMLStreamWriter does not close the underlying OutputStream, so the caller
		// still owns that stream.
		writer.close();
	}
}
