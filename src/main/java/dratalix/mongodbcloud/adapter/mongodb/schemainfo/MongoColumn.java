package dratalix.mongodbcloud.adapter.mongodb.schemainfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeCodeOf;
import static dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeCodes;
import static dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeIndexes;
import static dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType.typeNameOf;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.NameNormalizer;
import dratalix.mongodbcloud.adapter.metadata.XmlWriterBase;
import dratalix.mongodbcloud.adapter.mongodb.BsonType;
import dratalix.mongodbcloud.adapter.mongodb.MongoMetadata;
import dratalix.mongodbcloud.adapter.mongodb.MongoType;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.FieldKey;
import dratalix.mongodbcloud.adapter.schematool.Column;
import dratalix.mongodbcloud.adapter.schematool.ColumnInfo;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.adapter.schematool.SchemaNode;
import dratalix.mongodbcloud.adapter.schematool.Table;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbcloud.sql.types.SqlTypeNames;

public class MongoColumn extends Column {
	static String revision = "$Revision: #16 $";

	protected HashMap<FieldKey, MongoColumn> childrenByKey;

	private MongoColumn parentColumn;
	private boolean generated;
	private String normalBase;

	private boolean arrayType;
	private boolean instanceId;
	private boolean keyRequired;
	private boolean notNull;
	private boolean pushDown;
	private boolean sortKey;
	private boolean unique;
	private boolean inherited;
	private String qualifiedPath;
	private String refId;
	private String refOwner;

	static final public String TIMESTAMP_TYPE = "TIMESTAMP";

	public MongoColumn(String cn, String cp, boolean allCaps)
			throws AdapterException {
		super(cn, cp, 22, allCaps);
	}

	@Override
	public void copyFrom(SchemaNode other, boolean denormalized) {
		super.copyFrom(other, denormalized);
		generated = ((MongoColumn) other).generated;
	}

	@Override
	protected int bucketIndex(int dTypeSpec) {
		// Masking keeps the index within 0..255, so a negative type code still lands in the table;
		// for example -1 becomes 255.
		return typeIndexes[dTypeSpec & 0xFF];
	}

	// Reset back to null
	@Override
	protected void initBuckets() {
		// Only the first bucketCount slots are cleared. A cleared slot is rebuilt by
		// createBucket the next time it is needed.
		for (int i = 0; i < bucketCount; i++)
			buckets[i] = null;
	}

	@Override
	protected ColumnInfo createBucket(int tc) {
		buckets[tc] = new ColumnInfo();
		buckets[tc].setName(typeNameOf(typeCodes[tc]));
		return buckets[tc];
	}

	// The aim here is to find the longest length (or greatest scale) for
	// each typecode, so we can specify one metadata definition that covers
	// all values of a column.
	@Override
	protected void recordInto(int tc, ColumnInfo rMetaElem, int mSize) {
		// rLength and rScale are this value's needs. The statistics below only ever grow, so one
		// definition covers every value seen.
		int rScale = 0;
		int rLength = 0;

		switch (tc) {
		case -1:
			rLength = 11;
			rScale = 0;
			break;
		case 1:
			rLength = 53;
			rScale = 8;
			break;
		case 2:
			// For strings the length is mSize less 4 and the scale is mSize. For example, mSize 20
			// gives length 16 and scale 20.
			rLength = mSize - 4;
			rScale = mSize;
			break;
		case 3:
		case 4:
		case 5:
		case 17:
			// Documents, arrays, binary and code 17 double the size. For example, mSize 10 gives
			// length 20 and scale 10.
			rLength = mSize << 1;
			rScale = mSize;
			break;
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			rLength = 0;
			rScale = 0;
			break;
		case 7:
			rLength = 24;
			rScale = 12;
			break;
		case 8:
			rLength = 5;
			rScale = 1;
			break;
		case 9:
			rLength = 23;
			rScale = 8;
			break;
		case 16:
			rLength = 10;
			rScale = 4;
			break;
		case 18:
			rLength = 19;
			rScale = 8;
			break;
		case 127:
			rLength = 11;
			rScale = 0;
			break;
		default:
			rLength = 0;
			rScale = 0;
		}

		// Sizes are only raised, never lowered. After a 20-byte string (length 16), a 12-byte
		// string (length 8) leaves 16 in place.
		if (rMetaElem.length < rLength)
			rMetaElem.length = rLength;

		if (rMetaElem.scale < rScale)
			rMetaElem.scale = rScale;
	}

	@Override
	protected int precisionFor(int typeCode) {
		// The default and several codes map to 2, so an unlisted type code is treated as a string.
		switch (typeCode) {
		case 91:
			return 9;
		case 1:
			return 2;
		case 4:
			return 16;
		case 25:
			return 18;
		case -4:
			return 5;
		case 61:
			return 5;
		case 50:
			return 4;
		case -1:
			return 2;
		case 16:
			return 8;
		case 12:
			return 2; // VARCHAR
		case 8:
			return 1; // double
		case 93:
			return 9; // DATE instead of TIMESTAMP
		default:
			return 2; // VARCHAR
		}
	}

