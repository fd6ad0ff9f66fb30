/*
 * Abstract table contract: resolve a column name to an index, report the table name and expose
 * native options.
 */
package dratalix.mongodbcloud.adapter.metadata;

import dratalix.mongodbcloud.sql.SqlException;

public abstract class BaseTableMetadata extends MetadataElement
{
    static String revision = "$Revision: #1 $";
    
    public abstract int getColumnIndex(final String columnName) throws SqlException;
    
    public abstract String getTableName();
    
    public abstract NativeMetadata getOptions();
}
