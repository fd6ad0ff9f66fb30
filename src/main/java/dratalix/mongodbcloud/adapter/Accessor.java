/*
 * Declares what an adapter result exposes: row, field and parameter counts, per-column values,
 * schema and table metadata, and entry points that open a Cursor at a row index or a Describable
 * for a selector index.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.adapter.metadata.MetaField;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

public interface Accessor
{
	final static String revision = "$Revision: #2 $";

	int getRowCount();

	int getFieldCount();

	int getParamCount();

	Cursor openCursor(int rowIndex) throws SqlException;

	Describable describe(int selectorIndex) throws SqlException;

	MetaField getTableInfo(int selectorIndex);

	MetaObject getSchema();
	
	Object getValue(int colNo) throws SqlException;

	Object bindValue(String colName, SqlType value) throws SqlException;
}