	// Sets the string type and its length from the configured string limits.
	public void applyStringLength(MongoMetadata md) {
		// When the observed maximum size exceeds the varchar limit, the column switches to type -1
		// with a fixed length. Otherwise it stays VARCHAR and the length is clamped.
		if (md.getVarcharLimit() < getMaxCount()) {
			sqlTypeCode = -1;
			sqlType = SqlTypeNames.getName(-1);
			length = mappedLength = 16777204;
		} else {
			sqlTypeCode = 12;
			sqlType = SqlTypeNames.getName(sqlTypeCode);
			// With a length factor the length scales with the data. For example, a factor of 1.5
			// and a max size of 40 give 60.
			if (md.isStringLengthFactor()) {
				length = mappedLength = (int) (md.getStringLength() * getMaxCount());
			} else {
				length = mappedLength = (int) md.getStringLength();
			}
			// The maximum clamp runs before the minimum one. If the minimum is above the maximum,
			// the minimum wins, and a length of zero or less is also replaced by the minimum.
			if (mappedLength.intValue() > md.getMaxStringLength()) {
				length = mappedLength = md.getMaxStringLength();
			}
			if (mappedLength.intValue() < md.getMinStringLength() || mappedLength.intValue() <= 0) {
				length = mappedLength = md.getMinStringLength();
			}
		}
	}

	// Assuming that we have a string column, we still want to try for a numeric
	// datatype.
	// so here we do some special handling
	public boolean tryNumericType(ArrayList<Integer> typeCodeList) {
		boolean modified = true;
		int dTypeCode = 0;
		BsonType stringTypeCode = null;
		int size = typeCodeList.size();
		// The loop stops at the first conflict. Only INTEGER with BIGINT, or INTEGER with DOUBLE,
		// can merge, and the wider of the two is kept.
		for (int i = 0; modified && i < size; i++) {
			int typeCode = typeCodeList.get(i);
			BsonType metadataTypeCode = BsonType
					.fromName(super.buckets[typeCode].getName());
			switch (metadataTypeCode) {
			default:
				// Any non-numeric type sets dTypeCode. After that, a second type of any kind
				// fails, so a single non-numeric type passes only when it is alone.
				dTypeCode = 1;
				if (stringTypeCode == null)
					stringTypeCode = metadataTypeCode;
				else
					modified = false;
				break;
			case INTEGER:
				if (dTypeCode != 0)
					modified = false;
				else {
					if (stringTypeCode == null) // BIGINT or DOUBLE could come
												// first
						stringTypeCode = metadataTypeCode;
				}
				break;
			case BIGINT:
				// BIGINT and DOUBLE together cannot be merged, in either order.
				if (dTypeCode != 0 || stringTypeCode == BsonType.DOUBLE)
					modified = false;
				else if ((stringTypeCode != null)
						&& (stringTypeCode != BsonType.INTEGER)) {
					// stringTypeCode can be INTEGER or BIGINT
				} else
					stringTypeCode = metadataTypeCode;

				break;
			case DOUBLE:
				if (dTypeCode != 0 || stringTypeCode == BsonType.BIGINT)
					modified = false;
				else if ((stringTypeCode != null)
						&& (stringTypeCode != BsonType.INTEGER)) {
					// stringTypeCode can be INTEGER or DOUBLE
				} else
					stringTypeCode = metadataTypeCode;
				break;
			}
		}

		// If we've not set a string type code, then no data we must bail!
		if (stringTypeCode == null)
			modified = false;

		// The column is changed only on success. On failure its type fields are left for the
		// caller to set.
		if (modified) {
			// Otherwise, update the column appropriately
			precision = typeCodeOf(stringTypeCode
					.getTypeName());
			sqlTypeCode = stringTypeCode.getSqlType();
			sqlType = SqlTypeNames.getName(sqlTypeCode);
			length = stringTypeCode.getColumnSize();
			mappedLength = new Integer(length);
		}

		return (modified);
	}

	/** Resolves the SQL type of this column through the session's type settings. */
	@Override
	public void bindContext(DataAdapter proto) {
		resolveType((MongoMetadata) proto);
	}

	public void resolveType(MongoMetadata md) {

		ArrayList<Integer> typeCodeList = new ArrayList<Integer>();
		int size = super.buckets.length;

		// Collects the slots that have a positive count. Slots whose type name matches BSON type
		// 10 are skipped and never decide the column type.
		for (int i = 0; i < size; i++) {
			ColumnInfo rMetaElem = super.buckets[i];

			if (null == rMetaElem)
				continue;

			if (rMetaElem.getPosition() <= 0)
				continue;

			if ((rMetaElem.getName() == typeNameOf((byte) 10)))
				continue;

			typeCodeList.add(new Integer(i));
		}


		// A. If there is just one datatype, then use it
		if (typeCodeList.size() == 1) {

			// Then use that data type in the column metadata
			int typeCode = typeCodeList.get(0);
			String stringTypeCode = super.buckets[typeCode].getName();
			precision = typeCodeOf(stringTypeCode);
			BsonType metadataTypeCode = BsonType
					.fromName(stringTypeCode);

			sqlTypeCode = metadataTypeCode.getSqlType();
			// Dates keep their own SQL type but are named TIMESTAMP.
			if (BsonType.DATE == metadataTypeCode) {
				sqlType = TIMESTAMP_TYPE;
				length = mappedLength = metadataTypeCode.getColumnSize();
			} else if (BsonType.OBJECT_ID == metadataTypeCode) {
				sqlType = SqlTypeNames.getName(sqlTypeCode);
				length = mappedLength = metadataTypeCode.getColumnSize();
			} else if (Types.VARCHAR == sqlTypeCode) {
				applyStringLength(md);
			} else {
				sqlType = SqlTypeNames.getName(sqlTypeCode);
				length = mappedLength = metadataTypeCode.getColumnSize();
			}
			return;
		}

		if (!tryNumericType(typeCodeList)) {
			// B. If there are multiple data types and no numeric datatype
			// fits, then just use a string

			// Column's datatype described by this typecode is varchar
			sqlType = "VARCHAR";
			sqlTypeCode = Types.VARCHAR;
			precision = precisionFor(sqlTypeCode);
			// This length is a starting value only; applyStringLength below overwrites it.
			length = md.getVarcharLimit();
			mappedLength = new Integer(length);

			applyStringLength(md);
		}
	}

