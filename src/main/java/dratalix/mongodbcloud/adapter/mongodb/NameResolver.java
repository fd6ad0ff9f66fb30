/*
 * Gives each package, table and column a normalized name that is unique within its level, for the
 * metadata builder to use. onConfigure must run first: it builds one TableScope per package with
 * rules enabled. Each TableScope builds one ColumnScope per table that has a primary key column,
 * and each ColumnScope names every queryable field. Every level works in two passes. Entries whose
 * key name equals their full name claim their normalized full name first, and the rest then claim
 * names from their key names. The tableName, columnName and objectName lookups only read the maps
 * built here.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.util.HashMap;
import java.util.HashSet;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.MetadataBuilder;
import dratalix.mongodbcloud.adapter.metadata.NameMapper;
import dratalix.mongodbcloud.adapter.metadata.MetaPackage;

public class NameResolver extends MetadataBuilder
{
	private static String revision = "$Revision: #4 $";
	MetaDataOptions options;
	/**
	 * Maps a package's full name to its scope. It is filled only by registerTable.
	 */
	private HashMap<String, TableScope> tableNames = new HashMap<>();
	/**
	 * Package-level names already taken. The table and column scopes keep their own sets, so the
	 * same name may appear at different levels.
	 */
	private HashSet<String> usedNames = new HashSet<>();

	/**
	 * Whatever NameMapper.uniqueName returns is added to the set by each caller, so later calls at
	 * the same level see it as taken.
	 */
	static String uniqueName(HashSet<String> used, String name)
	{
		return NameMapper.uniqueName(name, used);
	}

	private final void registerTable(PackageMeta schema, String name)
	{
		String fullName = schema.getName();
		name = uniqueName(usedNames, name);
		usedNames.add(name);
		TableScope s = new TableScope(schema, name);
		tableNames.put(fullName, s);
	}

	@Override
	public void onConfigure(DataAdapter hyper)
	{
		options = (MetaDataOptions) super.writer;

		MongoDbMetaData model = (MongoDbMetaData) this.model;

		// Reserved up front so that no package can be given one of these names.
		usedNames.add("INFORMATION_SCHEMA");
		usedNames.add("SYSTEM_LOBS");
		usedNames.add("PUBLIC");

		final int packageCount = model.getPackageCount();

		for (int i = 0; i < packageCount; i++)
		{
			PackageMeta schema = (PackageMeta) model.getPackageAt(i);
			if (!schema.isRulesEnabled())
				continue;
			String keyName = schema.getKeyName();
			String fullName = schema.getName();
			// A package whose key name differs from its full name waits for the second pass. For
			// example, a package "orders" keyed "orders" keeps the name first, and a package with
			// another full name but the key "orders" gets what uniqueName returns for the taken
			// name.
			if (keyName.equals(fullName))
				registerTable(schema, normalizeName(fullName));
		}
		for (int i = 0; i < packageCount; i++)
		{
			PackageMeta schema = (PackageMeta) model.getPackageAt(i);
			if (!schema.isRulesEnabled())
				continue;
			String fullName = schema.getName();
			// Skips packages that were already named in the first pass.
			if (!tableNames.containsKey(fullName))
				registerTable(schema, normalizeName(schema.getKeyName()));
		}
	}

	@Override
	protected boolean skipTable(MetaObject table)
	{
		// Uses the same test as TableScope, so the tables kept here are exactly those that have a
		// ColumnScope.
		TableMeta mongoTable = (TableMeta) table;
		if (!mongoTable.hasPrimaryKeyColumn())
			return true;
		return false;
	}

	@Override
	protected boolean skipField(MetaField field)
	{
		// Uses the same isQueryable test as ColumnScope, so every field kept here has an entry in
		// its names map.
		MongoField f = (MongoField) field;
		if (!f.isQueryable())
			return true;
		return false;
	}

	@Override
	protected boolean skipObject(MetaPackage schema)
	{
		// Uses the same rules-enabled test as onConfigure, so every package kept here has a
		// TableScope.
		PackageMeta mongoSchema = (PackageMeta) schema;
		if (!mongoSchema.isRulesEnabled())
			return true;
		return false;
	}

	@Override
	protected String tableName(MetaObject table)
	{
		// Resolves in two steps: the package's full name picks the TableScope, then the table's
		// full name picks the ColumnScope.
		MetaPackage schema = table.getSchema();
		String parentName = schema.getName();
		TableScope s = tableNames.get(parentName);
		return s.getColumnName(table);
	}

	@Override
	protected String columnName(MetaField field)
	{
		MetaObject table = field.getOwner();
		MetaPackage schema = table.getSchema();
		String parentName = schema.getName();
		TableScope s = tableNames.get(parentName);
		return s.getPathName(table, field);
	}

	@Override
	protected String objectName(MetaPackage schema)
	{
		String parentName = schema.getName();
		TableScope s = tableNames.get(parentName);
		return s.name;
	}

	private class TableScope
	{

		private HashMap<String, ColumnScope> columnScopes = new HashMap<>();
		private HashSet<String> usedNames = new HashSet<>();
		private String name;

		TableScope(PackageMeta schema, String name)
		{
			this.name = name;
			final int tabCount = schema.getObjectCount();
			for (int tab = 0; tab < tabCount; tab++)
			{
				TableMeta table = (TableMeta) schema.getObject(tab);
				if (table.hasPrimaryKeyColumn())
				{
					String keyName = table.getSchemaName();
					String fullName = table.getName();
					if (keyName.equals(fullName))
						registerColumn(table, normalizeName(fullName));
				}
			}
			for (int tab = 0; tab < tabCount; tab++)
			{
				TableMeta table = (TableMeta) schema.getObject(tab);
				if (table.hasPrimaryKeyColumn())
				{
					String fullName = table.getName();
					if (!columnScopes.containsKey(fullName))
						registerColumn(table, normalizeName(table.getSchemaName()));
				}
			}
		}

		final String getColumnName(MetaObject table)
		{
			String name = table.getName();
			ColumnScope s = columnScopes.get(name);
			return s.name;
		}

		final String getPathName(MetaObject table, MetaField column)
		{
			String name = table.getName();
			ColumnScope s = columnScopes.get(name);
			return s.getLeafName(column);
		}

		private final void registerColumn(TableMeta table, String name)
		{
			name = uniqueName(usedNames, name);
			usedNames.add(name);
			String fullName = table.getName();
			ColumnScope s = new ColumnScope(table, name);
			columnScopes.put(fullName, s);
		}
	}

	private class ColumnScope
	{

		private HashMap<String, String> names = new HashMap<>();

		private HashSet<String> usedNames = new HashSet<>();

		private String name;

		ColumnScope(TableMeta table, String name)
		{
			this.name = name;
			int colCount = table.getFieldCount();
			for (int col = 0; col < colCount; col++)
			{
				MongoField column = (MongoField) table.getField(col);
				if (column.isQueryable())
				{
					// getSourceName falls back from the schema lookup key to the mapped name to
					// the field name. Only fields whose source name is their own name claim a name
					// in this first pass.
					String keyName = column.getSourceName();
					String fullName = column.getName();
					if (keyName.equals(fullName))
					{
						String leafName = allocateName(normalizeName(fullName));
						names.put(fullName, leafName);
					}
				}
			}
			for (int col = 0; col < colCount; col++)
			{
				MongoField column = (MongoField) table.getField(col);
				if (column.isQueryable())
				{
					String fullName = column.getName();
					if (!names.containsKey(fullName))
					{
						// Fields named through a lookup key or mapped name get the normalized
						// source name, made unique against the names claimed in the first pass.
						String leafName = allocateName(normalizeName(column.getSourceName()));
						names.put(fullName, leafName);
					}
				}
			}
		}

		final String getLeafName(MetaField column)
		{
			String name = column.getName();
			// The map is keyed by full field name, so a field that is not queryable gives null
			// here.
			return names.get(name);
		}

		final String allocateName(String name)
		{
			name = uniqueName(usedNames, name);
			usedNames.add(name);
			return name;
		}
	}

}
