/*
 * Streams rows from a source reader into a server-side bulk job and records which source rows
 * fail. It opens the job with a BULK command, picks one accessor per target column from the job's
 * column types, reads the source in batches, sends each batch and logs the rows the server
 * rejects. executeBulkInsert drives the order: startBulkJob, then createColumnAccessors, then
 * repeated insertBatch (which calls fetchRows), then collectErrors and closeCursor. The order
 * matters because the cursor id, column metadata and batch size all come from the start response.
 * The counters rowsRead and rowsSent and the readFailures list are shared so that sourceRow can
 * turn a server's position among sent rows back into a source row number.
 */
package dratalix.jdbc.mongodbcloud;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import dratalix.jdbc.mongodbbase.BaseBulkLoad;
import dratalix.jdbc.mongodbbase.BaseRowReader;
import dratalix.jdbc.mongodbbase.BaseTimestamp;
import dratalix.mongodbcloud.sql.EngineException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbutil.Debug;

/**
 * Per-run state lives in fields that executeBulkInsert resets at its start, and nothing here
 * synchronizes access to them.
 */
public class BulkInsert extends BaseBulkLoad {
    static String revision = "$Revision: #2 $";
    private final CloudConnection connection;
    /**
     * Server statement id of the open job; 0 means none is open, which closeCursor checks and
     * restores.
     */
    private long cursorId;
    /**
     * Target column types from the job's start response; their count and order set the width and
     * layout of every outgoing row.
     */
    private ResultMetadata resultData;
    private ColumnAccessor[] columns;
    /**
     * True while the source is positioned on a row not yet read; it is set by source.next() and
     * shared between the batch loop and fetchRows.
     */
    private boolean hasMore;
    /**
     * Rows per batch, taken from the server's job info and capped by batchSizeLimit; it is left
     * unchanged if the start response has no row.
     */
    private int batchSize;
    private String jobId;
    // The rows sent to the server job, and the source numbers of the rows that failed to read,
    // which the server never sees
    private long rowsSent;
    /**
     * Appended only in fetchRows as rowsRead grows, so the list stays in ascending order, which
     * sourceRow relies on.
     */
    private final ArrayList<Long> readFailures = new ArrayList<Long>();

    BulkInsert(CloudConnection connection) {
        super(connection.baseConnection);
        this.connection = connection;
    }

    @Override
    protected long executeBulkInsert() throws SQLException {
        // Counters and the read-failure list are reset so that the totals and sourceRow reflect
        // only this run.
        this.loadContext = super.session.getLoadContext();
        this.rowsLoaded = 0L;
        this.rowsRead = 0L;
        this.rowsSent = 0L;
        this.readFailures.clear();
        boolean completed = false;
        // The job must start first because it supplies cursorId, resultData and batchSize, which
        // every later step uses.
        this.startBulkJob();

        try {
            this.createColumnAccessors();
            // Positions the source on its first row; an empty source leaves hasMore false, so the
            // loop is skipped and the job is ended with nothing sent.
            this.hasMore = super.source.next();

            while (this.hasMore) {
                int fetchSize = this.batchSize;
                // With a row limit the batch shrinks to the rows still allowed: maxRows 250,
                // rowsLoaded 200 and batchSize 100 give 50. rowsLoaded counts only accepted rows,
                // so rejected rows do not use up the limit.
                if (this.maxRows > 0L) {
                    fetchSize = Math.min(fetchSize, (int) (this.maxRows - this.rowsLoaded));
                }

                long inserted = this.insertBatch(fetchSize);
                this.rowsLoaded += inserted;
                // failureCount includes both read failures and server rejections, and -1 disables
                // the check. Throwing leaves completed false, so finally ends the job with
                // rollback.
                if (this.errorTolerance != -1L && this.failureCount > this.errorTolerance) {
                    super.logMessage("Error tolerance limit exceeded.\n", null);
                    throw this.connection.exceptionFactory.createException(6175, "HY000");
                }

                // Row limit reached while source rows remain
                if (this.hasMore && this.maxRows > 0L && this.rowsLoaded >= this.maxRows) {
                    // The limit is only reported when source rows remain: warning 6173 is logged
                    // and kept in warnings, and the first stored warning is printed to both
                    // standard streams before the loop stops.
                    SQLException limit = super.session.getExceptionFactory().createException(6173);
                    super.logException(limit);
                    this.warnings.add(limit);
                    System.out.println(this.warnings.getFirst().getMessage());
                    System.err.println(this.warnings.getFirst().getMessage());
                    break;
                }
            }

            // Rows reported as failed by the end request were already counted as loaded by
            // insertBatch, so they are subtracted here.
            long failed = this.collectErrors(false);
            this.rowsLoaded -= failed;
            completed = true;
        } finally {
            if (!completed) {
                // Any exception from the loop, including the tolerance error, ends the job with
                // rollback; its error rows still reach errorLog and failedRowNumbers, but their
                // count is discarded.
                this.collectErrors(true);
            }

            // Runs on both the normal and the failing path, after the job has been ended.
            this.closeCursor();
        }

        return this.rowsLoaded;
    }