	@Override
	public void assignKey(String k, DataAdapter proto) {
		setColumnName(k, (MongoMetadata) proto);
	}

	public void setColumnName(String name, MongoMetadata md) {

		setLookupKey(normalizeName(name, md));

	}

	private final static String normalizeName(String name, MongoMetadata md) {
		String newName = NameNormalizer.normalize(name, md.getNameStyle());
		if (md.isUpperCaseNames())
			return (newName.toUpperCase());
		return (newName);
	}

	/** Resolves the types of the sampled children and attaches them as this column's children. */
	@Override
	public void init(DataAdapter proto) {
		resolveChildTypes((MongoMetadata) proto);
	}

	public void resolveChildTypes(MongoMetadata md) {
		if (null == childrenByKey)
			return;

		// The loop works on a copy of the values, so changes to childrenByKey during the loop do
		// not affect it.
		ArrayList<MongoColumn> safeList = new ArrayList<MongoColumn>(childrenByKey
				.values());
		// Each child is resolved before its own children, and is then attached.
		for (MongoColumn child : safeList) {
			child.resolveType(md);
			child.resolveChildTypes(md);
			addChild(child);
		}

	}

	// Stores the parent column.
	@Override
	public void attachParent(Column other) {
		parentColumn = (MongoColumn) other;
	}

	@Override
	public MongoColumn getParent() {
		return parentColumn;
	}

	public void setInstanceId(boolean f) {
		instanceId = f;
	}

	public void setKeyRequired(boolean f) {
		keyRequired = f;
	}

	public void setNotNull(boolean f) {
		notNull = f;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setPushDown(boolean f) {
		pushDown = f;
	}

	public void setSortKey(boolean f) {
		sortKey = f;
	}

	public void setUnique(boolean f) {
		unique = f;
	}

	public void setInherited(boolean f) {
		inherited = f;
	}

	/** A field name made of digits only, as the members of an array are named. */
	public boolean isNumericName() {
		String n = getSimpleNameLabel();
		if (null == n || n.isEmpty())
			return false;
		for (int i = 0; i < n.length(); i++)
			if (!Character.isDigit(n.charAt(i)))
				return false;
		return true;
	}

	/**
	 * Takes over the sampled type counts of a column whose values this column shows, and records
	 * that column's path and the path of its parent.
	 */
	public void addReference(Column col) {
		mergeCounts(col);
		refId = col.getNativeName();
		refOwner = (null != col.getParent()) ? col.getParent().getNativeName() : null;
	}

	public String getRefId() {
		return refId;
	}

	public String getRefOwner() {
		return refOwner;
	}

	/**
	 * The SQL type code that picks the type of the field, compared with MongoType's columnSize.
	 */
	public int getColumnSize() {
		return sqlTypeCode;
	}

	/**
	 * Takes the name of the given MongoType (a code 1 to 13) as the mapped native type name, and
	 * the column's length, at least minLength, as its mapped length when none is set.
	 */
	public void applyTypeDefaults(int mongoTypeCode, int minLength) {
		mappedNativeTypeName = MongoType.values()[mongoTypeCode - 1].getTypeName();
		if (null == mappedLength)
			mappedLength = Math.max(null == length ? 0 : length, minLength);
	}

	/** Sets the BSON type code of the column's values (kept in precision). */
	public void setTypeCode(int bsonTypeCode) {
		precision = bsonTypeCode;
	}

	/** The dotted path of the field in its document, "#" standing for any array member. */
	public String getQualifiedPath() {
		if (null == qualifiedPath)
			updateQualifiedPath(null);
		return qualifiedPath;
	}

	/** The display name of a sampled column is its own field name. */
	@Override
	protected void computeName(Table scs) {
		displayName = (null != getSimpleNameLabel()) ? getSimpleNameLabel() : getNativeName();
	}

	public void setNormalBase(String newAltBase) {
		normalBase = newAltBase;
	}

	public String getNormalBase() {
		return normalBase;
	}
		

	// Convenience method for fetching or creating this column's children in
	// a 1-1 manner.
	public HashMap<FieldKey, MongoColumn> getChildrenByKey() {
		if (null == childrenByKey) {
			childrenByKey = new LinkedHashMap<FieldKey, MongoColumn>();
		}
		return (childrenByKey);
	}

	// Whether an array value has been recorded for this column.
	public boolean isArrayType() {
		return (arrayType);
	}
	
	// Cover the case where array values are the only values of this column.
	public boolean hasOnlyArrayValues() {
		if (isArrayType() == false)
			return (false);

		for (int i = 0; i < super.bucketCount; i++) {
			// The array slot is ignored, so any other recorded type means the column is not
			// array-only.
			if (i == bucketIndex(4))
				continue;
			if (null == super.buckets[i])
				continue;
			if (0 < super.buckets[i].getPosition())
				return (false);
		}
		return (true);
	}

	// Check that this column has any values other than arrays and documents.
	public boolean hasScalarValues() {
		for (int i = 0; i < super.bucketCount; i++) {
			// Arrays and documents are skipped. Only other types count as scalar values.
			if (i == bucketIndex(4))
				continue;
			if (i == bucketIndex(3))
				continue;
			if (null == super.buckets[i])
				continue;
			if (0 < super.buckets[i].getPosition())
				return (true);
		}
		return (false);
	}

	// Whether array values were recorded for this column.
	public boolean hasArrayValues() {
		return (hasTypeValues((byte) 4));
	}

	// Whether document values were recorded for this column.
	public boolean hasDocumentValues() {
		return (hasTypeValues((byte) 3));
	}

	// Internal helper to check a specific type slot
	private final boolean hasTypeValues(byte rType) {
		// Only the slot that rType maps to is examined. A null or zero-count slot means no values
		// of that type.
		for (int i = 0; i < super.bucketCount; i++) {
			if (i == bucketIndex(rType)) {
				if (null == super.buckets[i])
					continue;
				if (0 < super.buckets[i].getPosition())
					return (true);
			}
		}
		return (false);
	}

	@Override
	public void recordValue(int tc, int rPosition) {
		// The array flag is set here and is never cleared by addType, so it stays true once any
		// array value is added.
		if (4 == tc)
			arrayType = true;
		super.recordValue(tc, rPosition);
	}

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean alts) {
		generated = alts;
	}

