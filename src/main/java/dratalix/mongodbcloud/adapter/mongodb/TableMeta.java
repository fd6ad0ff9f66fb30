package dratalix.mongodbcloud.adapter.mongodb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.metadata.ChildRelation;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.ParentRelation;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.StringInterner;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbutil.LogUtil;

public class TableMeta  extends MetaObject {
    
    /**
     * Revision tag kept as a string constant; nothing in this class reads it.
     */
    private static String revision = "$Revision: #7 $";


    private String  nativeName;
    private Table   definition;
    private boolean userDefined;
    private int     state;

    /**
     * Table fix-up state. It starts at STATE_NONE and moves only forward through markPartial or
     * markFixed. hasState() is true for any value other than NONE.
     */
    private static final int STATE_NONE    = 0;
    private static final int STATE_PARTIAL = 1;
    private static final int STATE_FIXED   = 2;

    /**
     *  Base constructor
     */
    public TableMeta(PackageMeta pkg) {
        super(pkg);
    }


    /**
     *  Creates a field of the named BSON type at the given position.
     */
    @Override
    protected MetaField createField(String name, int nativeType) {
        // The type is looked up by the field name, not by nativeType. Any name that does not match
        // a BSON type name becomes STRING.
        BsonType type = BsonType.fromName(name);
        return new MongoField(this, type, nativeType);
    }


    /**
     *  Loads the Native Metadata specific XML attributes
     */
    @Override
    protected void readAttributes(XMLStreamReader reader)
        throws XMLStreamException {

        super.readAttributes(reader);
    }


    /**
     *  Writes no additional XML attributes.
     */
    @Override
    protected void writeExtra(XMLStreamWriter writer)
        throws XMLStreamException {

    }



    // ================================================================
    //  Business methods
    // ================================================================


    /**
     *  Called after all the fields have been loaded from native schema.
     *  Links each field to its parent.
     */
    final void finishColumns() {
        // Every field must already be in the list, because linkParent may resolve its parent among
        // the other fields by name.
        int count = this.getFieldCount();
        for ( int i = 0; i < count; i++ ) {
            MongoField field = (MongoField) this.getField(i);
            field.linkParent();
        }
    }


    /**
     *  Applies information about this Table, and all of its columns, using
     *  the supplied schema definition as the source of it all.
     */
    final void applyTable(Table def) {

        name            = def.getNativeName();

        // The capability flags come from different schema switches. Insert and update both follow
        // sortable, and delete follows selectable.
        canQuery        = def.enabled;
        canInsert       = def.sortable;
        canUpdate       = def.sortable;
        canDelete       = def.selectable;

        // Load the full column list at the table and all levels
        // of the children.
        //
        ArrayList colList = def.getColumns();
        ArrayList fields;
        if ( null != colList ) {
            int count = colList.size();
            fields = new ArrayList(count);
            // The ordinal counts only top-level columns. Each child level restarts its own counter
            // inside addColumnTree.
            int order = 0;
            for ( int i = 0; i < count; i++ ) {
                MongoColumn col = (MongoColumn) colList.get(i);
                // Fields are added depth first, so a column's children sit directly after it in
                // the flat list.
                order = addColumnTree(fields,col,order);
            }
        } else {
            fields = new ArrayList();
        }
        this.setFields(fields);

    }


    /**
     *  Handles a single schema column, including adding all of its children.
     *  This method is used by applyTable to load the full hierarachy of columns
     *  from the schema.
     *
     *  @param  fields  The field list being populated
     *  @param  col     The column to be added
     *  @param  order   The order that this MetaObject is added at this level
     *
     *  @return The next free ordinal value at the containing level.
     */
    private final int addColumnTree(ArrayList fields,MongoColumn col,int order) {

        // Only the low byte of the precision is used as the BSON type code. For example, a
        // precision of 0x102 reads as type code 0x02.
        BsonType type = BsonType.fromName(dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeNameOf((byte)(col.getPrecision()&0x0FF)));
        // The field position is its index in the flat list, not the per-level order.
        MongoField field = new MongoField(this, type, fields.size());

        order = field.applyColumnAt(col, order);
        fields.add(field);

        if ( col.hasChildren() ) {
            // Children are numbered from zero within their own level. Their returned counter is
            // dropped, so the parent level's order is not advanced by its descendants.
            int         cdex  = 0;
            ArrayList   clist = col.getChildren();
            for ( int i = 0; i < clist.size(); i++ ) {
                MongoColumn   child = (MongoColumn) clist.get(i);
                cdex = addColumnTree(fields,child,cdex);
            }
        }

        return order;
    }



