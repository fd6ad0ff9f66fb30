package dratalix.mongodbcloud.adapter.mongodb;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.NativeMetadata;
import dratalix.mongodbcloud.adapter.metadata.MetaPackage;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbutil.LogUtil;

public class PackageMeta extends MetaPackage {

    private Schema schemaDef;

    /**
     *  Base constructor
     */

    protected PackageMeta(NativeMetadata mgr) {
        super(mgr);
        // Cleared at construction; the base class owns how the flag is used.
        defaultFlag = false;  
    }


    /**
     *  Create a MetaObject instance as requested in the super class
     *  objects list.
     *
     */
    @Override
    protected MetaObject createObject() {
        return new TableMeta(this);
    }


    /**
     *  Creates a table object for every table of the schema definition.
     */
    final void initFromSchema(Schema def) {
        this.name = def.getNativeName();

        ArrayList tabList = def.getTables();
        // A schema with a null table list throws here.
        int       size    = tabList.size();

        ArrayList tableObjects = new ArrayList(size);

        for ( int i = 0; i < size; i++ ) {
            Table tdef = (Table) tabList.get(i);
            TableMeta tbl = new TableMeta(this);
            tbl.applyTable(tdef);
            tableObjects.add(tbl);
        }

        this.setObjects(tableObjects);
    }


    public String getKeyName() {
        // Both branches return the same value.
        if ( (null != this.schemaDef) && (null == this.schemaDef.getLookupKey()) ) {
            return this.name;
        } else {
            return this.name;
        }
    }


    /**
     *  Returns the visibility of the applied schema, or TRUE when no schema
     *  has been applied.
     */
    public boolean isRulesEnabled() {
        return ( null != this.schemaDef ) ? this.schemaDef.isVisible() : true;
    }

    /**
     *  After all the native objects are loaded, we apply the configuration to
     *  this package.  If the schema is not visible, nothing is done.  Otherwise
     *  the visibility of the tables and columns are applied.
     */
    final void applyConfigRules(Schema def,Logger log) {

        boolean finest  = log.isLoggable(Level.FINEST);

        // The schema is stored before the visibility check, so isRulesEnabled reflects even a
        // hidden schema.
        this.schemaDef = def;

        String mappedName = def.getNativeName();

        if ( false == def.isVisible() ) {
            return;
        }

        if ( finest ) {
            log.logp( Level.FINEST, log.getName(),
                "MongoDBMetaPackage.applyConfigRules",
                "SCHEMADEF: Ensuring schema definition / native list consistency");
        }


        // Create Fields and establish the parent relations for any
        // that are missing from the native tables.
        //
        ArrayList       tlist = def.getTables();
        if ( null != tlist ) {
            for ( Table tbl : (ArrayList<Table>) tlist ) {
                // Get the table implementing this schema native table.  If none,
                // the reference is skipped.
                //
                TableMeta table = (TableMeta) this.getObjectByName(tbl.getNativeName());
                if ( null == table ) {
                    if ( finest ) {
                        LogUtil.log( Level.FINEST, log,
                            "MongoDBMetaPackage.applyConfigRules",
                            "SCHEMADEF: Reference to non-existent native table found.  Skipping: " +
                            def.getNativeName()+"."+tbl.getNativeName());
                    }
                    continue;
                }

                // Missing fields must exist before finishColumns runs, or their parents cannot be
                // linked.
                table.linkParentFields(tbl,log);
            }
        }


        // Now that all the columns have been ensured, link each column
        // of every table to its parent.
        //
        int tcount = this.getObjectCount();
        for ( int i = 0; i < tcount; i++ ) {
            TableMeta table = (TableMeta) this.getObject(i);
            // Parent linking runs for every native table, not only the ones named in the schema.
            table.finishColumns();
        }


        // Create the user-defined tables from the schema definitions.
        //
        ArrayList mappedTables = new ArrayList();

        if ( finest ) {
            log.logp( Level.FINEST, log.getName(),
                "MongoDBMetaPackage.applyConfigRules",
                "SCHEMADEF: Creating user-defined tables");
        }

        if ( null != tlist ) {
            for ( Table tbl : (ArrayList<Table>) tlist ) {

                // Native tables are remapped below.
                //
                if ( tbl.isNativeTable() ) {
                    continue;
                }

                // Make sure the native table this references actually exists...
                TableMeta srcTable = (TableMeta) this.getObjectByName( tbl.getNativeName() );

                if ( null == srcTable ) {
                    continue;

                }
                // Hidden user-defined tables are not created, but their native source tables stay
                // in the package.
                if ( ! tbl.isVisible() ) {
                    continue;
                }

                TableMeta newTable = (TableMeta) this.createObject();
                newTable.initializeUserDefined(srcTable,tbl,log);
                mappedTables.add(newTable);
            }


            // Now remap the native tables in place.
            if ( finest ) {
                log.logp( Level.FINEST, log.getName(),
                    "MongoDBMetaPackage.applyConfigRules",
                    "SCHEMADEF: Remapping remaining tables");
            }
            for ( Table tbl : (ArrayList<Table>) tlist ) {

                if ( ! tbl.isNativeTable() ) {
                    continue;
                }

                // Get the table implementing this schema native table.  If none,
                // the reference is skipped.
                //
                TableMeta table = (TableMeta) this.getObjectByName(tbl.getNativeName());
                if ( null != table ) {
                    table.remapTable(tbl);
                } else if ( finest ) {
                    LogUtil.log( Level.FINEST, log,
                        "MongoDBMetaPackage.applyConfigRules",
                        "SCHEMADEF: Reference to non-existent native table found.  Skipping: " +
                        def.getNativeName()+"."+tbl.getNativeName());
                }

            }
        }

        if ( ! mappedTables.isEmpty() ) {
            // setObjects puts the user-defined tables in front of the native tables, which stay
            // in the package.
            this.setObjects(mappedTables);
        }

        // Build the parent and child relations for every field that
        // references another table.
        //
        int mcount = this.getObjectCount();
        for ( int i = 0; i < mcount; i++ ) {
            TableMeta mt = (TableMeta) this.getObject(i);

            int fcount = mt.getFieldCount();
            for ( int f = 0; f < fcount; f++ ) {
                MongoField field = (MongoField) mt.getField(f);
                String cname = field.getColumnName();
                if ( null == cname ) {
                    continue;
                }
                String tname = field.getTypeName();
                if ( null == tname ) {
                    continue;
                }

                // Add the parent relation into the field's own table.
                mt.addParentRelation(field, cname, tname);

                // Add the child relation into the target object...
                TableMeta ct = (TableMeta) this.getObjectByName(cname);
                if ( null == ct ) {
                    continue;
                }

                // If the target table has no such field, a null key part is passed.
                MongoField cfield = (MongoField) ct.getFieldByName(tname);
                ct.addChildRelation(cfield, mt.getName(), field.getName());
            }
        }
    }

}