	public boolean isGeneratedPrimaryKey() {
		return generated && primaryKey;
	}

	private final Column addGeneratedIdColumn(MongoMetadata md, Table newTable)
			throws AdapterException {

		// For example, field "items" gives the column ITEMS_GENERATED_ID.
		String pidColName = (getSimpleNameLabel() + "_GENERATED_ID").toUpperCase();

		MongoColumn pidColumn = (MongoColumn) md.createColumn(
				pidColName, pidColName);

		pidColumn.setGenerated(true);
		pidColumn.setColumnName(pidColName, md);
		pidColumn.setPrimaryKey(true);
		pidColumn.setInstanceId(false);
		pidColumn.setKeyRequired(true);
		pidColumn.setNotNull(true);

		pidColumn.resolveType(md);
		newTable.addColumn(pidColumn);
		
		return pidColumn;
	}

	/** Builds the tables derived from this column's children; the session is the MongoMetadata. */
	@Override
	public ArrayList<Table> collectGroups(DataAdapter proto,
			Schema nt, Table tableTmpl, List<Column> flatColumns, int depth, HashSet<String> selectList)
			throws AdapterException {
		return denormalize((MongoMetadata) proto, nt, tableTmpl, flatColumns, depth, selectList);
	}

	public ArrayList<Table> denormalize(MongoMetadata md,
			Schema nt, Table tableTmpl, List<Column> flatColumns, int depth, HashSet<String> selectList)
			throws AdapterException {
		ArrayList<Table> extraTables = new ArrayList<Table>();
		denormalizeNested(extraTables, depth, 0, md, nt, tableTmpl, flatColumns,
				new Stack<Column>(), selectList, getSimpleNameLabel());

		return extraTables;
	}