    /**
     *  Adds a field for every non-generated schema column that has no field
     *  in this object yet, and links the new fields to their parents.
     */
    final void linkParentFields(Table tdef,Logger log) {

        boolean finest  = log.isLoggable(Level.FINEST);

        ArrayList columns = tdef.getColumns();
        if ( null != columns ) {
            ArrayList newFields = new ArrayList();
            // New fields are numbered after the existing ones so their positions do not collide.
            int order = this.getFieldCount();

            for ( MongoColumn col : (ArrayList<MongoColumn>) columns ) {
                // Generated columns and columns that already have a field are skipped. Running
                // this twice therefore adds nothing the second time.
                if ( col.isGenerated() ) {
                    continue;
                }
                if ( null != this.getFieldByName( col.getNativeName()) ) {
                    continue;
                }

                // Unlike applyTable, the type here comes from the precision read as a SQL type
                // code. Unknown codes give STRING.
                BsonType type = BsonType.fromSqlType(col.getPrecision());

                MongoField field = new MongoField(this, type, order++);
                field.copyNameFrom(col);

                newFields.add(field);
            }

            // Append the newly added fields, and link them to their parents.
            //
            if ( 0 < newFields.size() ) {

                // The list is rebuilt with the existing fields first, so existing positions stay
                // unchanged.
                ArrayList allFields = new ArrayList((this.getFieldCount()+newFields.size()));
                for ( int i = 0; i < this.getFieldCount(); i++ ) {
                    allFields.add(this.getField(i));
                }
                for ( int i = 0; i < newFields.size(); i++ ) {
                    allFields.add((MongoField) newFields.get(i));
                }

                // Fields must be installed before parent lookup, so a new field can find a parent
                // that was also just added.
                this.setFields(allFields);

                for ( MongoField field : (ArrayList<MongoField>) newFields ) {
                    if ( null == field.parentField ) {
                        continue;
                    }
                    // A parent that is already linked is kept.
                    if ( null != field.getParent() ) {
                        continue;
                    }

                    MongoField parentField = (MongoField) this.getFieldByName( field.parentField );
                    if ( null != parentField ) {
                        field.setParent(parentField);
                    } else if ( finest ) {
                        LogUtil.log( Level.FINEST, log,
                            "MongoDBMetaField.ensureColumnsExist",
                            "SCHEMADEF:      Cannot resolve parent reference for " +
                            field.getName());
                    }
                }
            }
        }
    }