    /**
     * Reads source rows, starting at the current one, into a data request until rowLimit rows are
     * added or the source ends. The do-while reads at least one row, so hasMore must be true on
     * entry, and a rowLimit of 0 still adds one row. A row that fails to read is dropped whole and
     * does not count toward rowLimit, so one batch can consume more source rows than rowLimit.
     */
    private final Result fetchRows(int rowLimit) throws SQLException {
        Result dataRequest = Result.newDataRequest(this.resultData.columnTypes, this.cursorId);
        int columnCount = this.resultData.getColumnCount();
        int numRows = 0;

        do {
            // Counts every source row visited, whether it reads or not, so rowsRead plus rowOffset
            // is the source number of the current row.
            ++this.rowsRead;

            try {
                // A fresh array is used for each row and filled by each accessor at its outIndex;
                // if an accessor fails partway, the array is never added.
                Object[] row = new Object[columnCount];

                for (int i = 0; i < columnCount; ++i) {
                    this.columns[i].readValue(row);
                }

                dataRequest.addRow(row);
                ++numRows;
            } catch (SQLException e) {
                // Recorded directly as a source row number; readFailures keeps it too, so that
                // sourceRow can step over it when mapping server positions.
                long rowNum = this.rowsRead + this.rowOffset;
                this.failedRowNumbers.add(rowNum);
                this.readFailures.add(rowNum);
                super.logException(e);
                ++this.failureCount;
                // Checked after each failed row, so the limit can trip in the middle of a batch
                // before anything is sent.
                if (this.errorTolerance != -1L && this.failureCount > this.errorTolerance) {
                    super.logMessage("Error tolerance limit exceeded.\n", null);
                    throw this.connection.exceptionFactory.createException(6175, "HY000");
                }
            }

            // Advances after every row, failed or not, so the source sits on the next unread row
            // when the batch ends.
            this.hasMore = super.source.next();
        } while (this.hasMore && numRows < rowLimit);

        return dataRequest;
    }

    /**
     * Sends the end request for the job, then walks the error rows it returns, logging each one
     * and adding its source number to failedRowNumbers. It returns how many error rows there were.
     * Unlike insertBatch, it does not add to failureCount.
     */
    private final long collectErrors(boolean rollback) throws SQLException {
        Result response;
        long errorCount;
        try {
            // 2 ends the job with rollback, 1 ends it normally
            response = this.connection.engine.execute(Result.newEndRequest(this.cursorId, rollback ? 2 : 1));
            this.connection.collectWarnings(this.warnings);
        } catch (EngineException e) {
            throw this.connection.engineToSqlException(e);
        }

        // An error result becomes an SQLException before any error rows are read.
        if (response.isError()) {
            throw this.connection.resultToSqlException(response);
        } else {
            errorCount = 0L;
            CursorState cur = response.getNavigator();

            for (boolean hasRow = cur.next(); hasRow; hasRow = cur.next()) {
                ++errorCount;
                Object[] row = cur.getCurrentRow();
                // Each error row holds a base row number and an index; their sum is the row's
                // position among the rows the job received.
                int rowNum = (Integer) row[0];
                int index = (Integer) row[1];
                int errorCode = (Integer) row[2];
                String errorMessage = (String) row[3];
                String sqlState = (String) row[4];
                if (this.errorLog != null) {
                    try {
                        // Example: base 100 and index 3 give sent position 103, which sourceRow
                        // maps to 104 plus rowOffset plus any earlier read failures at or below
                        // it.
                        this.errorLog.write("Row number=" + this.sourceRow(rowNum + index) + "\r\n");
                        this.errorLog.write("Error code=" + errorCode + "\r\n");
                        this.errorLog.write("SQL state=" + sqlState + "\r\n");
                        this.errorLog.write("Message=" + errorMessage + "\r\n");
                    } catch (IOException e) {
                        throw super.session.getExceptionFactory().wrap(e);
                    }
                }

                this.failedRowNumbers.add(this.sourceRow(rowNum + index));
            }

            return errorCount;
        }
    }

