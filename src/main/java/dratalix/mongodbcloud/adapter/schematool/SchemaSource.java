/*
 * Contract for whatever supplies schema metadata. It provides the catalog, its schemas, the tables
 * of a schema, the columns of a table, and lookup of a single column by schema and column name. It
 * can also write the schema out with native metadata, list visible schemas, and reload.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.io.IOException;
import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.sql.SqlException;

public interface SchemaSource {
    public static String revision="$Revision: #1 $";

    SchemaCatalog getCatalog() throws SqlException;
    ArrayList<Schema> getTables() throws SqlException;
    ArrayList<Table>  listTables(Schema sq) throws SqlException;
    Column findColumn(String sqName, String scName) throws SqlException;
    ArrayList<Column> listColumns(Table scs) throws SqlException;

    public void writeSchema(NativeMetadata meta, String fname, ArrayList<Schema> tables)
    throws SqlException, IOException;
    ArrayList<Schema> getVisibleTables() throws SqlException;
    /**
     * Returns a boolean and takes a force flag.
     */
    boolean reload(boolean force) throws SqlException;
}
