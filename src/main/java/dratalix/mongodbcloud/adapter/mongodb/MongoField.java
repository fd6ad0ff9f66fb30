package dratalix.mongodbcloud.adapter.mongodb;

import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.metadata.MetadataElement;
import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ByteArraySlice;
import dratalix.mongodbcloud.adapter.schematool.StringInterner;
import dratalix.mongodbcloud.sql.types.BinaryTypeInfo;
import dratalix.mongodbcloud.sql.types.SqlLengthType;
import dratalix.mongodbcloud.sql.types.SqlType;

public class MongoField extends MetaField
{
	private static String revision = "$Revision: #11 $";

	/**
	 * this object's mapped name, or null if there is none
	 */
	private String mappedName;

	/**
	 * the column provided by the schema, or null if no schema information
	 */
	private MongoColumn schemaColumn;

	/**
	 * this object's unique local name
	 */
	private String displayName;

	/**
	 * if false, this object is hidden from queries
	 */
	private boolean canQuery;

	/**
	 * the field's type as inferred from the source data (immutable)
	 */
	final BsonType valueType;

	/**
	 * the Bson type info associated with this object, or null
	 */
	private MongoType bsonType;

	byte[] bytes = null;
	ByteArraySlice buffer = null;

	/**
	 * the unique local name of this object's containing field, or null if there
	 * is none
	 */
	String parentField;

	/**
	 * this object's containing field, or null of there is none. this value is
	 * the resolved from {@code parentField} after all catalogue information is
	 * known
	 */
	private MongoField parent;

	private String fullPath;
	private String alias;
	/**
	 * if true, this is the implicit column representing an expanded array; the
	 * name will be the name of the array and the columns under it with this
	 * value false will be normalized array columns of that expanded array
	 */
	private boolean normArray;
	/**
	 * if true, this is a normalized array expansion of one member of an
	 * expanded array;
	 */
	private boolean arrayMember;
	/**
	 * holds a value coming from the runtime schema; a true value means
	 * this field is a rowid field
	 */
	boolean rowIdField;

	boolean parentReference;

	String columnName;
	String typeName;
	String path;

	protected MongoField(MetaObject object, BsonType valueType,
			int ordinal)
	{
		// Every column starts with the type's own length, precision and scale, all filter
		// operations allowed (1023), case-sensitive matching and visible to queries; loadSchema,
		// applyColumnAt and checkHsqlType may then override these.
		super(object, valueType.typeName,
				ordinal);

		this.valueType = valueType;
		this.length = valueType.variablePrecision;
		this.precision = valueType.precision;
		this.scale = valueType.fixedScale;
		this.filterable = FLAG_ALL;
		this.caseSensitive = true;
		this.canQuery = true;
	}

	public void setParentReference(boolean v)
	{
		parentReference = v;
	}

	public boolean isParentReference()
	{
		return parentReference;
	}

	public boolean isRowIdField()
	{
		return rowIdField;
	}

	/**
	 * set the normalized array flag. when true on field, field must be array
	 * normalized member expression field
	 */
	public void setNormArray(boolean norm)
	{
		// The two flags are kept consistent: an expanded array column is always also an array
		// member, so setting it sets the member flag too.
		normArray = norm;
		if (norm)
			setArrayMember(norm);
	}

	/**
	 * return a dotted path to use to resolve a member path. if this is a normal
	 * normalized array, the path is the path. if this is a nested normalized
	 * array, the parent's path
	 */
	public String getFieldPath()
	{
		// For an expanded array column this is its own path; any other field walks up its parents
		// to the nearest expanded array, and a field with none gets an empty string.
		if (getNormArray())
			return this.getPath();
		if (null == parent)
			return "";
		return parent.getFieldPath();
	}

	/**
	 * returns true if this field represents an object that is nested under
	 * another object
	 */
	public boolean isNestedObject()
	{
		// True only when both the parent and the grandparent are objects, so a field directly
		// under a top-level object is not counted as nested.
		return null != parent && parent.getValueType() == BsonType.OBJECT && //
				null != parent.getParent() && //
				parent.getParent().getValueType() == BsonType.OBJECT;
	}

	/**
	 * returns true if field is artifical array column
	 */
	public boolean getNormArray()
	{
		return normArray;
	}

