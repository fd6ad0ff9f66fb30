/*
 * Counts rows against a maximum and throws a DriverException with message 9088 when the count
 * would pass it. resetLimit sets the maximum and clears the count. nextRow counts one row, and
 * checkRows tests a pending number of rows without counting them.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.sql.DriverException;

public class RowCounter
{
    static String revision = "$Revision: #1 $";


    int maxRows = Integer.MAX_VALUE;
    int rowCount;
    private static int totalRows;
    int fetchSize = 2;

    public void resetLimit(int size)
    {
        // zero means no limit
        if (size == 0)
        {
            size = Integer.MAX_VALUE;
        }
        this.maxRows = size;
        this.rowCount = 0;
    }


    public void nextRow() throws DriverException
    {
        rowCount++;
        // With maxRows 2 the third call throws, after rowCount has already become 3.
        if (rowCount > maxRows)
        {
            throw dratalix.mongodbcloud.sql.error.ErrorFactory.errorFor(9088);
        }
        totalRows++;
    }

    public void checkRows(int rows) throws DriverException
    {
        // Leaves rowCount unchanged: with 8 counted and a maximum of 10, checkRows(3) throws and
        // checkRows(2) passes.
        if (rowCount + rows > maxRows)
        {
            throw dratalix.mongodbcloud.sql.error.ErrorFactory.errorFor(9088);
        }
    }

    public void setFetchSize(int size)
    {
        this.fetchSize = size;
    }

    public int getRowCount()
    {
        return rowCount;
    }


    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
