package dratalix.mongodbcloud.adapter.mongodb;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.BoundResult;
import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.sql.SqlException;

/**
  * Holds the rows for a schema table.
  *
 */
public class TableRows implements BoundResult
{
    private final ArrayList<String[]> rows;
    private final String[] columnNames;
    private final int columnCount;
    private final int[] columnWidths;
    
    // Instance Fields


    int rowIndex;
    String[] currentRow;
    

    // Initialization

    /**
     * Creates an empty row holder for the given columns.
     * @param columnNames the names of the columns
     */
    TableRows(String[] columnNames) {   
        rows = new ArrayList<String[]>();
        this.columnNames = columnNames;
        columnCount = columnNames.length;
        columnWidths = new int[columnCount];
    }

    // Instance Methods
    final void addRow(String[] row) throws SqlException {
        // Every row must supply exactly one value per column; a shorter or longer row is rejected
        // before any width is touched.
        if (row.length != columnCount) {
            throw ErrorFactory.errorFor(5564);
        }

        // Update the widths.
        for (int i=0; i<columnCount; ++i) {
            String value = row[i];
            if (value != null) {
                int width = value.length();
                // Widths only grow, so the display size is the longest non-null value seen so far;
                // null values never widen a column.
                if (width >= columnWidths[i]) {
                    columnWidths[i] = width;
                }
            }
        }
        rows.add(row);
    }
    
    final void ensureMinWidths() throws SqlException {
        // Make sure that the minimum column width is 4.
        for (int i=0; i<columnCount; ++i) {
            // A column left at zero (no rows, or only null or empty values) is given a width of 4,
            // so the display size is never zero after this runs.
            if (columnWidths[i] == 0) {
                columnWidths[i] = 4;
            }
        }
    }

    /**
     * Moves before the first row, so next() reads the rows again from the start.
     */
    @Override
    public void reset() throws SqlException {
        rowIndex = 0;
        currentRow = null;
    }

    /**
     * Ends the filling: gives empty columns their minimum width and moves before the first row.
     */
    final void complete() throws SqlException {
        ensureMinWidths();
        reset();
    }
    
    @Override
    public Object getObject(int index) throws SqlException 
    {
        // Valid only after next() has returned true; before that currentRow is null and this
        // throws.
        return currentRow[index];
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public String getColumnName(int index) {
        return columnNames[index];
    }

    @Override
    public int getScale(int index) {
        return 0;
    }

    @Override
    public int getPrecision(int index) {
        return 0;
    }

    @Override
    public int getDisplaySize(int index) {
        // Reflects widths as of the last addRow or ensureMinWidths call, so callers wanting the
        // minimum of 4 must call ensureMinWidths first.
        return columnWidths[index];
    }

    @Override
    public int getColumnType(int index) {
        // Every column is reported as VARCHAR with zero scale and precision, since rows hold only
        // strings.
        return Types.VARCHAR;
    }

    @Override
    public int getNullable(int index) {
        return ResultSetMetaData.columnNullableUnknown;
    }

    @Override
    public boolean next() throws SqlException {
        if (rowIndex >= rows.size()) {
            return false;
        }
        currentRow = rows.get(rowIndex);
        rowIndex += 1;
        return true;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }
}