    /**
     *  Initializes this table as a user-defined table derived from the source
     *  table provided, using the columns listed in the schema definition.
     *  Generated columns are synthesized; all other columns are copied from
     *  the source table together with their parents.
     */
    final void initializeUserDefined(TableMeta src, Table def, Logger log) {

        boolean finest = log.isLoggable(Level.FINEST);
        StringBuilder  lmsg = new StringBuilder();

        //  Copy the metadata from the source table, then build this
        //  instance's column list from the schema definition.
        //
        this.copyNameFrom(src);

        // This must be set before the name is replaced, since copyNameFrom copies the source
        // table's names first.
        this.userDefined    = true;
        this.definition     = def;

        this.name = def.getLookupKey();
        this.nativeName = def.getNativeName();

        if ( finest ) {
            LogUtil.log( Level.FINEST, log,
                "MongoDBMetaObject.initializeUserDefinedTable",
                "SCHEMADEF: creating child table " + getSchemaName());
            lmsg.setLength(0);
        }

        ArrayList fields = new ArrayList();

        boolean hasRowId = false;

        int order = 0;
        ArrayList columns = def.getColumns();

        if ( null != columns ) {
            if ( finest ) {
                lmsg.append("SCHEMADEF:    " + this.getSchemaName() + " Metadata:");
            }

            // Maps a field path to the field created for it in this table. It lets a source column
            // and its ancestors be shared instead of duplicated.
            HashMap fieldMap = new HashMap();
            MongoField newField;

            for ( Column col : (ArrayList<Column>) columns ) {
                MongoColumn mcol = (MongoColumn) col;
                MongoField  srcField = null;
                if ( mcol.isGenerated() ) {
                    // Construct a pair of fields, one of which uses the source schema
                    // to locate it's path and parents.  The other (newField) is copied
                    // from its appropriate path in the source table.
                    //
                    BsonType type = BsonType.fromSqlType(mcol.getPrecision());
                    // Each generated column uses two ordinals, one for the helper field on the
                    // source table and one for the new field. The ordinals therefore can have
                    // gaps.
                    srcField = new MongoField(src, type, order++);
                    srcField.copyNameFrom((MongoColumn) mcol);

                    newField = new MongoField(this, type, order++);
                    newField.copyNameFrom(srcField);
        
                    newField.resolvePath(src);
        
                    newField.setGenerated(true);
                    newField.setAlias(((MongoColumn) mcol).getNormalBase());
                    // The generated key of this table's own array element reads as that element's
                    // id; one copied from a parent array table (a foreign key) reads as the parent's.
                    newField.rowIdField = mcol.isGeneratedPrimaryKey() && null == mcol.getFkTable();
                } else {
                    srcField = (MongoField) src.getFieldByName(col.getNativeName());
                    // A path already in the map was made earlier as a parent placeholder. Reusing
                    // it turns that placeholder into a real, queryable column.
                    newField = (MongoField) fieldMap.remove(srcField.getPath());
                    if ( null == newField ) {
                        newField = new MongoField(this,srcField.valueType,order++);
                        newField.copyNameFrom(srcField);
        
                        newField.resolvePath(src);
                        MongoField srcParent = srcField.getParent();
                        MongoField newParent = newField;
                        // Walks up the source parent chain and mirrors each ancestor in this
                        // table. Ancestors that were synthesized stay non-queryable unless a later
                        // column claims them.
                        while ( null != srcParent ) {
                            MongoField ancestor = (MongoField) fieldMap.get(srcParent.getPath());
                            if ( null != ancestor ) {
                                newParent.setParent(ancestor);
                            } else {
                                ancestor = new MongoField(this,srcParent.valueType,order++);
                                ancestor.copyNameFrom(srcParent);
        
                                ancestor.resolvePath(src);
                                ancestor.setCanQuery(false);
                                MongoField registered = null;
                                // Two ancestors can resolve to the same path. The first one
                                // registered wins.
                                if (null != (registered=(MongoField)fieldMap.get(ancestor.getPath()))) {
                                    newParent.setParent(registered);
                                }  else {
                                    newParent.setParent(ancestor);
                                    fieldMap.put(ancestor.getPath(),ancestor);
                                }
                            }
                            newParent = newParent.getParent();
                            srcParent = srcParent.getParent();
                        }
                    } else {
                        newField.setCanQuery(true);
                    }
                }

                newField.loadSchema(mcol);

                if ( mcol.isRowid() ) {
                    hasRowId = true;
                }

                String table    = mcol.getFkTable();
                String column   = mcol.getFkColumn();
                if ( (null != table) && (null != column) ) {
                    newField.setColumn(table, column);
                    // Only the first foreign-key column marks the table partial and flags its
                    // field. Any state that is already set, including FIXED, is left as is.
                    if ( ! hasState() ) {
                        markPartial();
                        newField.setParentReference(true);
                       }
                }

                if ( mcol.isNormalizedArray() ) {
                    newField.setNormArray(true);
                    // A normalized array always sets FIXED, overriding PARTIAL.
                    markFixed();
                }

                if ( mcol.isArrayMember() ) {
                    newField.setArrayMember(true);
                }

                if ( finest ) {
                    lmsg.append("\nSCHEMADEF:    Column: " + newField.describe());
                }

                // Registering here lets a later column with a child path link to this field as its
                // parent.
                fieldMap.put(newField.getPath(),newField);
                fields.add(newField);
            }


            // If no rowid has been defined, create a field copied from the
            // source table's _id column.
            //
            if ( ! hasRowId ) {
                // With no rowid column, the source _id is required. A source table without _id
                // fails here with a null dereference.
                MongoField srcID = (MongoField) src.getFieldByName("_id");
                newField = new MongoField(this, srcID.valueType, order++);
                newField.copyNameFrom(srcID);
                newField.resolvePath(src);

                // The _id field is the table's join key, so it is one of its fields.
                fieldMap.put(newField.getPath(),newField);
                fields.add(newField);

                // Establish the parent and child relationship between this table and the
                // source table.
                //
                addParentRelation(newField, src.getName(), "_id");
                // Both sides of the join are registered so navigation works either way.
                src.addChildRelation(srcID, this.getName(), newField.getName());
            }
            // Key columns take distinct ordinals in column order: the parent key first, then
            // the generated element key.
            int keyOrdinal = 0;
            for ( Object f : fields ) {
                if ( -1 != ((MongoField) f).getPrimaryKeyOrdinal() ) {
                    ((MongoField) f).setPrimaryKeyOrdinal(keyOrdinal++);
                }
            }
            // On the empty-column path the field list is never set.
            this.setFields(fields);

        } else if (finest) {
            lmsg.append("SCHEMADEF:    Column list is empty; skipping table.");
        }

        if ( finest ) {
            LogUtil.log( Level.FINEST, log,
                "MongoDBMetaObject.initializeUserDefinedTable",
                lmsg.toString());
        }
    }


