package dratalix.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.List;

import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.SqlKeywords;

public abstract class MetadataBuilder {
	protected MetaDatabase catalog;
	protected NativeMetadata model;
	protected ConnectionOptions writer;
	protected ArrayList<Schema> schemaViews;

	protected boolean uppercase;
	protected String identifierSuffix;

	/**
	 * Scratch lists reused for each package and table; the setters receive these same instances,
	 * so a builder is not meant to be used from several threads at once.
	 */
	private ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>(256);
	private ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>(256);
	private StringBuilder buffer = new StringBuilder(256);

	public MetadataBuilder withModel(NativeMetadata mdl) {
		this.model = mdl;
		return this;
	}

	public MetadataBuilder withCatalog(MetaDatabase db) {
		this.catalog = db;
		return this;
	}

	/**
	 * Must be called before build, since naming reads uppercase and identifierSuffix from here.
	 */
	public MetadataBuilder withWriter(ConnectionOptions writer) {
		this.writer = writer;
		this.uppercase = writer.isUppercaseIdentifiers();
		this.identifierSuffix = writer.getKeywordSuffix();
		return this;
	}

	public MetadataBuilder withSchemaViews(ArrayList<Schema> schemaViews) {
		this.schemaViews = schemaViews;
		return this;
	}

	public void onConfigure(DataAdapter op) {
	}

	public SchemaMetadata build() {
		// Requires model, catalog and writer to be set first.
		final SchemaMetadata md = new SchemaMetadata(catalog, model, writer);

		// Load the set of all packages, and their tables and columns
		final ArrayList<PackageMetadata> packages = new ArrayList<PackageMetadata>();
		final int packageCount = model.getPackageCount();
		for (int i = 0; i < packageCount; i++) {
			final MetaPackage cfg = model.getPackageAt(i);
			// The same skip test is repeated in the relation pass so both passes see the same
			// packages.
			if (skipObject(cfg)) {
				continue;
			}
			final String name = objectName(cfg);
			final boolean visible = isVisible(cfg);
			final PackageMetadata pkg = new PackageMetadata(name, md, cfg, visible);
			buildTables(pkg);
			packages.add(pkg);
		}

		// Register all objects so they can be easily found by name
		md.setObjects(packages);

		// Load relations after all tables have been fully read
		final ArrayList<RelationshipInfo> defs = new ArrayList<RelationshipInfo>();
		for (int i = 0; i < packageCount; i++) {
			final MetaPackage cfg = model.getPackageAt(i);
			if (skipObject(cfg)) {
				continue;
			}
			final int tableCount = cfg.getObjectCount();
			for (int k = 0; k < tableCount; k++) {
				MetaObject tbl = cfg.getObject(k);
				if (skipTable(tbl)) {
					continue;
				}
				for (int n = 0; n < tbl.getChildCount(); n++) {
					ChildRelation hdr = tbl.getChild(n);
					if (skipRelation(hdr)) {
						continue;
					}
					final ParentRelation def = hdr.getChildObjectRef().findMatchingParent(hdr);
					// A relation is kept only if its matching parent exists and at least one side
					// is navigable.
					if (def != null && (def.isNavigable() || hdr.isNavigable())) {
						// The shared buffer is passed in to avoid a new builder per relation.
						defs.add(new RelationshipInfo(md, hdr, def, buffer));
					}
				}
			}
		}
		md.setRelations(defs);

		return md;
	}

	/**
	 * Creates table definitions (including column definitions) for all tables in a package/schema.
	 *
	 * @param pkg
	 *            Package/schema to create table metadata objects for
	 */
	protected void buildTables(final PackageMetadata pkg) {
		// Cleared here but not copied, so setTables receives a list that the next package will
		// clear again.
		tables.clear();
		final MetaPackage obj = pkg.settings;
		final int tableCount = obj.getObjectCount(); // # of tables
		for (int i = 0; i < tableCount; i++) {
			final MetaObject tbl = obj.getObject(i);
			if (skipTable(tbl)) {
				continue;
			}
			final String name = tableName(tbl);
			final TableMetadata meta = new TableMetadata(name, pkg, tbl);
			buildColumns(meta);
			tables.add(meta);
		}
		pkg.setTables(tables);
		// Extra items are built only when the package first asks for them; a null result leaves
		// the fields untouched.
		pkg.setLoader(new Runnable() {
			@Override
			public void run() {
				// Load any extra package objects on demand
				List<NamedDefinition> lst = buildExtraItems(pkg);
				if (lst != null) {
					pkg.setFields(lst);
				}
			}
		});
	}