	public void denormalizeNested(ArrayList<Table> extraTables, int maxDepth, int depth, MongoMetadata md,
			Schema nt, Table tableTmpl, List<Column> flatColumns, Stack<Column> allColumns,
			HashSet<String> selectList, String deNestBase) throws AdapterException {
		// Depth is raised on entry. Nesting stops once it reaches maxDepth, and a maxDepth of -1
		// means no limit.
		depth++;

		// The table name is the template name plus the normalized base. For example, ORDERS with
		// base items gives ORDERS_items.
		String pidTempName = tableTmpl.getLookupKey() + "_" + normalizeName(deNestBase, md);
		if(upperCaseKey) {
			pidTempName = pidTempName.toUpperCase();
		}

		MongoColumn pidColumn = null;

		// get the _id from the child table
		for (Column column : tableTmpl.getColumns()) {

			if (!column.isPrimaryKey())
				continue;

			pidColumn = (MongoColumn) md
					.createColumn(column.getNativeName(), column.getSimpleNameLabel());

			pidColumn.copyFrom(column, true);

			if (((MongoTable) tableTmpl).isMapped()) {
				// alt name for _id
				pidColumn.setForeignKey(nt.getNativeName() + "."
						+ tableTmpl.getNativeName(), column.getNativeName());
			} else {
				// generated columns use the alternate column name
				if (pidColumn.isGenerated())
					pidColumn.setForeignKey(nt.getNativeName() + "."
							+ tableTmpl.getLookupKey(), column
							.getLookupKey());
				else
					pidColumn.setForeignKey(nt.getNativeName() + "."
							+ tableTmpl.getLookupKey(), column
							.getNativeName());
			}

			break;
		}

		if (pidColumn == null)
			return;

		
		// Make the column name unique
		String idOnly = (normalizeName("_ID", md));
		// This avoids a doubled underscore. A normalized "_ID" gives ORDERS_ID, and "ID" gives
		// ORDERS_ID too.
		if (idOnly.charAt(0) == '_') {
			pidColumn.setLookupKey(tableTmpl.getLookupKey() + idOnly);
		} else {
			pidColumn.setLookupKey(tableTmpl.getLookupKey() + "_" + idOnly);
		}
		
		
		if (pidColumn.isGenerated())
			pidColumn.setNativeName(pidColumn.getLookupKey(), false);

		pidColumn.setInstanceId(false);
		pidColumn.setPrimaryKey(true);
		// The key of the document a derived row comes from is the row id of the derived table,
		// which then refers to its parent through this column's foreign key.
		pidColumn.setRowid(true);

		boolean newTableRequired = true;

		Table rTable = null;

		// Tables are matched by their exact name within extraTables.
		for (Table temp : extraTables) {
			if (temp.getLookupKey().equals(pidTempName)) {
				rTable = temp;
				break;
			}
		}

		if (null != rTable) {
			List<Column> columns = rTable
					.getColumns();
			// if you have some child-tables within your child-table, the pid column has
			// to be the same
			String pidName = pidColumn.getFkTable();
			String pidSourceName = pidColumn.getFkColumn();
			// An existing table is reused only if it already holds a column with the same
			// alternate table and alternate column as this key. Otherwise a new table is made.
			if (pidName != null && pidSourceName != null)
				for (Column column : columns) {
					if (newTableRequired && pidName.equals(column.getFkTable())
							&& pidSourceName.equals(column.getFkColumn())) {
						newTableRequired = false;
						break;
					}
				}
		}

		MongoColumn rMaxCeilingChild = null;

		if (newTableRequired) {
			// Create the template
			rTable = new MongoTable(tableTmpl
					.getNativeName(), nt, null,
					upperCaseKey); // no parent
			rTable.setLookupKey(normalizeName(pidTempName, md));
			((MongoTable) rTable).setMapped(false);
			rTable.setNativeTable(false);
			((MongoTable) rTable).setKeyTable(false);
			rTable.addColumn(pidColumn); // this key, needs to be part of the pk.
			extraTables.add(rTable);

			// Create the child
			rMaxCeilingChild = (MongoColumn) md.createColumn(
					getNativeName(), getSimpleNameLabel());
			rMaxCeilingChild.copyFrom(this, false);
			rMaxCeilingChild.setColumnName(getSimpleNameLabel(), md);
			rMaxCeilingChild.setPrimaryKey(true);
			rMaxCeilingChild.setInstanceId(false);

			if (!allColumns.isEmpty()) {
				// Each enclosing column on the stack becomes a non-key pushdown column named with
				// a unique _NEST suffix. Array-typed ones are also sort keys.
				for (Column rColumn : allColumns) {
					// copy information from parent to its child
					MongoColumn amPidColumn = (MongoColumn) md
							.createColumn(rColumn.getNativeName(),
									rColumn.getSimpleNameLabel());
					amPidColumn.copyFrom(rColumn, false);
					amPidColumn.setColumnName(rTable.makeUniqueColumnName(normalizeName(rColumn.getSimpleNameLabel()
							+ "_NEST", md)), md);
					amPidColumn.setPrimaryKey(false); // none of them are a primary key
					amPidColumn.setPushDown(true); // all nest columns are pushdown
											// columns
					amPidColumn.setInstanceId(false);
					if (4 == rColumn.getPrecision()) {
						amPidColumn.setSortKey(true);
					}

					rTable.addColumn(amPidColumn);

					if (null != selectList)
						selectList.add(amPidColumn.getQualifiedPath());
				}
			} 
		} else {

			// get the column list
			ArrayList<Column> columns = rTable.getColumns();

			MongoColumn rMatchingColumn = null;
			// When reusing a table the matching column is found by name. It can stay null if none
			// matches, and the code below checks for that.
			String columnName = upperCaseKey ? deNestBase.toUpperCase() : deNestBase;
			for (Column column : columns) {
				if (columnName.equals(column.getLookupKey())) {
					rMatchingColumn = (MongoColumn) column;
					break;
				}
			}

			rMaxCeilingChild = rMatchingColumn;
		}

		if (hasArrayValues()) {
			// A field holding arrays mixed with scalars or documents also gets a flat column on
			// the parent table. When documents are present, no array table is built.
			if (hasScalarValues() || hasDocumentValues()) {
				// push down as a flat column, named after the field itself (a top-level field has
				// no parent column)
				addFlatColumn(md, this, this, tableTmpl, getNativeName(),
						selectList, true);
				
				if (hasDocumentValues()) return;
			}
			populateArrayTable(extraTables, maxDepth, depth, md, nt, allColumns, selectList,
					pidColumn, newTableRequired, rTable, rMaxCeilingChild);
		} else {
			// Marshall the flat columns (and push down instance id's
			// where necessary
			populateChildTable(extraTables, maxDepth, depth, md, nt, flatColumns,
					allColumns, selectList, pidColumn, rTable,
					rMaxCeilingChild);
		}
	}
	
