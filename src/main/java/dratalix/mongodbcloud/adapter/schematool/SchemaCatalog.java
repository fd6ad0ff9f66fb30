/*
 * Holds the Schema entries that a SchemaSource supplies, and builds them on first use by loading
 * each schema's tables. Schemas that fail to load are dropped. The loaded list then serves name
 * lookups, sorting, size totals and bulk flag changes.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.util.ArrayList;
import java.util.Collections;

import dratalix.mongodbcloud.sql.SqlException;

public class SchemaCatalog {

    static String    revision ="$Revision: #5 $";
    /**
     * Stays null until build runs or the second constructor supplies it. countColumns and sortAll
     * iterate it without a null check.
     */
    ArrayList<Schema>    tables;
    SchemaSource src;
    /**
     * Static and mutable, so one value is shared by every catalog.
     */
    public static String defaultSchema = null;

    public SchemaCatalog(SchemaSource cacheSource) {
        src = cacheSource; }

    public SchemaCatalog(SchemaSource cacheSource, ArrayList<Schema> tables) {
        src = cacheSource; this.tables = tables; }

    public ArrayList<Schema> getTables() { return tables; }

    public boolean isEmpty() {
        return       null == tables || tables.isEmpty(); }

    /**
     * A null or empty source list is replaced by a fresh empty list. Each schema's loadTables runs
     * in order, and any exception drops that schema. For example, with three schemas where the
     * second throws, the result is the first and the third. The filtered list replaces the
     * source's own list only when something was dropped.
     */
    public void build() throws SqlException {
        ArrayList<Schema> tables = src.getTables();
        if (null != tables) {
            if (tables.isEmpty()) tables = new ArrayList<Schema>(); }
        else                                              tables = new ArrayList<Schema>();
        this.tables = tables;
        int                   unfilteredSize = tables.size();
        ArrayList<Schema> filteredTables = new ArrayList<Schema>();
        for (int si = 0; si < unfilteredSize; si++) {
            try {
                 Schema t = tables.get(si);
                 t.loadTables();
                 filteredTables.add(t); }
            catch (Exception e) {
                // schemas whose tables fail to load are left out
            } }
        if (filteredTables.size() != unfilteredSize) this.tables = filteredTables; }

    public ArrayList<Schema> getLoadedTables() throws SqlException { if (null == tables) build();
                                                           return    tables; }

    /**
     * Sums the sizes of each schema's getTables list; for example, schemas with 2 and 5 entries
     * give 7.
     */
    public int countColumns() { int total = 0;
                                for (Schema sq : tables) total += sq.getTables().size();
                                return      total; }

    /**
     * Sorts the schemas by their compareTo, then sorts each schema's table list in place.
     */
    public void sortAll() { Collections.sort(tables);
        for (Schema s : tables) Collections.sort(s.getTables()); }

    public ArrayList<Table> getGroups(Schema src)   throws SqlException { return    src.getTables(); }
    public ArrayList<Column>  getColumns(Table scs) throws SqlException { return  scs.getColumns();  }

    /**
     * Builds the catalog if needed and returns the first schema whose native name equals sqID
     * exactly, or null.
     */
    public Schema findTable(String sqID) throws SqlException { getLoadedTables();
                                                                    for (Schema s : tables)
                                                                        if (sqID.equals(s.getNativeName()))
                                                                                 return s; return null; }

    /**
     * Calls setChecked on each schema, and does nothing before the catalog is built.
     */
    public void setAllVisible(boolean f)  { if (null != tables)
                                                for (Schema entry : tables)
                                                     entry.setChecked(f); }

    public void setAllInternal(boolean ctrl) { if (null != tables)
                                                for (Schema entry : tables)
                                                     entry.setSelected(ctrl); }
   /**
    * Returns an empty string instead of null when no default is set.
    */
   public static String getDefaultSchema() {
        if (defaultSchema != null)
            return defaultSchema;
        return "";
    }
}
