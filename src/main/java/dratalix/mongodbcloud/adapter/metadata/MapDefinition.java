package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import dratalix.mongodbcloud.adapter.DatabaseAdapter;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.SqlException;

public class MapDefinition extends MetadataElement {

	private String type; /* map type */
	private String sessionOptions; /* session options string */
	private String configOptions; /* configuration options string */

	private ArrayList<Schema> schemas; /* schema views */

	private int version = 0; /* version attribute of the SchemaView element */

	/********************************************************************************
	 * Sets the basic properties of a map object from a node in the XML <Database> document.
	 * <p>
	 * The referenced XMLStreamReader must currently be pointing at the beginning <Map> node of a data element in the document. Upon exit the stream will
	 * be pointing to the end </Map> node.
	 * 
	 * @param name
	 *            Map name (the name is read from the node's attribute instead)
	 * @param parser
	 *            XMLStreamReader to iterate through the <Database> document stream
	 * @param adapter
	 *            Database adapter used to recreate the schema views, or null to skip them
	 * 
	 * @throws XMLStreamException
	 */
	final void readMap(final String name, final XMLStreamReader parser, final DatabaseAdapter adapter) throws XMLStreamException, SqlException {

		// The name parameter is not used; the node's attribute takes its place.
		this.name = parser.getAttributeValue(null, "name");
		this.type = parser.getAttributeValue(null, "type");

		// Stops at the first end tag seen at this level, which is the closing Map, since every
		// child is read through to its own end.
		for (int evt = parser.next(); evt != XMLStreamConstants.END_ELEMENT; evt = parser.next()) {
			if (evt == XMLEvent.START_ELEMENT) {
				// Support all possible sub-tags, skipping unknown ones
				String tag = parser.getLocalName();

				if (0 == tag.compareTo("ConfigOptions")) {
					this.configOptions = readText(parser);
				}
				else if (0 == tag.compareTo("SessionOptions")) {
					this.sessionOptions = readText(parser);
				}
				else if (null != adapter && 0 == tag.compareTo("SchemaView")) {
					// Without an adapter, SchemaView falls through to the skip branch below.
					this.schemas = readSchemaViews(parser, adapter);
				}
				else {
					// --- Skip the current node ---
					boolean complete = false;
					// Starts at one for the unknown element itself; nested unknown tags raise the
					// count so the scan stops only at its own end tag.
					int depth = 1; // Depth of nesting of unknown tags
					while (!complete) {
						// Scan until the matching end element
						final int tagType = parser.next();
						if (tagType == XMLEvent.START_ELEMENT) {
							depth++;
						}
						else if (tagType == XMLEvent.END_ELEMENT) {
							if (0 == --depth) {
								complete = true;
							}
						}
					}
				}
			}
		}
	}

	/*****************************************************************************
	 * Reads the schema views of a map.
	 *
	 * @param parser
	 *            XMLStreamReader to read tag data from
	 * @param adapter
	 *            DatabaseAdapter used in constructing views
	 *
	 * @return The list of schema views read
	 * 
	 * @throws XMLStreamException
	 * @throws SqlException
	 */
	final ArrayList<Schema> readSchemaViews(final XMLStreamReader parser, final DatabaseAdapter adapter) throws XMLStreamException, SqlException {
		// Read the view format version
		version = readIntAttribute(parser, null, "version", 0);
		ArrayList<Schema> views = new ArrayList<Schema>();

		// Pre-parse the options to determine if identifiers should be case-mangled
		boolean uppercase = true;
		// Relies on ConfigOptions having been read before SchemaView; if it appears later in the
		// document, the default is used.
		String[] options = configOptions != null ? configOptions.split(";") : new String[0];
		for (int i = 0; i < options.length; i++) {
			String pair[]=options[i].split("=", 2);
			// Entries without '=' give a one-element pair and are ignored.
			if (pair[0].equalsIgnoreCase("uppercaseidentifiers") && 2 == pair.length && pair[1].equalsIgnoreCase("false")) {
				uppercase = false;
			}
		}

		for (int evt = parser.next(); evt != XMLStreamConstants.END_ELEMENT; evt = parser.next()) {
			if (evt == XMLStreamConstants.START_ELEMENT) {
				// Every child element here must be MappedSchema; the schema reads its own content
				// through to its end tag.
				requireElement(parser, "MappedSchema");
				final String objName = parser.getAttributeValue(null, "name");
				final Schema schema = adapter.loadOptions(objName, uppercase);
				schema.readTablesFromXml(parser, adapter);
				views.add(schema);
			}
		}
		return views;
	}

	public ArrayList<Schema> getSchemas() {
		return schemas;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSessionOptions() {
		return sessionOptions;
	}

	public void setSessionOptions(String sessionOptions) {
		this.sessionOptions = sessionOptions;
	}

	public String getConfigOptions() {
		return configOptions;
	}

	public void setConfigOptions(String configOptions) {
		this.configOptions = configOptions;
	}

	public int getVersion() {
		return version;
	}

}
