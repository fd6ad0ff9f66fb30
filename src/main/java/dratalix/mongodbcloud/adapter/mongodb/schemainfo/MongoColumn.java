package dratalix.mongodbcloud.adapter.mongodb.schemainfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.mongodbcloud.adapter.AdapterMetadata;
import dratalix.mongodbcloud.adapter.metadata.NameNormalizer;
import dratalix.mongodbcloud.adapter.metadata.SchemaWriter;
import dratalix.mongodbcloud.adapter.mongodb.MongoDataType;
import dratalix.mongodbcloud.adapter.mongodb.MongoMetadata;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonTypes;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.FieldKey;
import dratalix.mongodbcloud.adapter.schematool.SchemaColumn;
import dratalix.mongodbcloud.adapter.schematool.SchemaElement;
import dratalix.mongodbcloud.adapter.schematool.SchemaNamespace;
import dratalix.mongodbcloud.adapter.schematool.SchemaTable;
import dratalix.mongodbcloud.adapter.schematool.TypeStatistics;
import dratalix.mongodbcloud.sql.AdapterException;
import dratalix.mongodbcloud.sql.types.SqlTypeNames;

public class MongoColumn extends SchemaColumn {
	static String revision = "$Revision: #16 $";

	protected HashMap<FieldKey, MongoColumn> childrenByKey;

	private MongoColumn parentColumn;
	private boolean generated;
	private String normalBase;

	static final public String TIMESTAMP_TYPE = "TIMESTAMP";

	public MongoColumn(String cn, String cp, boolean allCaps)
			throws AdapterException {
		super(cn, cp, 22, allCaps);
	}

	@Override
	public void copyFrom(SchemaElement other, boolean denormalized) {
		super.copyFrom(other, denormalized);
		generated = ((MongoColumn) other).generated;
	}

	@Override
	protected int getTypeSlot(int dTypeSpec) {
		// Masking keeps the index within 0..255, so a negative type code still lands in the table;
		// for example -1 becomes 255.
		return BsonTypes.SLOT_BY_TYPE[dTypeSpec & 0xFF];
	}

	// Reset back to null
	@Override
	protected void resetTypeStatistics() {
		// Only the first typeCount slots are cleared. A cleared slot is rebuilt by
		// createTypeStatistics the next time it is needed.
		for (int i = 0; i < typeCount; i++)
			typeStats[i] = null;
	}

	@Override
	protected TypeStatistics createTypeStatistics(int tc) {
		typeStats[tc] = new TypeStatistics();
		typeStats[tc].setTypeName(BsonTypes
				.getTypeName(BsonTypes.TYPE_BY_SLOT[tc]));
		return typeStats[tc];
	}