    /**
     * Asks the server to close the job's statement. cursorId is zeroed in finally even when the
     * close fails, so a second call sends nothing.
     */
    private final void closeCursor() throws SQLException {
        if (this.cursorId != 0L) {
            try {
                this.connection.engine.execute(Result.newClose(this.cursorId));
                this.connection.collectWarnings(this.warnings);
            } catch (EngineException e) {
                throw this.connection.engineToSqlException(e);
            } finally {
                this.cursorId = 0L;
            }

        }
    }

    /**
     * Sends one batch and returns the rows the server took. Server error rows carry an index
     * relative to startRow, the rows sent before this batch.
     */
    private final long insertBatch(int rowLimit) throws SQLException {
        // Captured before fetchRows because error indexes count from this batch's first row. After
        // batches of 100 and 80 rows, startRow is 180, and index 5 means sent position 185.
        long startRow = this.rowsSent;
        Result dataResult = this.fetchRows(rowLimit);
        // Counts only the rows actually added, so rows that failed to read are excluded and
        // rowsSent tracks only what the server receives.
        long rowsFetched = dataResult.getNavigator().getRowCount();
        this.rowsSent += rowsFetched;
        long errorCount = 0L;

        Result errorResult;
        try {
            errorResult = this.connection.engine.execute(dataResult);
            this.connection.collectWarnings(this.warnings);
        } catch (EngineException e) {
            throw this.connection.engineToSqlException(e);
        }

        if (errorResult.isError()) {
            throw this.connection.resultToSqlException(errorResult);
        } else {
            CursorState cur = errorResult.getNavigator();

            for (boolean hasRow = cur.next(); hasRow; hasRow = cur.next()) {
                ++errorCount;
                Object[] row = cur.getCurrentRow();
                // Batch error rows carry index, code, message and state, with no base row number,
                // unlike the rows returned by the end request.
                int index = (Integer) row[0];
                int errorCode = (Integer) row[1];
                String errorMessage = (String) row[2];
                String sqlState = (String) row[3];
                if (this.errorLog != null) {
                    try {
                        this.errorLog.write("Row number=" + this.sourceRow(startRow + index) + "\r\n");
                        this.errorLog.write("Error code=" + errorCode + "\r\n");
                        this.errorLog.write("SQL state=" + sqlState + "\r\n");
                        this.errorLog.write("Message=" + errorMessage + "\r\n");
                    } catch (IOException e) {
                        throw super.session.getExceptionFactory().wrap(e);
                    }
                }

                this.failedRowNumbers.add(this.sourceRow(startRow + index));
                // Server rejections count toward the error tolerance, which the caller checks
                // after this method returns.
                ++this.failureCount;
            }

            // Rows sent minus rows rejected by the server
            return rowsFetched - errorCount;
        }
    }

    /**
     * The number in the source, from 1, of the row sent at position sent (from 0): the rows
     * skipped and those that failed to read come before it.
     */
    private final long sourceRow(long sent) {
        long row = sent + 1L + this.rowOffset;
        // Because readFailures is ascending, each bump can push row past later failures, which are
        // then counted too. With rowOffset 0 and failures at 2 and 3, sent 1 starts at 2, then
        // becomes 3, then 4.
        for (long failed : this.readFailures) {
            if (failed <= row) {
                ++row;
            }
        }
        return row;
    }

