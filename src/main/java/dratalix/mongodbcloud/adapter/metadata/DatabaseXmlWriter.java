/*
 * Writes a database configuration as an indented XML document. writeDatabase opens the stream and
 * emits a Database root with a default namespace and version 2. It then writes a User element and
 * a Map element and closes the stream. writeMap adds ConfigOptions and SessionOptions text only
 * when they are non-empty. When schema objects exist, it adds a versioned SchemaView element, and
 * each Schema writes its own XML into it through this writer. XML stream failures are rethrown as
 * the SqlException built by ErrorFactory.xmlError.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Helper class for dumping database configuration as XML
 */
public class DatabaseXmlWriter extends XmlWriterBase {
	static String revision = "$Revision: #2 $";

	public DatabaseXmlWriter(ErrorFactory errorFactory) {
		super(errorFactory);
	}

	public void writeDatabase(String type, String userName, String schemaName, String options, String configOptions,
			List<Schema> schemaObjects, OutputStream out) throws SqlException {
		try {
			begin(out);
			startElement("Database");
			// The namespace is written straight after startElement, while the Database element is
			// still open and has no content, because namespaces and attributes attach only to the
			// element still open.
			addNamespace(null, "http://config.example/cloud/config");
			addIntAttribute("version", 2);
			writeUser(userName, schemaName);
			writeMap(schemaName, type, options, configOptions, schemaObjects);
			endIndentedElement();
			finish();
		}
		catch (XMLStreamException e) {
			throw ErrorFactory.xmlError(e);
		}
	}

	private final void writeUser(String name, String schemaName) throws XMLStreamException {
		startElement("User");
		addAttribute("name", name);
		addAttribute("defaultSchema", schemaName);
		// writeEmptyElement leaves the element open for attributes, so each following addAttribute
		// lands on the UseSchema just written; the user gets its own schema plus PUBLIC.
		emptyElement("UseSchema");
		addAttribute("name", schemaName);
		emptyElement("UseSchema");
		addAttribute("name", "PUBLIC");
		endIndentedElement();
	}

	private final void writeMap(String name, String typeName, String options, String configOptions, List<Schema> schemaObjects)
			throws XMLStreamException {
		startElement("Map");
		addAttribute("name", name);
		addAttribute("type", typeName);

		if (configOptions != null && configOptions.length() > 0) {
			startElement("ConfigOptions");
			writeText(configOptions);
			// Plain endElement keeps the closing tag right after the text, so no newline or tabs
			// are added inside the option string.
			endElement();
		}
		if (options != null && options.length() > 0) {
			startElement("SessionOptions");
			writeText(options);
			endElement();
		}

		if (schemaObjects != null && schemaObjects.size() > 0) {
			startElement("SchemaView");
			addIntAttribute("version", 2);
			for (Schema schema : schemaObjects) {
				schema.writeXml(this);
			}
			endIndentedElement();
		}
		endIndentedElement();
	}
}