	protected void populateChildTable(
			ArrayList<Table> extraTables,
			int maxDepth, int depth,
			MongoMetadata md,
			Schema nt,
			List<Column> flatColumns, Stack<Column> allColumns,
			HashSet<String> selectList, MongoColumn pidColumn,
			Table rTable,
			MongoColumn rMaxCeilingChild) {
			((MongoTable) rTable).setSourcePath(getQualifiedPath());
			((MongoTable) rTable).setTableKind(1);
			if (null != rMaxCeilingChild) {
				// use the nearest array ancestor as the normal base
				Column tmpTable = rMaxCeilingChild;
	
				// This walks up to the nearest array ancestor. If that ancestor's parent is also
				// an array, the parent's path is used as the normal base.
				while (null != tmpTable) {
					if (4 == tmpTable
							.getPrecision()) {
						if (null != tmpTable.getParent()
								&& 4 == tmpTable
										.getParent().getPrecision()) {
							pidColumn.setNormalBase(
									tmpTable.getParent().getNativeName());
						} else {
							pidColumn.setNormalBase(tmpTable.getNativeName());
						}
						break;
					}
					tmpTable = tmpTable.getParent();
				}
			}
			else
				pidColumn.setNormalBase(getNativeName());
			
			// A column with no scalar values cannot key the child table, so it becomes a pushdown
			// column instead.
			if (rMaxCeilingChild != null && !hasScalarValues()) {
				rMaxCeilingChild.setPrimaryKey(false); 
				rMaxCeilingChild.setPushDown(true);
			}
	
			populateFlatColumns(extraTables, md, nt, rTable,
					this, flatColumns, maxDepth, depth, allColumns, selectList);
	
			// put parent table pk as FK into child table
			if (rMaxCeilingChild != null && null == rTable.findColumn(rMaxCeilingChild.getNativeName(), true))
			{	
				rMaxCeilingChild.setLookupKey(rTable.makeUniqueColumnName(rMaxCeilingChild.getLookupKey()));
				rTable.addColumn(rMaxCeilingChild); 
				if (null != selectList)
					selectList.add(rMaxCeilingChild.getQualifiedPath());
			}
	}

	protected void populateArrayTable(
			ArrayList<Table> extraTables,
			int maxDepth, int depth,
			MongoMetadata md,
			Schema nt,
			Stack<Column> allColumns,
			HashSet<String> selectList, MongoColumn pidColumn,
			boolean newTableRequired, Table rTable,
			MongoColumn rMaxCeilingChild) {
		if (newTableRequired) {
			((MongoTable) rTable).setSourcePath(getQualifiedPath()+".#");
			((MongoTable) rTable).setTableKind(2);
			MongoColumn rArrayIdColumn = (MongoColumn) addGeneratedIdColumn(
					md, rTable);
			rArrayIdColumn.setNormalBase(getNativeName());
			// The parent key may be absent in array rows, so it is made optional.
			pidColumn.setNotNull(false);
			pidColumn.setKeyRequired(false);
			rMaxCeilingChild.onChildAdded(this);
			rMaxCeilingChild.resolveType(md);
			rMaxCeilingChild.setSortKey(true);
			// The table's rows are the members of this array.
			rMaxCeilingChild.setNormalizedArray(true);
			if (hasOnlyNestedChildren()) {
				rMaxCeilingChild.setPrimaryKey(false);
				rMaxCeilingChild.setPushDown(true);  
			}
			rTable.addColumn(rMaxCeilingChild);
			if (null != selectList)
				selectList.add(rMaxCeilingChild.getQualifiedPath());
		} else {
			// When reusing a table, the child is a key unless every child has children of its own.
			if (null != rMaxCeilingChild && false == hasOnlyNestedChildren()) {
				// Child has it's own primary key (except if all child are
				// arrays, in which case it's a
				// FK)
				rMaxCeilingChild.setPrimaryKey(true);
			}
		}

		if (hasNestedChildren()) {
			populateNestedColumns(extraTables, maxDepth, depth, md, nt, rTable, this, getChildren(), null,
					this, allColumns, selectList);
		}
		
		if (newTableRequired) {
			// In a new array table, columns whose path is "_id" are made optional.
			List<Column> lCol = rTable.getColumns();
			for (Column c : lCol) {
				if (c.getNativeName().equals("_id")) {
						((MongoColumn) c).setKeyRequired(false);
						((MongoColumn) c).setNotNull(false);
				}
			}
		}
		
		// The array column itself is always marked as a sort key.
		setSortKey(true);
	}

	protected boolean hasOnlyNestedChildren() {
		boolean childArray = true;
		for (Column grandChild : getChildren()) {
			// Returns true for an empty child list as well.
			if (!grandChild.hasChildren()) {
				childArray = false;
				break;
			}
		}
		return childArray;
	}

	

	private final boolean hasNestedChildren() {
		for (Column column : getChildren()) {
			if (column.hasChildren())
				return true;
		}
		return false;
	}

	// Assumes that allColumns will be stateful and the caller will push and pop
	// as required.
	private final void populateFlatColumns(ArrayList<Table> extraTables, MongoMetadata md,
			Schema nt, Table tableTmpl,
			MongoColumn pNode,
			List<Column> flatColumns, int maxDepth, int depth,
			Stack<Column> allColumns, HashSet<String> selectList) {
		
		
		populateFlatColumnsFrom(extraTables, md, nt, tableTmpl, pNode, flatColumns,
				pNode.getNativeName(), maxDepth, depth, allColumns, selectList);

	}

	private final void populateFlatColumnsFrom(ArrayList<Table> extraTables,
			MongoMetadata md,
			Schema nt,
			Table rMasterChildTable,
			MongoColumn mNode,
			List<Column> nestedColumns,
			String myFlatColumnBase, int maxDepth, int depth,
			Stack<Column> allColumns, HashSet<String> selectList) {

		for (Column column : nestedColumns) {
			if (column.hasChildren()
					&& ((-1 == maxDepth) || (depth < maxDepth))) {

				String suffix = ((MongoTable) rMasterChildTable).getSourcePath();
				if (suffix == null)
					suffix = "";
				
				MongoColumn pathOrNot = this;
				int lastDot = suffix.lastIndexOf('.');
				// When the table reads array elements (source path ending in "#"), the parent is
				// pushed instead of this column.
				if (suffix.substring(lastDot + 1).equals("#"))
					pathOrNot = getParent();

				// Every push is matched by a pop, so allColumns holds only the current chain of
				// ancestors.
				allColumns.push(pathOrNot);
				((MongoColumn) column).denormalizeNested(extraTables, maxDepth, depth, md, nt,
						rMasterChildTable, column.getChildren(), allColumns, selectList, column.getSimpleNameLabel());
				allColumns.pop();

			} else {
				addFlatColumn(md, mNode, column, rMasterChildTable, myFlatColumnBase, selectList, true);

				if (column.hasChildren()) {
					populateFlatColumnsFrom(extraTables, md, nt, rMasterChildTable, (MongoColumn) column,
							column.getChildren(), myFlatColumnBase, maxDepth, depth, allColumns, selectList);
				}

			}
		}
	}