    /**
     * Builds the text BULK, then bulkOperation (or INSERT when it is null), loadContext,
     * targetTable and loadOptions, separated by single spaces, and sends it. From the response it
     * takes the statement id used as cursorId, the column metadata and the job info row.
     */
    private final void startBulkJob() throws SQLException {
        Result bulkRequest = new Result(Result.BULK);
        StringBuilder bulkInsertCmd = new StringBuilder();
        bulkInsertCmd.append("BULK ");
        if (this.bulkOperation == null) {
            bulkInsertCmd.append("INSERT");
        } else {
            bulkInsertCmd.append(this.bulkOperation);
        }

        bulkInsertCmd.append(' ');
        bulkInsertCmd.append(this.loadContext);
        bulkInsertCmd.append(' ');
        bulkInsertCmd.append(this.targetTable);
        bulkInsertCmd.append(' ');
        bulkInsertCmd.append(super.loadOptions);
        bulkRequest.setSql(bulkInsertCmd.toString());

        Result response;
        try {
            response = this.connection.engine.execute(bulkRequest);
            this.connection.collectWarnings(this.warnings);
            // This SQLException is not an EngineException, so it passes out of the try unchanged.
            if (response.getType() == Result.ERROR) {
                throw this.connection.resultToSqlException(response);
            }
        } catch (EngineException e) {
            throw this.connection.engineToSqlException(e);
        }

        this.cursorId = response.getStatementId();
        this.resultData = response.metaData;
        this.readJobInfo(response);
        // The job id is written to the error log only when both exist, and it comes before any row
        // errors of this run.
        if (this.jobId != null && this.errorLog != null) {
            try {
                this.errorLog.write("Job Identifier=" + this.jobId + "\r\n");
            } catch (IOException e) {
                throw super.session.getExceptionFactory().wrap(e);
            }
        }
    }

    /**
     * Reads the job id and the server batch size from the first row of the start response; with no
     * row, both fields keep their earlier values.
     */
    private final void readJobInfo(Result jobInfo) throws SQLException {
        CursorState cur = jobInfo.getNavigator();
        if (cur.next()) {
            Object[] row = cur.getCurrentRow();
            this.jobId = (String) row[0];
            // Example: a server size of 5000 with a limit of 1000 gives 1000, while a limit of 0
            // or 8000 keeps 5000.
            int requestedBatchSize = (Integer) row[1];
            // The server's batch size is capped by the configured limit, if any
            this.batchSize = this.batchSizeLimit > 0L && this.batchSizeLimit < requestedBatchSize ? (int) this.batchSizeLimit : requestedBatchSize;
        }
    }

    /**
     * Picks one accessor per target column by its SQL type, and source column i is copied to row
     * position i, so source and target columns must line up by position. For types not listed,
     * Debug.check is called with false and the slot gets no accessor.
     */
    private final void createColumnAccessors() throws SQLException {
        int columnCount = this.resultData.getColumnCount();
        this.columns = new ColumnAccessor[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            switch (this.resultData.columnTypes[i].sqlType) {
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    this.columns[i] = new IntColumn(super.source, i, i);
                    break;
                case Types.BIGINT:
                    this.columns[i] = new LongColumn(super.source, i, i);
                    break;
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    this.columns[i] = new BytesColumn(super.source, i, i);
                    break;
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                case 100:
                    this.columns[i] = new StringColumn(super.source, i, i);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    this.columns[i] = new DecimalColumn(super.source, i, i);
                    break;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    this.columns[i] = new DoubleColumn(super.source, i, i);
                    break;
                case Types.BOOLEAN:
                    this.columns[i] = new BooleanColumn(super.source, i, i);
                    break;
                case Types.DATE:
                    this.columns[i] = new DateColumn(super.source, i, i);
                    break;
                case Types.TIME:
                    this.columns[i] = new TimeColumn(super.source, i, i);
                    break;
                case Types.TIMESTAMP:
                    this.columns[i] = new TimestampColumn(super.source, i, i);
                    break;
                default:
                    Debug.check("Unexpected target data type", false);
            }
        }

    }