    /**
     *  During the cascade of the config rules, tables that are NATIVE will be remapped
     *  to their corresponding schema definition (as opposed to being replaced with a
     *  new TableMeta).  All remapping is done by locally matching the schema to column
     *  name.  The table is sorted to respect schema order.
     */
    final void remapTable(Table def) {
        ArrayList cols;
        
        this.definition = def;

        // The definition is stored even when the table is hidden or has no columns.
        if ( false == def.isVisible() ) {
            return;
        }
        if ( null == (cols=def.getColumns()) ) {
            return;
        }

        int order = 0;
        for ( Column col : (ArrayList<Column>) cols ) {
            MongoColumn ncol = (MongoColumn) col;

            // Locate its field, load the details, and apply the requested sort
            // order
            MongoField field = (MongoField) this.getFieldByName(col.getNativeName());
            if ( null != field ) {
                field.loadSchema(ncol);
                // Matched fields are moved to the front in schema order. Unmatched fields keep
                // their relative order after them.
                this.moveField(field,order++);
            }
        }
    }






    /**
     *  Sets TRUE when this table is a config-defined instance ( either native
     *  or child ).
     */
    public void setUserDefined(boolean state) {
        this.userDefined = state;
    }

    /**
     *  Returns TRUE for a collection table, FALSE for a table derived from a
     *  config-defined table.
     */
    public boolean isRoot() {
        return ! this.userDefined;
    }