	/**
	 * set normalized array member flag. when true on field, field resolves to
	 * value in normalized array member field
	 */
	public void setArrayMember(boolean b)
	{
		arrayMember = b;
		// Clearing the member flag also clears the expanded-array flag, because an expanded array
		// column must always be a member; the two setters call each other only on the true or
		// false branch, so they cannot loop.
		if (false == b)
			setNormArray(b);
	}

	/**
	 * returns true if field is a normalized array member field
	 */
	public boolean getArrayMember()
	{
		return arrayMember;
	}

	public void setAlias(String n)
	{
		alias = n;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setUtf8Text(String text)
	{
		try
		{
			// UTF-8 is always supported by the JVM, so the catch cannot run and bytes is never
			// left null here; a null text still throws from getBytes.
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// no chance
		}
		buffer = new ByteArraySlice(bytes, 0, bytes.length);
	}

	public ByteArraySlice getBuffer()
	{
		return buffer;
	}

	/**
	 * returns the format-specific type code of this object
	 */
	@Override
	public int getJdbcType()
	{
		// Only valid once bsonType is set by loadSchema, copyNameFrom or checkHsqlType; before
		// that this throws.
		return bsonType.typeCode;
	}

	/**
	 * Returns the name by which this object is known in the data source.
	 */
	public String getSourceName()
	{
		String result;

		// Schema-supplied mapping wins over a mapping read from XML or a column rowset; if neither
		// gives one, the field's own name is used.
		if (schemaColumn != null)
		{
			result = schemaColumn.getLookupKey();
		}
		else
		{
			result = mappedName;
		}

		if (result == null)
			result = name;

		return result;
	}

	final boolean isQueryable()
	{
		if (!canQuery)
			return false;

		// A field is queryable only when both its own flag and the bound schema column allow it.
		return (schemaColumn != null) ? schemaColumn.isVisible() : true;
	}

	/**
	 * Returns the name of this object used in tabular results
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * bind a column resolved against the schema to this object. this object is
	 * essentially copied over from the column
	 */
	public void bindColumn(MongoColumn c)
	{
		schemaColumn = c;
		canQuery = c.isVisible();
		parentField = (null != c.getParent()) ? c.getParent().getName() : c.getParentFieldName();
		arrayMember = c.isArrayMember();
		name = c.getName();

		if (null != name)
			setUtf8Text(name);

		displayName = c.getDisplayName();

		// Marked as a reference only when the column names both a target id and its owner.
		refid = null != c.getRefId() && null != c.getRefOwner();

		/*
		 * a generated key column becomes the generated rowid field and the first
		 * primary key column
		 */
		if (c.isGeneratedPrimaryKey())
		{
			rowIdField = true;
			generated = true;
			// Ordinal 0 makes this the first primary key column, and a generated key can never be
			// null.
			primaryKeyOrdinal = 0;
			super.nullable = false;
		}

		if (c.isPrimaryKey())
			primaryKeyOrdinal = 0;
	}

	@Override
	protected void copyNameFrom(MetadataElement from)
	{
		// Copies only naming and typing state; the resolved parent, path and schema column are not
		// copied, so they are rebuilt later through linkParent and resolvePath.
		super.copyNameFrom(from);

		MongoField f = (MongoField) from;
		canQuery = f.canQuery;
		parentField = f.parentField;
		arrayMember = f.arrayMember;
		bsonType = f.bsonType;
		hsqlType = f.hsqlType;
		buffer = f.buffer;
		displayName = f.getDisplayName();
		rowIdField = f.rowIdField;
	}

	/**
	 * return the expanded path for the field, once parents are established
	 */
	public final String getPath()
	{
		if (null == path)
			path = getName();
		return path;
	}

	/**
	 * resolve the expanded path for this field, once parents are established
	 */
	final void resolvePath(TableMeta meta)
	{
		resolvePathAt(meta, 0);
	}

	/**
	 * resolve the expanded path for this field, once parents are established,
	 * propagating level from root
	 */
	final void resolvePathAt(TableMeta meta, int level)
	{
		// level counts the steps from the field being resolved, so 0 means the original caller and
		// higher values mean ancestors resolved on its behalf.
		if (null == parentField)
		{
			path = getName();
			return;
		}
		MongoField resolvedParent = this.parent;
		if (null == resolvedParent)
		{
			// If the parent is not linked yet it is looked up by name; if it is not found, the
			// field falls back to a root-level path.
			resolvedParent = (MongoField) meta.getFieldByName(parentField);
			if (null == resolvedParent)
			{
				path = getName();
				return;
			}
		}
		// The parent is resolved first so its path is ready before this field's path is built from
		// it.
		resolvedParent.resolvePathAt(meta, level + 1);
		if (resolvedParent.getValueType().equals(BsonType.ARRAY))
		{
			if (0 == level && !normArray)
			{
				// The field's name is assumed to start with the parent's name, and only the suffix
				// is kept. Example: parent "a" with path "x.a" and child name "a.b" gives "x.a.b".
				path = resolvedParent.getPath()
						+ getName().substring(resolvedParent.getName().length());
			}
			else
			{ // absorb arraymembers names on
				// Ancestors under an array and expanded array columns collapse to the array path
				// plus ".#", so every element maps to the same path.
				path = resolvedParent.getPath() + "." + "#";
			}
		}
		else
		{
			path = resolvedParent.getPath()
					+ getName().substring(resolvedParent.getName().length());
		}

		// Paths are interned because many fields share the same prefixes and values.
		path = StringInterner.intern(path);
	}

	/**
	 * apply the information in a column rowset column obtained from the native
	 * runtime onto a field collected from the native data stream. return the next
	 * available primary key ordinal
	 */
	final int applyColumnAt(MongoColumn c, int idCounter)
	{
		// A column named "_id" or marked as a primary key becomes a rowid and takes the next
		// ordinal. Example: with idCounter 2 it gets ordinal 2 and the method returns 3.
		boolean isRowId = c.getName().equals("_id") || c.isPrimaryKey();

		name = c.getName();
		mappedName = c.getLookupKey();
		setUtf8Text(name);
		displayName = c.getDisplayName();

		/*
		 * a rowid column takes the next primary key ordinal
		 */

		if (isRowId)
		{
			primaryKeyOrdinal = idCounter++;
			super.nullable = false;
		}

		// Only variable-length types take a length from the column; a null length keeps the type
		// default.
		if (valueType.isVariableLength)
		{
			Integer varLength = c.getLength();
			if (null != varLength)
				length = varLength;
		}

		MongoColumn parent = c.getParent();
		if (null != parent)
			parentField = parent.getName();

		arrayMember = c.isArrayMember();

		return idCounter;
	}

	@Override
	protected void readAttributes(XMLStreamReader in) throws XMLStreamException
	{
		mappedName = in.getAttributeValue(MongoDbMetaData.NAMESPACE_URI, "mappedName");
		canQuery = readBooleanAttribute(in, MongoDbMetaData.NAMESPACE_URI, "canQuery", true);
		parentField = StringInterner.intern(in.getAttributeValue(MongoDbMetaData.NAMESPACE_URI, "parentField"));
		arrayMember = readBooleanAttribute(in, MongoDbMetaData.NAMESPACE_URI, "isArrayMember", false);
		// The base attributes, including the name, are read before the name bytes are built from
		// it.
		super.readAttributes(in);

		setUtf8Text(name);
	}

	@Override
	protected void writeExtra(XMLStreamWriter out) throws XMLStreamException
	{
		// Each attribute is written only when it differs from the default that readAttributes
		// assumes, so a write followed by a read restores the same values.
		if (mappedName != null)
			out.writeAttribute("m", MongoDbMetaData.NAMESPACE_URI, "mappedName", mappedName);

		if (!canQuery)
			out.writeAttribute("m", MongoDbMetaData.NAMESPACE_URI, "canQuery", "false");

		if (parentField != null)
			out.writeAttribute("m", MongoDbMetaData.NAMESPACE_URI, "parentField", parentField);

		if (arrayMember)
			out.writeAttribute("m", MongoDbMetaData.NAMESPACE_URI, "isArrayMember", "true");
	}

	@Override
	public void checkHsqlType()
	{
		if (bsonType == null)
			bsonType = valueType.mapping;

		hsqlType = bsonType.sqlType;

		// For category 3 the length, precision and scale all come from the mapped type. For other
		// types, a length that differs from the SQL type's length creates a sized copy of that
		// type.
		if (bsonType.category == 3)
		{
			length = bsonType.maxLength;
			precision = bsonType.octetLength;
			scale = bsonType.bindLimit;
		}
		else
		{
			precision = 0;
			scale = 0;

			if (length == 0)
			{
				length = (int) ((SqlType) hsqlType).length;
			}
			else if (length != ((SqlType) hsqlType).length)
			{
				if (bsonType == MongoType.BINARY_DATA)
				{
					hsqlType = new BinaryTypeInfo(61, length, bsonType.typeCode);
				}
				else
				{
					hsqlType = new SqlLengthType(bsonType.binding, ((SqlType) hsqlType).typeCode, length, bsonType.typeCode);
				}
			}
		}

		if (buffer == null)
			setUtf8Text(name);

		// Parent linking is delayed until here, after every field of the owner exists, so the
		// lookup by name can succeed.
		if (parent == null)
			linkParent();

		super.checkHsqlType();
	}

	final void linkParent()
	{
		if (null != parentField)
			parent = (MongoField) getOwner().getFieldByName(parentField);
	}

	public BsonType getValueType()
	{
		return valueType;
	}

	public MongoType getBsonType()
	{
		return bsonType;
	}

	@Override
	public String getNativeTypeName()
	{
		return bsonType.getTypeName();
	}

	@Override
	public boolean hasFilterFlag(int flag)
	{
		switch (flag)
		{
		case 71:
			return false;
		case 72:
		case 73:
		case 74:
		case 75:
			return true;
		}
		return false;
	}

	public MongoField getParent()
	{
		return parent;
	}

	public String getParentField()
	{
		return parentField;
	}

	/**
	 * used to set the parent info on a field
	 */
	public void setParent(MongoField aParent)
	{
		parent = aParent;
		// aParent must not be null; its name becomes the name used for the later lookup.
		parentField = parent.getName();
	}

	public boolean isArrayMemberFlag()
	{
		return arrayMember;
	}

	public MongoDbAccessor getTypeInfo()
	{
		return bsonType.handler;
	}

	final boolean getCanQuery()
	{
		return canQuery;
	}

	/**
	 * set the 'can query' flag permanently on or off.
	 */
	public void setCanQuery(boolean v)
	{
		canQuery = v;
	}

	public void loadSchema(MongoColumn column)
	{
		schemaColumn = column;

		displayName = column.getDisplayName();

		String typeName = column.getSqlType();
		int typeCode = column.getColumnSize();

		if (typeName != null)
			bsonType = MongoType.fromNameAndColumnSize(typeName, typeCode);
		else
			bsonType = MongoType.fromColumnSize(typeCode);

		Integer varLen = column.getMappedLength();
		if (varLen != null)
			length = varLen;

		rowid = column.isRowid();

		// A primary key keeps its ordinal; otherwise a rowid gets 0 and any other column gets -1.
		if (!column.isPrimaryKey())
			primaryKeyOrdinal = rowid ? 0 : -1;
	}

	public void setColumn(String tc, String tn)
	{
		// Only the part after the first dot is kept. Example: "t.c" gives "c". tc must not be
		// null, because indexOf runs before the null check that sets refid.
		int cidx = tc.indexOf('.');

		if (cidx < 0)
			this.columnName = tc;
		else
			this.columnName = tc.substring(cidx + 1);

		this.typeName = tn;

		this.refid = null != tc && null != tn;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getTypeName()
	{
		return typeName;
	}

	/**
	 * takes the name, mapping, parent and flags of a sampled column, as a field made for a
	 * generated or newly configured column has no field to copy them from
	 */
	final void copyNameFrom(MongoColumn c)
	{
		applyColumnAt(c, 0);
		canQuery = c.isVisible();
	}

	/**
	 * returns the name of this field within its parent document: its unique local name when the
	 * schema gave one, otherwise the last segment of its dotted name
	 */
	public String getFieldName()
	{
		if (null != displayName)
			return displayName;
		if (null == name)
			return null;
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * returns true if this field holds arrays
	 */
	public boolean isArray()
	{
		return valueType == BsonType.ARRAY;
	}

	/**
	 * returns true if this field holds documents or arrays, whose values are not single keys
	 */
	public boolean isObjectKey()
	{
		return valueType == BsonType.OBJECT || valueType == BsonType.ARRAY;
	}

	/**
	 * returns true if this field is a member of an array: it is marked as one, or its parent is an
	 * array
	 */
	public boolean isSubField()
	{
		return arrayMember || (null != parent && parent.isArray());
	}

	/**
	 * returns true if a value of this field may be one of several: the field or one of its
	 * ancestors is an array
	 */
	public boolean isMultiValued()
	{
		for (MongoField f = this; null != f; f = f.getParent())
			if (f.isArray())
				return true;
		return arrayMember;
	}

	/**
	 * returns true if this field is the expanded array from which the table's rows are taken
	 */
	public boolean isPathRoot()
	{
		return normArray;
	}

	/**
	 * returns the name of the expanded array field this field roots, or null
	 */
	public String getPathName()
	{
		return normArray ? name : null;
	}

	public boolean isArrayMember()
	{
		return arrayMember;
	}

	/**
	 * returns true if this field is a key the driver derives for a table of array elements: the
	 * generated element key or the reference to the parent table. No document field holds it.
	 */
	public boolean isKeyField()
	{
		return generated || parentReference;
	}

	/**
	 * returns true if this field is a candidate for the row id: a primary key column
	 */
	public boolean isIdCandidate()
	{
		return primaryKeyOrdinal >= 0;
	}

	/**
	 * returns true if the field is synthesized by the driver and not stored in the documents
	 */
	public boolean isVirtual()
	{
		return generated;
	}

	/**
	 * returns true if this field always reads as null: a synthesized field that is not the
	 * generated row id
	 */
	public boolean isNullColumn()
	{
		return generated && !rowIdField;
	}

	/**
	 * returns true if this field is left out of the rows: it is hidden from queries
	 */
	public boolean isExcluded()
	{
		return !isQueryable();
	}

	/**
	 * returns true if this field refers to a field of another object of the package
	 */
	public boolean isComplex()
	{
		return refid && null != columnName;
	}

	/**
	 * returns the object this field refers to, or null
	 */
	public MetaObject getChildObject()
	{
		if (null == columnName)
			return null;
		return getOwner().getSchema().getObjectByName(columnName);
	}

	/**
	 * returns true if this field holds single values, neither documents nor arrays
	 */
	public boolean hasSimpleType()
	{
		return !isObjectKey();
	}

	/**
	 * returns the name of the field this one refers to, or its own name
	 */
	public String getSimpleTypeFieldName()
	{
		return (null != typeName) ? typeName : name;
	}

	/**
	 * returns the name of the schema column bound to this field, or the field's own name
	 */
	public String getSchemaColumn()
	{
		if (null != schemaColumn && null != schemaColumn.getLookupKey())
			return schemaColumn.getLookupKey();
		return name;
	}

	public String describe()
	{
		StringBuilder sb = new StringBuilder(256);

		sb.append(this.getSourceName()).append("  ");
		if (canQuery)
			sb.append("visible:true ");
		else
			sb.append("visible:false ");
		if (this.isRowid())
			sb.append("rowid ");
		if (isGenerated())
			sb.append("gen ");
		if (getNormArray())
			sb.append("normarr ");
		if (getArrayMember())
			sb.append("normarrmem ");
		if (null != parentField)
			sb.append("parent:" + parentField + ":" + ((null == parent) ? "[ ]" : "[*]"));

		return sb.toString();
	}

	public String getFullPath()
	{
		StringBuilder path;
		path = new StringBuilder();
		if (fullPath == null)
		{
			// For array members, the display names are joined from the root down, skipping any
			// field whose parent is an expanded array column. The result is cached on first call.
			if (getArrayMember())
			{
				MongoField leaf = this;
				MongoField parent;
				String fieldName;
				while (leaf != null)
				{
					parent = leaf.getParent();
					if (!((parent != null) && (parent.getNormArray())))
					{
						fieldName = leaf.getDisplayName();
						if (fieldName != null)
						{
							if (path.length() != 0)
							{
								path.insert(0, '.');
							}
							path.insert(0, fieldName);
						}
					}
					leaf = parent;
				}
				fullPath = path.toString();
			}
			else
				fullPath = name;
		}
		return fullPath;
	}

}