	static void addFlatColumn(MongoMetadata md, MongoColumn mNode, Column column, Table rMasterChildTable,
			String myFlatColumnBase, HashSet<String> selectList, boolean primaryKey) {
		MongoColumn flatColumn = (MongoColumn) md.createColumn(column.getNativeName(), column.getSimpleNameLabel());
		flatColumn.copyFrom(column, true);
		flatColumn.setPrimaryKey(primaryKey);
		flatColumn.setInstanceId(false);
		// In an array table the columns are read from the array's members.
		if (2 == ((MongoTable) rMasterChildTable).getTableKind())
			flatColumn.setArrayMember(true);
		String nodePath = mNode.getNativeName();
		String flatName;
		// The flat name is the node path relative to the base, plus the field name. For example,
		// base "a", node "a.b.c" and field "d" give b_c_d.
		if (nodePath.length() > myFlatColumnBase.length()) {
			String prefix = nodePath.substring(myFlatColumnBase.length() + 1).replace(".", "_");
			flatName = prefix + "_" + column.getSimpleNameLabel();
		} else {
			flatName = column.getSimpleNameLabel();
		}
		flatColumn.setColumnName(flatName, md);

		// only add the column once
		boolean unique = true;
		// A column counts as a duplicate only when both its name and its field name match.
		for (Column existing : rMasterChildTable.getColumns()) {
			if (existing.getLookupKey().equals(flatColumn.getLookupKey())
					&& existing.getSimpleNameLabel().equals(flatColumn.getSimpleNameLabel())) {
				unique = false;
				break;
			}
		}
		if (unique) {
			rMasterChildTable.addColumn(flatColumn);
			// selectList must not be null here.
			selectList.add(flatColumn.getQualifiedPath());
		}
	}

	static void addPushedDownColumn(MongoColumn mNode, Column column, String myFlatColumnBase,
			MongoMetadata md, MongoColumn rMaxCeilingChild, Table rMasterChildTable,
			HashSet<String> selectList, boolean primaryKey) {
		String nodePath = mNode.getQualifiedPath();
		// The name is the column's qualified path relative to the node, with dots turned into
		// underscores. It gets the base as a prefix when the base is not null.
		String flatName = ((MongoColumn) column).getQualifiedPath().substring(nodePath.length() + 1).replace(".", "_");
		if (null != myFlatColumnBase) {
			flatName = myFlatColumnBase + "_" + flatName;
		}
		MongoColumn pushedColumn = md.createColumn(column.getNativeName(), column.getSimpleNameLabel());
		pushedColumn.copyFrom(column, false);
		pushedColumn.setInstanceId(false);
		pushedColumn.setColumnName(flatName, md);
		pushedColumn.setPrimaryKey(primaryKey);
		pushedColumn.setInherited(true);
		pushedColumn.setArrayMember(true);
		((MongoColumn) pushedColumn).validateChild(rMaxCeilingChild);
		// References are resolved before the type, because resolveReferences zeroes this column's
		// type counts.
		pushedColumn.resolveType(md);

		// only add the column once
		boolean unique = true;
		for (Column existing : rMasterChildTable.getColumns()) {
			if (existing.getLookupKey().equals(pushedColumn.getLookupKey())
					&& existing.getSimpleNameLabel().equals(pushedColumn.getSimpleNameLabel())) {
				unique = false;
				break;
			}
		}
		if (unique) {
			rMasterChildTable.addColumn(pushedColumn);
			selectList.add(pushedColumn.getQualifiedPath());
		}
	}

	private final void populateNestedColumns(ArrayList<Table> extraTables,
			int maxDepth,
			int depth,
			MongoMetadata md,
			Schema nt,
			Table rMasterChildTable, MongoColumn mNode,
			List<Column> nestedColumns, String myFlatColumnBase,
			MongoColumn rMaxCeilingChild, Stack<Column> allColumns, HashSet<String> selectList) throws AdapterException {

		for (Column column : nestedColumns) {
			if (column.hasChildren() && ((-1 == maxDepth) || (depth < maxDepth))) {
				// Array-only children become separate tables. Other nested children are flattened
				// into the current table.
				if (((MongoColumn)column).hasOnlyArrayValues()) {
					allColumns.push(this);
					((MongoColumn)column).denormalizeNested(extraTables, maxDepth, depth, md, nt, rMasterChildTable, column.getChildren(), allColumns, selectList, ((MongoColumn) column).isNumericName()? Integer.toString(depth) : column.getSimpleNameLabel());
					allColumns.pop();
				} else {
					((MongoColumn)column).populateFlatColumns(extraTables, md, nt, rMasterChildTable, mNode,
							column.getChildren(), maxDepth, depth, allColumns, selectList);
				}
			} else {
				addPushedDownColumn(mNode, column, myFlatColumnBase, md, rMaxCeilingChild, rMasterChildTable, selectList, true);

				if (!column.getChildren().isEmpty())
					populateNestedColumns(extraTables, maxDepth, depth, md, nt, rMasterChildTable,
							(MongoColumn) column, column.getChildren(), normalBase, rMaxCeilingChild, allColumns, selectList);
			}
		}
	}
	