	// The aim here is to find the longest length (or greatest scale) for
	// each typecode, so we can specify one metadata definition that covers
	// all values of a column.
	@Override
	protected void updateTypeSize(int tc, TypeStatistics rMetaElem, int mSize) {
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
	protected int toTypeSpec(int typeCode) {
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
		if (md.getVarcharLimit() < getMaxSize()) {
			sqlType = -1;
			typeName = SqlTypeNames.getName(-1);
			length = maxLength = 16777204;
		} else {
			sqlType = 12;
			typeName = SqlTypeNames.getName(sqlType);
			// With a length factor the length scales with the data. For example, a factor of 1.5
			// and a max size of 40 give 60.
			if (md.isStringLengthFactor()) {
				length = maxLength = (int) (md.getStringLength() * getMaxSize());
			} else {
				length = maxLength = (int) md.getStringLength();
			}
			// The maximum clamp runs before the minimum one. If the minimum is above the maximum,
			// the minimum wins, and a length of zero or less is also replaced by the minimum.
			if (maxLength.intValue() > md.getMaxStringLength()) {
				length = maxLength = md.getMaxStringLength();
			}
			if (maxLength.intValue() < md.getMinStringLength() || maxLength.intValue() <= 0) {
				length = maxLength = md.getMinStringLength();
			}
		}
	}

	// Assuming that we have a string column, we still want to try for a numeric
	// datatype.
	// so here we do some special handling
	public boolean tryNumericType(ArrayList<Integer> typeCodeList) {
		boolean modified = true;
		int dTypeCode = 0;
		MongoDataType stringTypeCode = null;
		int size = typeCodeList.size();
		// The loop stops at the first conflict. Only INTEGER with BIGINT, or INTEGER with DOUBLE,
		// can merge, and the wider of the two is kept.
		for (int i = 0; modified && i < size; i++) {
			int typeCode = typeCodeList.get(i);
			MongoDataType metadataTypeCode = MongoDataType
					.fromTypeName(super.typeStats[typeCode].getTypeName());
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
				if (dTypeCode != 0 || stringTypeCode == MongoDataType.DOUBLE)
					modified = false;
				else if ((stringTypeCode != null)
						&& (stringTypeCode != MongoDataType.INTEGER)) {
					// stringTypeCode can be INTEGER or BIGINT
				} else
					stringTypeCode = metadataTypeCode;

				break;
			case DOUBLE:
				if (dTypeCode != 0 || stringTypeCode == MongoDataType.BIGINT)
					modified = false;
				else if ((stringTypeCode != null)
						&& (stringTypeCode != MongoDataType.INTEGER)) {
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
			this.typeSpec = BsonTypes.getTypeSpec(stringTypeCode
					.getTypeName());
			sqlType = stringTypeCode.getSqlType();
			typeName = SqlTypeNames.getName(sqlType);
			length = stringTypeCode.getLength();
			maxLength = new Integer(length);
		}

		return (modified);
	}

	@Override
	public void resolveType(AdapterMetadata md) {

		MongoMetadata md_ast = (MongoMetadata) md;
		ArrayList<Integer> typeCodeList = new ArrayList<Integer>();
		int size = super.typeStats.length;

		Object existingErrorList = null;

		// Collects the slots that have a positive count. Slots whose type name matches BSON type
		// 10 are skipped and never decide the column type.
		for (int i = 0; i < size; i++) {
			TypeStatistics rMetaElem = super.typeStats[i];

			if (null == rMetaElem)
				continue;

			if (rMetaElem.getCount() <= 0)
				continue;

			if ((rMetaElem.getTypeName() == BsonTypes
					.getTypeName((byte) 10)))
				continue;

			typeCodeList.add(new Integer(i));
		}


		// A. If there is just one datatype, then use it
		if (typeCodeList.size() == 1) {

			// Then use that data type in the column metadata
			int typeCode = (Integer) typeCodeList.get(0);
			String stringTypeCode = super.typeStats[typeCode].getTypeName();
			this.typeSpec = BsonTypes.getTypeSpec(stringTypeCode);
			MongoDataType metadataTypeCode = MongoDataType
					.fromTypeName(stringTypeCode);

			sqlType = metadataTypeCode.getSqlType();
			// Dates keep their own SQL type but are named TIMESTAMP.
			if (MongoDataType.DATE == metadataTypeCode) {
				typeName = TIMESTAMP_TYPE;
				length = maxLength = metadataTypeCode.getLength();
			} else if (MongoDataType.OBJECT_ID == metadataTypeCode) {
				typeName = SqlTypeNames.getName(sqlType);
				length = maxLength = metadataTypeCode.getLength();
			} else if (Types.VARCHAR == sqlType) {
				applyStringLength(md_ast);
			} else {
				typeName = SqlTypeNames.getName(sqlType);
				length = maxLength = metadataTypeCode.getLength();
			}
			return;
		}

		if (!tryNumericType(typeCodeList)) {
			// B. If there are multiple data types and no numeric datatype
			// fits, then just use a string

			// Column's datatype described by this typecode is varchar
			typeName = "VARCHAR";
			sqlType = Types.VARCHAR;
			this.typeSpec = toTypeSpec(sqlType);
			// This length is a starting value only; applyStringLength below overwrites it.
			length = md_ast.getVarcharLimit();
			maxLength = new Integer(length);

			applyStringLength(md_ast);
		}
	}

	@Override
	public void setColumnName(String idx, AdapterMetadata md) {

		setName(normalizeName(idx, md));

	}

	private final static String normalizeName(String idx, AdapterMetadata md) {
		String newName = NameNormalizer.normalize(idx, ((MongoMetadata) md).getNameStyle());
		if (((MongoMetadata) md).isUpperCaseNames())
			return (newName.toUpperCase());
		return (newName);
	}

	@Override
	public void resolveChildTypes(AdapterMetadata md) {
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
			attachChild(child);
		}

	}

	// Stores the parent column.
	@Override
	public void setParent(SchemaColumn other) {
		parentColumn = (MongoColumn) other;
	}

	@Override
	public MongoColumn getParent() {
		return parentColumn;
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
			childrenByKey = new HashMap<FieldKey, MongoColumn>();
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

		for (int i = 0; i < super.typeCount; i++) {
			// The array slot is ignored, so any other recorded type means the column is not
			// array-only.
			if (i == getTypeSlot(4))
				continue;
			if (null == super.typeStats[i])
				continue;
			if (0 < super.typeStats[i].getCount())
				return (false);
		}
		return (true);
	}

	// Check that this column has any values other than arrays and documents.
	public boolean hasScalarValues() {
		for (int i = 0; i < super.typeCount; i++) {
			// Arrays and documents are skipped. Only other types count as scalar values.
			if (i == getTypeSlot(4))
				continue;
			if (i == getTypeSlot(3))
				continue;
			if (null == super.typeStats[i])
				continue;
			if (0 < super.typeStats[i].getCount())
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
		for (int i = 0; i < super.typeCount; i++) {
			if (i == getTypeSlot(rType)) {
				if (null == super.typeStats[i])
					continue;
				if (0 < super.typeStats[i].getCount())
					return (true);
			}
		}
		return (false);
	}

	@Override
	public void addType(int tc, int rPosition) {
		// The array flag is set here and is never cleared by addType, so it stays true once any
		// array value is added.
		if (4 == tc)
			arrayType = true;
		super.addType(tc, rPosition);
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

	private final SchemaColumn addGeneratedIdColumn(MongoMetadata md, SchemaTable newTable)
			throws AdapterException {

		// For example, field "items" gives the column ITEMS_GENERATED_ID.
		String pidColName = (getFieldName() + "_GENERATED_ID").toUpperCase();

		MongoColumn pidColumn = (MongoColumn) md.createColumn(
				pidColName, pidColName);

		pidColumn.setGenerated(true);
		pidColumn.setColumnName(pidColName, md);
		pidColumn.setPrimaryKey(true);
		pidColumn.setInstanceId(false);
		pidColumn.setKeyRequired(true);
		pidColumn.setNotNull(true);

		pidColumn.resolveType((AdapterMetadata) md);
		newTable.addColumn(pidColumn);
		
		return pidColumn;
	}

	@Override
	public ArrayList<SchemaTable> denormalize(AdapterMetadata md,
			SchemaNamespace nt, SchemaTable tableTmpl, List<SchemaColumn> flatColumns, int depth, HashSet<String> selectList)
			throws AdapterException {
		ArrayList<SchemaTable> extraTables = new ArrayList<SchemaTable>();
		denormalizeNested(extraTables, depth, 0, (MongoMetadata) md, nt, tableTmpl, flatColumns,
				new Stack<SchemaColumn>(), selectList, getFieldName());

		return extraTables;
	}

	public void denormalizeNested(ArrayList<SchemaTable> extraTables, int maxDepth, int depth, MongoMetadata md,
			SchemaNamespace nt, SchemaTable tableTmpl, List<SchemaColumn> flatColumns, Stack<SchemaColumn> allColumns,
			HashSet<String> selectList, String deNestBase) throws AdapterException {
		// Depth is raised on entry. Nesting stops once it reaches maxDepth, and a maxDepth of -1
		// means no limit.
		depth++;

		// The table name is the template name plus the normalized base. For example, ORDERS with
		// base items gives ORDERS_items.
		String pidTempName = tableTmpl.getTableName() + "_" + normalizeName(deNestBase, md);
		if(((SchemaElement) this).allCaps) {
			pidTempName = pidTempName.toUpperCase();
		}

		MongoColumn pidColumn = null;

		// get the _id from the child table
		for (SchemaColumn column : tableTmpl.getColumns()) {

			if (!column.isPrimaryKey())
				continue;

			pidColumn = (MongoColumn) md
					.createColumn(column.getPath(), column.getFieldName());

			pidColumn.copyFrom(column, true);

			if (tableTmpl.isMapped()) {
				// alt name for _id
				pidColumn.setAlternate(nt.getNamespaceName() + "."
						+ tableTmpl.getBaseName(), column.getPath());
			} else {
				// generated columns use the alternate column name
				if (pidColumn.isGenerated())
					pidColumn.setAlternate(nt.getNamespaceName() + "."
							+ tableTmpl.getTableName(), column
							.getName());
				else
					pidColumn.setAlternate(nt.getNamespaceName() + "."
							+ tableTmpl.getTableName(), column
							.getPath());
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
			pidColumn.setName(tableTmpl.getTableName() + idOnly);
		} else {
			pidColumn.setName(tableTmpl.getTableName() + "_" + idOnly);
		}
		
		
		if (pidColumn.isGenerated())
			pidColumn.setAlias(pidColumn.getName(), false);

		pidColumn.setInstanceId(false);
		pidColumn.setPrimaryKey(true);

		boolean newTableRequired = true;

		SchemaTable rTable = null;

		// Tables are matched by their exact name within extraTables.
		for (SchemaTable temp : extraTables) {
			if (temp.getTableName().equals(pidTempName)) {
				rTable = temp;
				break;
			}
		}

		if (null != rTable) {
			List<SchemaColumn> columns = rTable
					.getColumns();
			// if you have some child-tables within your child-table, the pid column has
			// to be the same
			String pidName = pidColumn.getAlternateTable();
			String pidSourceName = pidColumn.getAlternateColumn();
			// An existing table is reused only if it already holds a column with the same
			// alternate table and alternate column as this key. Otherwise a new table is made.
			if (pidName != null && pidSourceName != null)
				for (SchemaColumn column : columns) {
					if (newTableRequired && pidName.equals(column.getAlternateTable())
							&& pidSourceName.equals(column.getAlternateColumn())) {
						newTableRequired = false;
						break;
					}
				}
		}

		MongoColumn rMaxCeilingChild = null;

		if (newTableRequired) {
			// Create the template
			rTable = new MongoTable(tableTmpl
					.getBaseName(), nt, null,
					((SchemaElement) this).allCaps); // no parent
			rTable.setTableName(normalizeName(pidTempName, md));
			rTable.setMapped(false);
			rTable.setKeyTable(false);
			rTable.addColumn(pidColumn); // this key, needs to be part of the pk.
			extraTables.add(rTable);

			// Create the child
			rMaxCeilingChild = (MongoColumn) md.createColumn(
					getPath(), getFieldName());
			rMaxCeilingChild.copyFrom(this, false);
			rMaxCeilingChild.setColumnName(getFieldName(), md);
			rMaxCeilingChild.setPrimaryKey(true);
			rMaxCeilingChild.setInstanceId(false);

			if (!allColumns.isEmpty()) {
				// Each enclosing column on the stack becomes a non-key pushdown column named with
				// a unique _NEST suffix. Array-typed ones are also sort keys.
				for (SchemaColumn rColumn : allColumns) {
					// copy information from parent to its child
					MongoColumn amPidColumn = (MongoColumn) md
							.createColumn(rColumn.getPath(),
									rColumn.getFieldName());
					amPidColumn.copyFrom(rColumn, false);
					amPidColumn.setColumnName(rTable.uniqueColumnName(normalizeName(rColumn.getFieldName()
							+ "_NEST", md)), md);
					amPidColumn.setPrimaryKey(false); // none of them are a primary key
					amPidColumn.setPushDown(true); // all nest columns are pushdown
											// columns
					amPidColumn.setInstanceId(false);
					if (4 == rColumn.getTypeCode()) {
						amPidColumn.setSortKey(true);
					}

					rTable.addColumn(amPidColumn);

					if (null != selectList)
						selectList.add(amPidColumn.getQualifiedPath());
				}
			} 
		} else {

			// get the column list
			ArrayList<SchemaColumn> columns = rTable.getColumns();

			MongoColumn rMatchingColumn = null;
			// When reusing a table the matching column is found by name. It can stay null if none
			// matches, and the code below checks for that.
			String columnName = ((SchemaElement) this).allCaps ? deNestBase.toUpperCase() : deNestBase;
			for (SchemaColumn column : columns) {
				if (columnName.equals(column.getName())) {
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
				// push down as a flat column
				addFlatColumn(md, parentColumn, this, tableTmpl, parentColumn.getPath(),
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
			ArrayList<SchemaTable> extraTables,
			int maxDepth, int depth,
			MongoMetadata md,
			SchemaNamespace nt,
			List<SchemaColumn> flatColumns, Stack<SchemaColumn> allColumns,
			HashSet<String> selectList, MongoColumn pidColumn,
			SchemaTable rTable,
			MongoColumn rMaxCeilingChild) {
			((MongoTable) rTable).setSourcePath(getQualifiedPath());
			((MongoTable) rTable).setTableKind(1);
			if (null != rMaxCeilingChild) {
				// use the nearest array ancestor as the normal base
				SchemaColumn tmpTable = rMaxCeilingChild;
	
				// This walks up to the nearest array ancestor. If that ancestor's parent is also
				// an array, the parent's path is used as the normal base.
				while (null != tmpTable) {
					if (4 == tmpTable
							.getTypeCode()) {
						if (null != tmpTable.getParent()
								&& 4 == tmpTable
										.getParent().getTypeCode()) {
							pidColumn.setNormalBase(
									tmpTable.getParent().getPath());
						} else {
							pidColumn.setNormalBase(tmpTable.getPath());
						}
						break;
					}
					tmpTable = tmpTable.getParent();
				}
			}
			else
				pidColumn.setNormalBase(getPath());
			
			// A column with no scalar values cannot key the child table, so it becomes a pushdown
			// column instead.
			if (rMaxCeilingChild != null && !hasScalarValues()) {
				rMaxCeilingChild.setPrimaryKey(false); 
				rMaxCeilingChild.setPushDown(true);
			}
	
			populateFlatColumns(extraTables, md, nt, rTable,
					this, flatColumns, maxDepth, depth, allColumns, selectList);
	
			// put parent table pk as FK into child table
			if (rMaxCeilingChild != null && null == rTable.findColumn(rMaxCeilingChild.getPath()))
			{	
				rMaxCeilingChild.setName(rTable.uniqueColumnName(rMaxCeilingChild.getName()));
				rTable.addColumn(rMaxCeilingChild); 
				if (null != selectList)
					selectList.add(rMaxCeilingChild.getQualifiedPath());
			}
	}

	protected void populateArrayTable(
			ArrayList<SchemaTable> extraTables,
			int maxDepth, int depth,
			MongoMetadata md,
			SchemaNamespace nt,
			Stack<SchemaColumn> allColumns,
			HashSet<String> selectList, MongoColumn pidColumn,
			boolean newTableRequired, SchemaTable rTable,
			MongoColumn rMaxCeilingChild) {
		if (newTableRequired) {
			((MongoTable) rTable).setSourcePath(getQualifiedPath()+".#");
			((MongoTable) rTable).setTableKind(2);
			MongoColumn rArrayIdColumn = (MongoColumn) addGeneratedIdColumn(
					md, rTable);
			rArrayIdColumn.setNormalBase(getPath());
			// The parent key may be absent in array rows, so it is made optional.
			pidColumn.setNotNull(false);
			pidColumn.setKeyRequired(false);
			rMaxCeilingChild.copyReferences(this);
			rMaxCeilingChild.resolveType(md);
			rMaxCeilingChild.setSortKey(true);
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
			List<SchemaColumn> lCol = rTable.getColumns();
			for (SchemaColumn c : lCol) {
				if (c.getPath().equals("_id")) {
						c.setKeyRequired(false);
						c.setNotNull(false);
				}
			}
		}
		
		// The array column itself is always marked as a sort key.
		setSortKey(true);
	}

	protected boolean hasOnlyNestedChildren() {
		boolean childArray = true;
		for (SchemaColumn grandChild : getChildren()) {
			// Returns true for an empty child list as well.
			if (!grandChild.hasChildren()) {
				childArray = false;
				break;
			}
		}
		return childArray;
	}

	

	private final boolean hasNestedChildren() {
		for (SchemaColumn column : super.childColumns) {
			if (column.hasChildren())
				return true;
		}
		return false;
	}

	// Assumes that allColumns will be stateful and the caller will push and pop
	// as required.
	private final void populateFlatColumns(ArrayList<SchemaTable> extraTables, MongoMetadata md,
			SchemaNamespace nt, SchemaTable tableTmpl,
			MongoColumn pNode,
			List<SchemaColumn> flatColumns, int maxDepth, int depth,
			Stack<SchemaColumn> allColumns, HashSet<String> selectList) {
		
		
		populateFlatColumnsFrom(extraTables, md, nt, tableTmpl, pNode, flatColumns,
				pNode.getPath(), maxDepth, depth, allColumns, selectList);

	}

	private final void populateFlatColumnsFrom(ArrayList<SchemaTable> extraTables,
			MongoMetadata md,
			SchemaNamespace nt,
			SchemaTable rMasterChildTable,
			MongoColumn mNode,
			List<SchemaColumn> nestedColumns,
			String myFlatColumnBase, int maxDepth, int depth,
			Stack<SchemaColumn> allColumns, HashSet<String> selectList) {

		for (SchemaColumn column : nestedColumns) {
			if (column.hasChildren()
					&& ((-1 == maxDepth) || (depth < maxDepth))) {

				String suffix = rMasterChildTable.getSourcePath();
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
						rMasterChildTable, column.getChildren(), allColumns, selectList, column.getFieldName());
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

	static void addFlatColumn(MongoMetadata md, MongoColumn mNode, SchemaColumn column, SchemaTable rMasterChildTable,
			String myFlatColumnBase, HashSet<String> selectList, boolean primaryKey) {
		MongoColumn flatColumn = (MongoColumn) md.createColumn(column.getPath(), column.getFieldName());
		flatColumn.copyFrom(column, true);
		flatColumn.setPrimaryKey(primaryKey);
		flatColumn.setInstanceId(false);
		String nodePath = mNode.getPath();
		String flatName;
		// The flat name is the node path relative to the base, plus the field name. For example,
		// base "a", node "a.b.c" and field "d" give b_c_d.
		if (nodePath.length() > myFlatColumnBase.length()) {
			String prefix = nodePath.substring(myFlatColumnBase.length() + 1).replace(".", "_");
			flatName = prefix + "_" + column.getFieldName();
		} else {
			flatName = column.getFieldName();
		}
		flatColumn.setColumnName(flatName, md);

		// only add the column once
		boolean unique = true;
		// A column counts as a duplicate only when both its name and its field name match.
		for (SchemaColumn existing : rMasterChildTable.getColumns()) {
			if (existing.getName().equals(flatColumn.getName())
					&& existing.getFieldName().equals(flatColumn.getFieldName())) {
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

	static void addPushedDownColumn(MongoColumn mNode, SchemaColumn column, String myFlatColumnBase,
			MongoMetadata md, MongoColumn rMaxCeilingChild, SchemaTable rMasterChildTable,
			HashSet<String> selectList, boolean primaryKey) {
		String nodePath = mNode.getQualifiedPath();
		// The name is the column's qualified path relative to the node, with dots turned into
		// underscores. It gets the base as a prefix when the base is not null.
		String flatName = column.getQualifiedPath().substring(nodePath.length() + 1).replace(".", "_");
		if (null != myFlatColumnBase) {
			flatName = myFlatColumnBase + "_" + flatName;
		}
		SchemaColumn pushedColumn = md.createColumn(column.getPath(), column.getFieldName());
		pushedColumn.copyFrom(column, false);
		pushedColumn.setInstanceId(false);
		pushedColumn.setColumnName(flatName, md);
		pushedColumn.setPrimaryKey(primaryKey);
		pushedColumn.setInherited(true);
		((MongoColumn) pushedColumn).resolveReferences(rMaxCeilingChild);
		// References are resolved before the type, because resolveReferences zeroes this column's
		// type counts.
		pushedColumn.resolveType(md);

		// only add the column once
		boolean unique = true;
		for (SchemaColumn existing : rMasterChildTable.getColumns()) {
			if (existing.getName().equals(pushedColumn.getName())
					&& existing.getFieldName().equals(pushedColumn.getFieldName())) {
				unique = false;
				break;
			}
		}
		if (unique) {
			rMasterChildTable.addColumn(pushedColumn);
			selectList.add(pushedColumn.getQualifiedPath());
		}
	}

	private final void populateNestedColumns(ArrayList<SchemaTable> extraTables,
			int maxDepth,
			int depth,
			MongoMetadata md,
			SchemaNamespace nt,
			SchemaTable rMasterChildTable, MongoColumn mNode,
			List<SchemaColumn> nestedColumns, String myFlatColumnBase,
			MongoColumn rMaxCeilingChild, Stack<SchemaColumn> allColumns, HashSet<String> selectList) throws AdapterException {

		for (SchemaColumn column : nestedColumns) {
			if (column.hasChildren() && ((-1 == maxDepth) || (depth < maxDepth))) {
				// Array-only children become separate tables. Other nested children are flattened
				// into the current table.
				if (((MongoColumn)column).hasOnlyArrayValues()) {
					allColumns.push(this);
					((MongoColumn)column).denormalizeNested(extraTables, maxDepth, depth, md, nt, rMasterChildTable, column.getChildren(), allColumns, selectList, column.isNumericName()? Integer.toString(depth) : column.getFieldName());
					allColumns.pop();
				} else {
					((MongoColumn)column).populateFlatColumns(extraTables, md, nt, rMasterChildTable, mNode,
							column.getChildren(), maxDepth, depth, allColumns, selectList);
				}
			} else {
				addPushedDownColumn(mNode, column, myFlatColumnBase, md, rMaxCeilingChild, rMasterChildTable, selectList, true);

				if (!column.getChildren().isEmpty())
					populateNestedColumns(extraTables, maxDepth, depth, md, nt, rMasterChildTable,
							(MongoColumn) column, column.getChildren(), ((SchemaElement) this).basePath, rMaxCeilingChild, allColumns, selectList);
			}
		}
	}
	
	@Override
	public void resolveReferences(SchemaColumn child) {
		// All type counts are zeroed before the references are collected.
		for (int i = 0; i < super.typeCount; i++)
			if (null != getTypeStatistics(i)) {
				getTypeStatistics(i).setCount(0);
			}

		// referential integrity
		MongoColumn childColumn = (MongoColumn) child;
		for (SchemaColumn col : childColumn.getChildren()) {
			int childContextLength = childColumn.getPath().length() + 1;
			// Splits at the first dot only. Without a dot there is no second part, and nothing is
			// looked up.
			String [] relReferenceArray = getPath().substring(childContextLength).split("\\.",2); 
			if (2 == relReferenceArray.length)
				for (SchemaColumn c : col.getChildren()) {
					((MongoColumn) c).findReference(childContextLength, relReferenceArray[1], this);
				}
		}
	}
	
	public void findReference(int parentContextLength, String relReference, SchemaColumn child) {
		// Paths with no dot after the parent context are never matched.
		int i = getPath().indexOf('.', parentContextLength);
		if (0 > i) {
			return;
		}
		
		// The path must end with relReference right after a dot, so a partial segment does not
		// match.
		if (getPath().length() - (i + 1) == relReference.length()
				&& getPath().endsWith(relReference)) {
			child.addReference(this);
		} else if (hasChildren()) {
			for(SchemaColumn c : super.childColumns) {
				((MongoColumn)c).findReference(parentContextLength, relReference, child);
			}
		}
	}

	@Override
	public void copyReferences(SchemaColumn parent) throws AdapterException {
		for (int i = 0; i < super.typeCount; i++)
			if (null != getTypeStatistics(i)) {
				getTypeStatistics(i).setCount(0);
			}

		for (SchemaColumn col : parent.getChildren()) {
			addReference(col);
		}
	}

	@Override
	public void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// A missing attribute reads as false, which matches writeAttributes writing the flag only
		// when it is true.
		generated = readBoolean(reader, null, "generated", false);
		normalBase = reader.getAttributeValue(null, "normalBase");
	}

	@Override
	public void writeAttributes(SchemaWriter schemaWriter) throws XMLStreamException {
		if (generated) {
			schemaWriter.writeFlag("generated", true);
		}

		if (null != normalBase) {
			schemaWriter.writeAttribute("normalBase", normalBase);
		}
	}

	@Override
	protected void updateQualifiedPath(SchemaTable parent) {
		MongoColumn pRecTableInfo = this.parentColumn;
		if (null == pRecTableInfo) {
			String pRecTableInfoName = getParentName();
			if (null == pRecTableInfoName || null == parent) {
				qualifiedPath = getFieldName();
				return;
			}
			try {
				// If the lookup fails, the path falls back to the bare field name.
				pRecTableInfo = (MongoColumn)parent.lookupColumn(pRecTableInfoName, true);
			} catch (AdapterException qte) {
				qualifiedPath = getFieldName();
				return;
			}
		}

		if (pRecTableInfo != null) {
			// Under a parent with document values the field name is appended. Otherwise the child
			// is taken to be an array element and "#" is appended.
			if (pRecTableInfo.hasDocumentValues())
				qualifiedPath = pRecTableInfo.getQualifiedPath()+"."+getFieldName();
				else
					qualifiedPath = pRecTableInfo.getQualifiedPath()+"."+"#";
			return;
		}

		qualifiedPath = getFieldName();
	}

	@Override
	public void buildTables(AdapterMetadata md, SchemaNamespace nt,
			SchemaTable tableTemplate, int depth, ArrayList<SchemaTable> extraTables,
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

		ArrayList<SchemaTable> parentTables = null;
		SchemaColumn atom = this;
		if (!atom.getChildren().isEmpty()) {
			parentTables = denormalize(md, nt,
					tableTemplate, atom.getChildren(), depth, selectList);
			if (null != parentTables) {
				for (SchemaTable generatedTable : parentTables) {
					// Generated tables cannot be selected if either the namespace or the template
					// is not selectable.
					if (!nt.isNamespaceSelectable()
							|| !tableTemplate.isSelectable())
					generatedTable.setSelectable(false); 
					extraTables.add(generatedTable);
				}
			}

			// Once its children are split out, this column is no longer a key and its state is
			// reset.
			atom.setPrimaryKey(false);
			atom.reset();
		}

		// now add the root position column
		if (null != selectList) {
			selectList.add(getQualifiedPath());
		}
	}
}
