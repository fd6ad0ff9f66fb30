/*
 * Holds one package of a schema: its tables, indexed by position, name and MetaObject, and its
 * fields, indexed by position and name. Tables must be supplied with setTables before any table
 * getter is used. Fields can be loaded lazily: the first time a field getter finds no fields, it
 * runs the loader set by setLoader, and falls back to an empty list.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageMetadata extends MetadataElement
{
    static String revision = "$Revision: #4 $";
    
    final SchemaMetadata owner;
    final MetaPackage settings;
    private TableMetadata[] tables;
    private HashMap<String, TableMetadata> tablesByName;
    private HashMap<MetaObject, TableMetadata> tablesByKey;
    private NamedDefinition[] fields;
    private HashMap<String, NamedDefinition> fieldsByName;
    /**
     * Set at construction and only reported through isCached.
     */
    final boolean cached;
    private Runnable loader;
    
    public PackageMetadata(final String name, final SchemaMetadata owner, final MetaPackage metadata, final boolean cached) {
        super.name = name;
        this.owner = owner;
        this.settings = metadata;
        this.cached = cached;
    }
    
    /**
     * Replaces the whole table set. Later entries with the same name or the same MetaObject
     * overwrite earlier ones in the lookup maps, but stay in the array.
     */
    public void setTables(final ArrayList<TableMetadata> tables) {
        final int len = tables.size();
        // The maps are rebuilt from scratch, so tables from an earlier call are dropped.
        this.tablesByName = new HashMap<String, TableMetadata>(len + 30);
        this.tablesByKey = new HashMap<MetaObject, TableMetadata>(len + 30);
        this.tables = new TableMetadata[len];
        tables.toArray(this.tables);
        for (int ix = 0; ix < len; ++ix) {
            final TableMetadata table = this.tables[ix];
            this.tablesByName.put(table.getName(), table);
            this.tablesByKey.put(table.getTable(), table);
        }
    }
    
    public SchemaMetadata getOwner() {
        return this.owner;
    }
    
    public int getTableCount() {
        return this.tables.length;
    }
    
    public TableMetadata getTable(final int index) {
        return this.tables[index];
    }
    
    public TableMetadata getTableByName(final String name) {
        return this.tablesByName.get(name);
    }
    
    public TableMetadata getTableByKey(final MetaObject obj) {
        return this.tablesByKey.get(obj);
    }
    
    /**
     * Replaces all fields. A later field with a duplicate name wins in fieldsByName, but both stay
     * in the array. A loader must call this to fill the package; otherwise the fields end up
     * empty.
     */
    public void setFields(final List<NamedDefinition> fields) {
        final int len = fields.size();
        this.fieldsByName = new HashMap<String, NamedDefinition>(len + 30);
        this.fields = new NamedDefinition[len];
        fields.toArray(this.fields);
        for (int ix = 0; ix < len; ++ix) {
            final NamedDefinition field = this.fields[ix];
            this.fieldsByName.put(field.getName(), field);
        }
    }
    
    public int getFieldCount() {
        // The null check triggers the one-time load, so the first field access may run the
        // loader's code.
        if (this.fields == null) {
            this.ensureLoaded();
        }
        return this.fields.length;
    }
    
    public NamedDefinition getField(final int index) {
        if (this.fields == null) {
            this.ensureLoaded();
        }
        return this.fields[index];
    }
    
    public NamedDefinition getFieldByName(final String nameKey) {
        if (this.fields == null) {
            this.ensureLoaded();
        }
        return this.fieldsByName.get(nameKey);
    }
    
    public void setLoader(final Runnable loader) {
        this.loader = loader;
    }
    
    // Runs the pending loader once; falls back to an empty field list
    private final void ensureLoaded() {
        // Because the loader is cleared before it runs, it is not run again if it reads fields
        // itself or fails. In such a nested read the fields are still null, so the fallback below
        // installs an empty list, which a later setFields from the loader replaces.
        if (this.loader != null) {
            final Runnable run = this.loader;
            this.loader = null;
            run.run();
        }
        if (this.fields == null) {
            this.setFields(new ArrayList<NamedDefinition>());
        }
    }
    
    public MetaPackage getSettings() {
        return this.settings;
    }
    
    public boolean isCached() {
        return this.cached;
    }
}