    /**
     *  Returns TRUE when the table's rows are the members of an expanded array,
     *  that is when one of its fields is the expanded array.
     */
    public boolean hasPaths() {
        int count = this.getFieldCount();
        for ( int i = 0; i < count; i++ ) {
            if ( ((MongoField) this.getField(i)).isPathRoot() ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Returns TRUE for a derived table whose rows are the fields of a sub-document,
     *  one row for each document that holds it.
     */
    public boolean isFieldList() {
        return this.userDefined && ! this.hasPaths();
    }

    /**
     *  Marks this Table as needing to be totally fixed up.
     */
    public void markFixed() {
        this.state = STATE_FIXED;
    }
    public boolean isFixed() {
        return (this.state == STATE_FIXED);
    }

    public void markPartial() {
        this.state = STATE_PARTIAL;
    }
    public boolean isPartial() {
        return ( this.state == STATE_PARTIAL );
    }

    public boolean hasState() {
        return ( this.state != STATE_NONE );
    }

    /**
     *  Returns the native name of this table.  When the name has been schema mapped,
     *  this value will differ from getName(), otherwise the values will be the same.
     */
    public String getNativeName() {
        // A null native name means the public name is also the native name.
        if ( null == this.nativeName ) {
            return this.name;
        } else {
            return this.nativeName;
        }
    }

    /**
     *  Returns the native schema-qualified name for this table.
     */
    public String getQualifiedName() {
        if ( null != this.nativeName ) {
            // This assumes the schema is set. A null schema throws.
            return this.schema.getName() + "." + this.nativeName;
        } else {
            return this.schema.getName() + "." + this.name;
        }
    }


    /**
     *  Returns the name used in the schema definition.  May or may not be the same
     *  as the table's public name.
     */
    public String getSchemaName() {

        // Use the lookup key of the schema definition; otherwise the table name.
        //
        if ( null != this.definition ) {
            String n = this.definition.getLookupKey();
            if ( null != n ) {
                return n;
            }
        }

        return this.name;
    }

    public String getSchemaLabel() {

        // Use the label of the schema definition; otherwise the table name.
        //
        if ( null != this.definition ) {
            String n = this.definition.getLabel();
            if ( null != n ) {
                return n;
            }
        }

        return this.name;
    }

    /**
     *  Determine if this table has a queryable primary key.
     */
    final boolean hasPrimaryKeyColumn() {
        // A table that is not queryable, or whose definition is hidden, never reports a key,
        // whatever its fields say.
        if ( ! this.canQuery ) {
            return false;
        }
        if ( (null != this.definition) && (false == this.definition.isVisible()) ) {
            return false;
        }

        int count = this.getFieldCount();
        for ( int i = 0; i < count; i++ ) {
            MongoField field = (MongoField) this.getField(i);

            if ( field.isQueryable() ) {
                return true;
            }
        }

        return false;
    }


    /**
     *  Adds a ParentRelation instance to this object.
     */
    public void addParentRelation(MongoField keyPart,String parentTable,String parentField) {

        StringBuilder result = new StringBuilder();
        result.append(this.name);
        result.append("$");
        result.append(keyPart.getName());
        result.append("$");
        result.append(parentTable);
        result.append("$");
        result.append(parentField);
        result.append("$");
        // The relation name joins the four parts with "$", for example "A$id$B$_id$". The same
        // four parts give the same name, so repeat calls return early below.
        String name = StringInterner.intern(result.toString());

        if ( null != this.findParentByName(name) ) {
            return;
        }

        // A single-part key, so only key index 0 is set.
        ParentRelation rel = new ParentRelation(this, 1);
        // Set the key part of the side FROM which the join is being formed
        //
        rel.setKeyPart(0, keyPart);

        // Set the name of the relation
        //
        rel.setName(name);

        //  Set the parent object and its key part
        rel.setParentObjectName(parentTable);
        rel.setParentKeyPart(0,parentField);
        rel.setNavigable(true);

        this.parents.add(rel);
    }


    /**
     *  Method to add a ChildRelation instance to an object. 
     */
    public void addChildRelation(MongoField keyPart,String childTable,String childField) {
        StringBuilder result = new StringBuilder();
        result.append(this.name);
        result.append("$");
        result.append(keyPart.getName());
        result.append("$");
        result.append(childTable);
        result.append("$");
        result.append(childField);
        result.append("$");
        String name = StringInterner.intern(result.toString());



        if ( null != this.findChildByName(name) ) {
            return;
        }

        ChildRelation rel = new ChildRelation(this, 1);
        // Set the key part of the side FROM which the join is being formed
        //
        rel.setKeyPart(0, keyPart);

        // Set the name of the relation
        //
        rel.setName(name);

        //  Set the child object and its key part
        rel.setChildObject(childTable);
        rel.setChildKeyPart(0,childField);
        rel.setNavigable(true);
        // Deleting a parent row cascades to its child rows through this relation.
        rel.setCascadeDelete(true);

        this.children.add(rel);
    }


}