	/**
	 * Creates all column definition information from a table.
	 *
	 * @param meta
	 *            TableMetadata to add columns to
	 *
	 */
	protected void buildColumns(final TableMetadata meta) {
		// Same shared list as above; setColumns receives it after it is refilled.
		columns.clear();
		final MetaObject obj = meta.table;

		final int fieldCount = obj.getFieldCount();
		// Advances only for kept fields, so column ordinals have no gaps.
		int ordinal = 0;
		for (int i = 0; i < fieldCount; i++) {
			final MetaField field = obj.getField(i);
			if (skipField(field)) {
				continue;
			}
			final String name = columnName(field);
			final ColumnMeta td = new ColumnMeta(name, meta, field, ordinal);
			columns.add(td);
			ordinal++;
		}
		meta.setColumns(columns);
	}

	/**
	 * Tests if all nodes of an object and its children should be suppressed
	 *
	 * @param pkg
	 *            Package/schema definition
	 *
	 * @return True if the entire package/object should be skipped (proxied)
	 */
	protected boolean skipObject(MetaPackage pkg) {
		return false;
	}

	/**
	 * Tests if a specific table definition should be skipped (not displayed or cached locally)
	 *
	 * @param data
	 *            Node to test
	 *
	 * @return True if the node should be skipped (proxied)
	 */
	protected boolean skipTable(MetaObject data) {
		return false;
	}

	/**
	 * Tests if a specific column definition should be skipped (not displayed or cached locally)
	 *
	 * @param field
	 *            Node to test
	 *
	 * @return True if the field should be skipped (proxied)
	 */
	protected boolean skipField(MetaField field) {
		return false;
	}

	/**
	 * Optional callback for an adapter class to inject additional objects into a package.
	 *
	 * @param pkg
	 *            Package/schema metadata definition
	 * @return List of the additional objects, or null if there are none
	 */
	protected List<NamedDefinition> buildExtraItems(final PackageMetadata pkg) {
		return null;
	}

	/**
	 * Tests if all nodes of an constraint relation should be suppressed
	 *
	 * @param def
	 *            Definition to test
	 *
	 * @return True if the relation should be skipped (proxied)
	 */
	protected boolean skipRelation(ChildRelation def) {
		// A relation is dropped if its child table or any key column on either side is skipped, so
		// relations never refer to missing items.
		if (skipTable(def.getChildObjectRef())) {
			return true;
		}
		int colCount = def.getKeyPartCount();
		for (int i = 0; i < colCount; i++) {
			if (skipField(def.getKeyPart(i))) {
				return true;
			}
			if (skipField(def.getKeyObject(i))) {
				return true;
			}
		}
		return false;
	}

	/** Default leaf name from the relation definition */
	protected String relationName(ChildRelation def) {
		return caseName(def.getName());
	}

	/** Default leaf name from the relation definition */
	protected String convertName(ParentRelation def) {
		return caseName(def.getName());
	}

	protected String objectName(MetaPackage pkg) {
		return normalizeName(pkg.getName());
	}

	protected String tableName(MetaObject table) {
		return normalizeName(table.getName());
	}

	protected String columnName(MetaField field) {
		return normalizeName(field.getName());
	}

	protected String caseName(String in) {
		return uppercase ? in.toUpperCase() : in;
	}

	/**
	 * Keywords get identifierSuffix appended; for example, with suffix "_", a column named SELECT
	 * becomes SELECT_.
	 */
	protected String quoteIfKeyword(String term) {
		if (SqlKeywords.isKeyword(term)) {
			return caseName(term.concat(identifierSuffix));
		}
		return term;
	}

	protected String normalizeName(String name) {
		// Case is applied first so the keyword test sees the final casing.
		return quoteIfKeyword(caseName(name));
	}

	protected boolean isVisible(MetaPackage pkg) {
		return (pkg.defaultFlag);
	}
}
