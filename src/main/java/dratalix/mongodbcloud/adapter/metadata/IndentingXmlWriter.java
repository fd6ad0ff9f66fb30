/*
 * Indents StAX output by writing whitespace text to the wrapped writer before element starts,
 * comments and some end tags, then forwarding each call unchanged. The open list mirrors the
 * element stack: a start element pushes an entry, writeEndElement pops it, and beforeElement marks
 * the parent's entry once a child or comment appears. That mark alone decides whether an end tag
 * gets its own line. Empty elements push nothing, since no end call follows them. Every
 * writeStartElement must be paired with a writeEndElement for the stack to stay in step with the
 * output.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter that puts each element on its own line, indented one tab per nesting level,
 * and passes every call on to the writer it wraps. An element that holds only text keeps its end
 * tag on the same line, so its content is written unchanged.
 */
public class IndentingXmlWriter implements XMLStreamWriter
{
    static String revision = "$Revision: #1 $";

    /**
     * Receives every call, each after whatever indentation it needs has been written to it; this
     * class buffers nothing itself.
     */
    private final XMLStreamWriter out;

    /**
     * One entry per open element: whether it has child elements.
     */
    private final ArrayList<Boolean> open = new ArrayList<Boolean>();

    public IndentingXmlWriter(XMLStreamWriter out)
    {
        this.out = out;
    }

    private void indent(int depth) throws XMLStreamException
    {
        // The whitespace goes out as character data through the wrapped writer, so it becomes
        // document text; depth 2 gives a newline and two tabs, which is exactly the depth + 1
        // capacity.
        StringBuilder sb = new StringBuilder(depth + 1).append('\n');
        for (int i = 0; i < depth; i++)
            sb.append('\t');
        out.writeCharacters(sb.toString());
    }

    /**
     * Starts a child element on a new line below its parent.
     */
    private void beforeElement() throws XMLStreamException
    {
        // The stack size is the depth of the new node; at 0, before the root, only a newline is
        // written. Marking the parent TRUE is what later puts its end tag on a new line.
        int depth = open.size();
        if (depth > 0)
            open.set(depth - 1, Boolean.TRUE);
        indent(depth);
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException
    {
        beforeElement();
        out.writeStartElement(localName);
        // Pushed after the start tag so the entry belongs to the new element, which starts with no
        // children.
        open.add(Boolean.FALSE);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
    {
        beforeElement();
        out.writeStartElement(namespaceURI, localName);
        open.add(Boolean.FALSE);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        beforeElement();
        out.writeStartElement(prefix, localName, namespaceURI);
        open.add(Boolean.FALSE);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
    {
        // Indented like a start element but never pushed, because an empty element gets no
        // writeEndElement call that would pop it.
        beforeElement();
        out.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
    {
        beforeElement();
        out.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException
    {
        beforeElement();
        out.writeEmptyElement(localName);
    }

    /**
     * An element with child elements is closed on a new line at its own depth.
     */
    @Override
    public void writeEndElement() throws XMLStreamException
    {
        // The popped entry is this element's, and once it is gone the stack size equals the
        // element's own depth, so the end tag lines up with its start. Example: writing a, an
        // empty b, then ending a marks a TRUE, and ending a writes a newline and zero tabs before
        // its end tag. With an empty stack nothing is popped and the call is only passed on.
        if (!open.isEmpty() && open.remove(open.size() - 1).booleanValue())
            indent(open.size());
        out.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        // Each pending element is closed through writeEndElement, so its end tag is indented as
        // usual; the newline then ends the last line.
        while (!open.isEmpty())
            writeEndElement();
        out.writeCharacters("\n");
        out.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException
    {
        // Only passes the call on; elements still open are not ended here, unlike in
        // writeEndDocument.
        out.close();
    }

    @Override
    public void flush() throws XMLStreamException
    {
        out.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException
    {
        out.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
        throws XMLStreamException
    {
        out.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
    {
        out.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
    {
        out.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
    {
        out.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException
    {
        // A comment counts as a child: it gets its own line and moves the parent's end tag to a
        // new line.
        beforeElement();
        out.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException
    {
        out.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException
    {
        out.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException
    {
        // CDATA, like processing instructions, is passed on without indentation and does not mark
        // the parent, so an element holding only CDATA ends on the line it began.
        out.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException
    {
        out.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException
    {
        out.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException
    {
        out.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException
    {
        out.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException
    {
        out.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException
    {
        // Text leaves the stack alone; text written between child elements still gets the
        // indentation whitespace added around those children.
        out.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
    {
        out.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException
    {
        return out.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException
    {
        out.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException
    {
        out.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
    {
        out.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext()
    {
        return out.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException
    {
        return out.getProperty(name);
    }
}
