package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.sql.SqlException;

/**
 * Counters of one session's rows and of the query parts it pushed down, reported by the
 * GET_STATS procedure as name/value rows.
 */
public class StatsCollector {
    static String revision = "$Revision: #1 $";

    /** Rows handed on to the SQL engine while collecting is enabled. */
    public long rowsReturnedToHsql;

    /** Queries sent with a pushed-down outer join, DISTINCT, GROUP BY, ORDER BY, OFFSET, LIMIT. */
    public int outerCount;
    public int distinctCount;
    public int groupedCount;
    public int sortCount;
    public int skipCount;
    public int limitCount;

    public StatsCollector() {
    }

    /**
     * The counters as rows of STATISTIC and VALUE, preceded by whether collecting is enabled.
     */
    public TableRows report(boolean enabled) throws SqlException {
        // The enabled flag is not stored here; the caller passes it in, and it is reported as the
        // first row.
        TableRows rows = new TableRows(new String[] { "STATISTIC", "VALUE" });
        rows.addRow(new String[] { "STATS_ENABLED", Boolean.toString(enabled) });
        // The field rowsReturnedToHsql is reported as ROWS_RETURNED.
        rows.addRow(new String[] { "ROWS_RETURNED", Long.toString(rowsReturnedToHsql) });
        rows.addRow(new String[] { "OUTER_PUSHDOWNS", Integer.toString(outerCount) });
        rows.addRow(new String[] { "DISTINCT_PUSHDOWNS", Integer.toString(distinctCount) });
        rows.addRow(new String[] { "GROUP_PUSHDOWNS", Integer.toString(groupedCount) });
        rows.addRow(new String[] { "SORT_PUSHDOWNS", Integer.toString(sortCount) });
        rows.addRow(new String[] { "SKIP_PUSHDOWNS", Integer.toString(skipCount) });
        rows.addRow(new String[] { "LIMIT_PUSHDOWNS", Integer.toString(limitCount) });
        rows.complete();
        return rows;
    }
}
