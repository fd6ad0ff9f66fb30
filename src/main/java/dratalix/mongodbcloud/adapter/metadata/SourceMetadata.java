/*
 * XmlWriterBase subclass built from an error factory; it adds only END_EVENT, equal to
 * END_ELEMENT's code 2.
 */
package dratalix.mongodbcloud.adapter.metadata;

import dratalix.mongodbcloud.adapter.ErrorFactory;

public class SourceMetadata extends XmlWriterBase
{
    static String revision = "$Revision: #1 $";
    
    public static final int END_EVENT = 2;
    
    public SourceMetadata(final ErrorFactory errorFactory) {
        super(errorFactory);
    }
}
