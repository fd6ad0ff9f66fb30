/*
 * Reads a settings element with its name, an optional defaultSchema attribute and a list of
 * UseSchema children, and answers which schema is the default.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemaSettings extends MetadataElement
{
    static String revision = "$Revision: #1 $";
    
    private UseSchemaMetadata[] useSchemas;
    private String defaultSchema;
    
    /**
     * Call with the reader on the settings start element; reading stops at that element's
     * END_ELEMENT. Each child start element must be UseSchema. Each child's readXml consumes up to
     * the child's own end element, so the event 2 seen here belongs to the settings element.
     */
    final void readXml(final XMLStreamReader reader) throws XMLStreamException {
        super.name = reader.getAttributeValue(null, "name");
        this.defaultSchema = reader.getAttributeValue(null, "defaultSchema");
        final ArrayList<UseSchemaMetadata> mds = new ArrayList<UseSchemaMetadata>();
        for (int evt = reader.next(); evt != 2; evt = reader.next()) {
            if (evt == 1) {
                requireElement(reader, "UseSchema");
                final UseSchemaMetadata md = new UseSchemaMetadata();
                md.readXml(reader);
                mds.add(md);
            }
        }
        this.useSchemas = new UseSchemaMetadata[mds.size()];
        mds.toArray(this.useSchemas);
    }
    
    public UseSchemaMetadata[] getUseSchemas() {
        return this.useSchemas;
    }
    
    public void setUseSchemas(final UseSchemaMetadata[] schemas) {
        this.useSchemas = schemas;
    }
    
    public int getUseSchemaCount() {
        return this.useSchemas.length;
    }
    
    public UseSchemaMetadata getUseSchema(final int index) {
        return this.useSchemas[index];
    }
    
    public void setDefaultSchema(final String schema) {
        this.defaultSchema = schema;
    }
    
    /**
     * The value from the attribute or setDefaultSchema wins; otherwise the first UseSchema's name
     * is used, so children A and B give "A". Returns null when neither exists. When no default is
     * given, useSchemas must already be set by readXml or setUseSchemas.
     */
    public String getDefaultSchema() {
        if (this.defaultSchema != null) {
            return this.defaultSchema;
        }
        if (this.useSchemas.length > 0) {
            return this.useSchemas[0].getName();
        }
        return null;
    }
}
