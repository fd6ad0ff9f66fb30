/*
 * Holds a fixed-size batch of rows for one insert, delete, update or upsert on a table. It keeps
 * the selected columns, the key column and the table's key columns alongside the rows. The add
 * methods write rows in order through one shared index, and split cuts the batch into slices of at
 * most a given size, each with its batch index set. Errors found for the batch are gathered as
 * DbError entries in a list created on first use.
 */
package dratalix.mongodbcloud.adapter;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.metadata.ColumnBindingMap;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;

public class ResultBatch
{
    static String revision = "$Revision: #1 $";
    public static final int TYPE_INSERT = 1;
    public static final int TYPE_DELETE = 2;
    public static final int TYPE_UPDATE = 3;
    public static final int TYPE_UPSERT = 4;

    /**
     * One of the TYPE_ constants above.
     */
    public final int resultType;

    public final TableMetadata table;

    public final ColumnMeta[] columns;


    public final ColumnBindingMap errors;

    public final ColumnMeta keyColumn;




    /**
     * Sized at construction; the add methods fill it from index 0 and throw
     * ArrayIndexOutOfBoundsException once more than size rows are added.
     */
    public final Object[][] rows;


    /**
     * Filled only by addRowWithKeys, at the same index as rows.
     */
    public final Object[][] keys;

    /**
     * The ordinal of each key column of the table, in the table's key order.
     */
    public final int[] columnTypes;

    private ArrayList<DbError> entries;
    private int rowIndex;
    private int batchIndex;


    public final ColumnMeta[] tableColumns;


    public ResultBatch(int resultType, TableMetadata table, ColumnMeta[] columns, ColumnBindingMap errors, ColumnMeta keyColumn, int size)
    {
        this.resultType = resultType;
        this.table = table;
        this.columns = columns;
        this.errors = errors;
        this.keyColumn = keyColumn;
        this.rows = new Object[size][];
        this.keys = new Object[size][];
        // The key columns come from the table rather than from the keyColumn argument.
        this.tableColumns = table.getKeyColumns();
        this.columnTypes = new int[this.tableColumns.length];
        for (int i = 0; i < this.columnTypes.length; i++)
        {
            this.columnTypes[i] = this.tableColumns[i].getOrdinal();
        }
    }


    public ResultBatch[] split(int size)
    {
        ResultBatch[] list;
        ResultBatch b = null;
        int rowCount = this.rows.length;
        // A size of 0 (an adapter that does not split, e.g. MongoDbSession.mapColumnType) keeps
        // the rows in one slice.
        if (size <= 0)
        {
            size = Math.max(rowCount, 1);
        }
        // Rounds up: 10 rows with size 4 give 2 full slices plus one slice of 2, so 3 slices.
        int slices = rowCount/size;
        if ((rowCount % size) > 0)
        {
            slices++;
        }
        list = new ResultBatch[slices];
        if (slices == 1)
        {
            list[0] = this;
        }
        // i counts the rows left and p marks the first row of the slice, so 10 rows with size 4
        // copy rows 0-3, 4-7 and 8-9; only row references are copied, so the slices share the row
        // arrays.
        for (int i = rowCount, p = 0, slice = 0, j, n; i > 0; i -= n, p += n, slice++)
        {
            n = (i > size) ? size : i;
            b = new ResultBatch(resultType, table, columns, errors, keyColumn, n);
            b.setBatchIndex(slice);
            for (j = 0; j < n; j++)
            {
                b.rows[j] = this.rows[p+j];
            }
            list[slice] = b;
        }
        return list;
    }

    public void setBatchIndex(int index)
    {
        this.batchIndex = index;
    }

    public int getBatchIndex()
    {
        return this.batchIndex;
    }


    public void addEntry(DbError error)
    {
        // Created lazily, so a batch without errors holds no list and getEntryCount reports 0 for
        // it.
        if (entries == null)
        {
            entries = new ArrayList<DbError>();
        }
        entries.add(error);
    }

    public int getEntryCount()
    {
        return (entries == null)? 0 : entries.size();
    }

    public DbError getEntry(int index)
    {
        // Needs at least one added entry, since the list is null until the first addEntry.
        return entries.get(index);
    }


    public void addRow(Object[] list)
    {
        // Picks values from the full row by each selected column's ordinal: with column ordinals 2
        // and 0 and list {a, b, c}, the stored row is {c, a}.
        int len = this.columns.length;
        Object[] row = new Object[len];
        for (int i = 0; i < len; i++)
        {
            row[i] = list[this.columns[i].getOrdinal()];
        }
        rows[rowIndex++] = row;
    }



    public void addRowWithKeys(Object[] list, Object[] keyValues)
    {
        Object[] row = new Object[this.columns.length];
        Object[] keyValueList = new Object[this.tableColumns.length];
        for (int i = 0; i < this.tableColumns.length; i++)
        {
            // The key values go to keys[rowIndex], the selected columns to rows[rowIndex].
            keyValueList[i] = list[this.tableColumns[i].getOrdinal()];
        }
        for (int i = 0; i < this.columns.length; i++)
        {
            row[i] = keyValues[this.columns[i].getOrdinal()];
        }
        keys[rowIndex] = keyValueList;
        rows[rowIndex++] = row;
    }

    public void addPrebuiltRow(Object[] row)
    {
        // Stores the caller's array itself rather than a copy, so later changes by the caller show
        // in the batch; addSharedRow does the same.
        rows[rowIndex++] = row;
    }

    public void addSharedRow(Object[] row)
    {
        rows[rowIndex++] = row;
    }
}