	@Override
	public void validateChild(Column child) {
		// All type counts are zeroed before the references are collected.
		for (int i = 0; i < super.bucketCount; i++)
			if (null != getBucket(i)) {
				getBucket(i).setPosition(0);
			}

		// referential integrity
		MongoColumn childColumn = (MongoColumn) child;
		for (Column col : childColumn.getChildren()) {
			int childContextLength = childColumn.getNativeName().length() + 1;
			// Splits at the first dot only. Without a dot there is no second part, and nothing is
			// looked up.
			String [] relReferenceArray = getNativeName().substring(childContextLength).split("\\.",2); 
			if (2 == relReferenceArray.length)
				for (Column c : col.getChildren()) {
					((MongoColumn) c).findReference(childContextLength, relReferenceArray[1], this);
				}
		}
	}
	
	public void findReference(int parentContextLength, String relReference, MongoColumn child) {
		// Paths with no dot after the parent context are never matched.
		int i = getNativeName().indexOf('.', parentContextLength);
		if (0 > i) {
			return;
		}
		
		// The path must end with relReference right after a dot, so a partial segment does not
		// match.
		if (getNativeName().length() - (i + 1) == relReference.length()
				&& getNativeName().endsWith(relReference)) {
			child.addReference(this);
		} else if (hasChildren()) {
			for(Column c : getChildren()) {
				((MongoColumn)c).findReference(parentContextLength, relReference, child);
			}
		}
	}

	@Override
	public void onChildAdded(Column parent) throws AdapterException {
		for (int i = 0; i < super.bucketCount; i++)
			if (null != getBucket(i)) {
				getBucket(i).setPosition(0);
			}

		for (Column col : parent.getChildren()) {
			addReference(col);
		}
	}

	@Override
	public void readExtra(XMLStreamReader reader) throws XMLStreamException {
		// A missing attribute reads as false, which matches writeAttributes writing the flag only
		// when it is true.
		generated = readBooleanAttribute(reader, null, "generated", false);
		normalBase = reader.getAttributeValue(null, "normalBase");
	}

	@Override
	public void writeExtra(XmlWriterBase schemaWriter) throws XMLStreamException {
		if (generated) {
			schemaWriter.addBooleanAttribute("generated", true);
		}

		if (null != normalBase) {
			schemaWriter.addAttribute("normalBase", normalBase);
		}
	}

	protected void updateQualifiedPath(Table parent) {
		MongoColumn pRecTableInfo = this.parentColumn;
		if (null == pRecTableInfo) {
			String pRecTableInfoName = getParentFieldName();
			if (null == pRecTableInfoName || null == parent) {
				qualifiedPath = getSimpleNameLabel();
				return;
			}
			try {
				// If the lookup fails, the path falls back to the bare field name.
				pRecTableInfo = (MongoColumn)parent.findColumn(pRecTableInfoName, true);
			} catch (AdapterException qte) {
				qualifiedPath = getSimpleNameLabel();
				return;
			}
		}

		if (pRecTableInfo != null) {
			// Under a parent with document values the field name is appended. Otherwise the child
			// is taken to be an array element and "#" is appended.
			if (pRecTableInfo.hasDocumentValues())
				qualifiedPath = pRecTableInfo.getQualifiedPath()+"."+getSimpleNameLabel();
				else
					qualifiedPath = pRecTableInfo.getQualifiedPath()+"."+"#";
			return;
		}

		qualifiedPath = getSimpleNameLabel();
	}

	/** Adds to extraTables the tables derived from this column; the session is the MongoMetadata. */
	@Override
	public void collectColumns(DataAdapter proto, Schema nt,
			Table tableTemplate, int depth, ArrayList<Table> extraTables,
			HashSet<String> selectList) {
		buildTables((MongoMetadata) proto, nt, tableTemplate, depth, extraTables, selectList);
	}

	public void buildTables(MongoMetadata md, Schema nt,
			Table tableTemplate, int depth, ArrayList<Table> extraTables,
			HashSet<String> selectList) {
		setInstanceId(false);

		// if tables are returned for selection keep track of all selected
		// columns per table
		// (SELECT c1, c2, c3 FROM ...)
		if (null == selectList) {
			// A null selectList is replaced by a local set, so the code below can always add to
			// it.
			selectList = new HashSet<String>();
		}

		ArrayList<Table> parentTables = null;
		Column atom = this;
		if (!atom.getChildren().isEmpty()) {
			parentTables = denormalize(md, nt,
					tableTemplate, atom.getChildren(), depth, selectList);
			if (null != parentTables) {
				for (Table generatedTable : parentTables) {
					// Generated tables cannot be selected if either the namespace or the template
					// is not selectable.
					if (!nt.selectable
							|| !tableTemplate.selectable)
					generatedTable.selectable = false; 
					extraTables.add(generatedTable);
				}
			}

			// Once its children are split out, this column is no longer a key and its state is
			// reset.
			atom.setPrimaryKey(false);
			atom.resetChildren();
		}

		// now add the root position column
		if (null != selectList) {
			selectList.add(getQualifiedPath());
		}
	}
}
