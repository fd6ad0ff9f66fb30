package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.sql.SqlException;

/**
 * The self-describing result of a procedure call (DataAdapter.bindAndExecute): a forward row
 * cursor with its column metadata. Column indexes start at 0.
 */
public interface BoundResult
{
    static String revision = "$Revision: #1 $";

    /**
     * Moves to the next row; false when there is none.
     */
    boolean next() throws SqlException;

    void reset() throws SqlException;

    /**
     * The value of a column of the current row.
     */
    Object getObject(int index) throws SqlException;

    int getColumnCount();

    /**
     * Indexes run from 0 to getColumnCount() - 1, unlike ResultSetMetaData, which counts from 1.
     */
    String getColumnName(int index);

    /**
     * The java.sql.Types code of a column.
     */
    int getColumnType(int index);

    int getPrecision(int index);

    int getScale(int index);

    int getDisplaySize(int index);

    /**
     * One of the ResultSetMetaData columnNullable codes.
     */
    int getNullable(int index);

    int getRowCount();
}