    /**
     * Reads a BaseTimestamp and keeps getTime() divided by 1000 with the remainder dropped, so
     * 123456 becomes 123 and -1500 becomes -1.
     */
    private class TimestampColumn extends BulkInsert.ColumnAccessor {
        TimestampColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                BaseTimestamp d = this.reader.getDateTime(this.columnIndex);
                row[this.outIndex] = new DateTimeData(d.getTime() / 1000L);
            }
        }
    }

    /**
     * Uses the same conversion as TimestampColumn, and the value is not reduced to a time of day
     * here.
     */
    private class TimeColumn extends BulkInsert.ColumnAccessor {
        TimeColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                BaseTimestamp d = this.reader.getDateTime(this.columnIndex);
                row[this.outIndex] = new DateTimeData(d.getTime() / 1000L);
            }
        }
    }

    /**
     * Uses the same conversion as TimestampColumn, and the value is not truncated to a day here.
     */
    private class DateColumn extends BulkInsert.ColumnAccessor {
        DateColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                BaseTimestamp d = this.reader.getDateTime(this.columnIndex);
                row[this.outIndex] = new DateTimeData(d.getTime() / 1000L);
            }
        }
    }

    /**
     * Non-null booleans go through NumberMapper.fromBoolean, while a null source value stays null.
     */
    private class BooleanColumn extends BulkInsert.ColumnAccessor {
        BooleanColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                boolean bs = this.reader.getBoolean(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromBoolean(bs);
            }
        }
    }

    /**
     * The value is passed as its raw IEEE 754 bits, and doubleToLongBits maps every NaN to one
     * canonical bit pattern.
     */
    private class DoubleColumn extends BulkInsert.ColumnAccessor {
        DoubleColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                double d = this.reader.getDouble(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromDoubleBits(Double.doubleToLongBits(d));
            }
        }
    }

    /**
     * Reading a BigDecimal passes scale and precision to NumberMapper.fromDecimal without going
     * through double.
     */
    private class DecimalColumn extends BulkInsert.ColumnAccessor {
        DecimalColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                BigDecimal d = this.reader.getBigDecimal(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromDecimal(d);
            }
        }
    }

    /**
     * BIGINT columns are read as long, so values beyond int range are kept whole.
     */
    private class LongColumn extends BulkInsert.ColumnAccessor {
        LongColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                long l = this.reader.getLong(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromLong(l);
            }
        }
    }

    /**
     * Serves TINYINT, SMALLINT and INTEGER columns, all of which are read with getInt.
     */
    private class IntColumn extends BulkInsert.ColumnAccessor {
        IntColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                int i = this.reader.getInt(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromInt(i);
            }
        }
    }

    /**
     * Binary values are stored as getBytes returns them, with no NumberMapper conversion.
     */
    private class BytesColumn extends BulkInsert.ColumnAccessor {
        BytesColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                byte[] v = this.reader.getBytes(this.columnIndex);
                row[this.outIndex] = v;
            }
        }
    }

    /**
     * Used for character types and type 100, with the text converted by NumberMapper.fromString.
     */
    private class StringColumn extends BulkInsert.ColumnAccessor {
        StringColumn(BaseRowReader container, int outIndex, int columnIndex) {
            super(container, outIndex, columnIndex);
        }

        @Override
        final void readValue(Object[] row) throws SQLException {
            if (this.reader.isNull(this.columnIndex)) {
                row[this.outIndex] = null;
            } else {
                String str = this.reader.getString(this.columnIndex);
                row[this.outIndex] = NumberMapper.fromString(str);
            }
        }
    }

    // Copies one source column into a position of the outgoing row
    private abstract class ColumnAccessor {
        /**
         * createColumnAccessors always builds accessors with outIndex equal to columnIndex.
         */
        final int outIndex;
        final int columnIndex;
        final BaseRowReader reader;

        ColumnAccessor(BaseRowReader container, int outIndex, int columnIndex) {
            this.reader = container;
            this.outIndex = outIndex;
            this.columnIndex = columnIndex;
        }

        /**
         * Writes one value into row at outIndex; an SQLException here makes fetchRows drop the
         * whole row.
         */
        abstract void readValue(Object[] row) throws SQLException;
    }
}
