package dratalix.mongodbcloud.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.DbError;
import dratalix.mongodbcloud.adapter.ResultBatch;
import dratalix.mongodbcloud.adapter.SessionState;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.navigator.CursorState;
import dratalix.mongodbcloud.sql.navigator.RowNavigator;
import dratalix.mongodbcloud.sql.navigator.SortedCursor;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;
import dratalix.mongodbcloud.sql.types.BinaryData;
import dratalix.mongodbcloud.sql.types.DateTimeData;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.types.SqlTypes;
import dratalix.mongodbcloud.sql.types.TimeData;
import dratalix.mongodbutil.FileLocator;

/**
 * The engine's server session for one connection: it answers the client's requests. A statement
 * that reads mapped tables first has their rows fetched from the back-end adapters (with the
 * WHERE terms the adapter can apply) into the session's rows of the store's local tables; the SQL
 * database then runs it. Changes to mapped tables reach the adapters as batches, at once or, with
 * auto-commit off, at commit.
 */
public class EngineSession implements SqlSession
{
    static String revision = "$Revision: #1 $";

    /** An empty scratch buffer; a user allocates a larger one on first need. */
    public static final char[] INITIAL_CHARS = new char[0];

    /** The store this session works in. */
    public CloudStore store;

    /** The connect properties. */
    public PersistentProperties properties;

    /** The session's execution state: its current statement and nested scopes. */
    public final SessionContext context = new SessionContext(this);

    /** The marks of the nested scopes that context has open. */
    public final SessionScopes sessionState = new SessionScopes();

    /**
     * The bytes of rows a result keeps in memory before it spills them to a temporary file
     * (property cloudresultmemorysize); 0, no limit, when unset or not positive.
     */
    public long getMaxMemory()
    {
        String value = properties.getProperty("cloudresultmemorysize");
        // Example: "-5" or "0" gives 0, meaning no limit, and "1048576" gives 1048576 bytes. Text
        // that is not a number makes parseLong throw.
        return value == null ? 0 : Math.max(0, Long.parseLong(value.trim()));
    }

    /**
     * The rows a result keeps in memory before it spills them to a temporary file (property
     * cloudresultmemoryrows); Integer.MAX_VALUE, no limit, when unset or not positive.
     */
    public int getFlushRows()
    {
        String value = properties.getProperty("cloudresultmemoryrows");
        int rows = value == null ? 0 : Integer.parseInt(value.trim());
        // Example: unset, "0" or "-1" all give Integer.MAX_VALUE, and "500" gives 500.
        return rows > 0 ? rows : Integer.MAX_VALUE;
    }

    private final SessionState adapters;
    private final ArrayList<DriverException> errors = new ArrayList<DriverException>();

    private long id;
    private Connection local;
    private dratalix.mongodbcloud.adapter.ErrorFactory errorFactory;
    private int maxRows;
    private int rowLimitMode;
    private boolean autoCommit = true;
    private boolean streaming;
    private final ArrayList<ResultBatch> pending = new ArrayList<ResultBatch>();
    private final HashMap<Long, ExecutionContext> statements = new HashMap<Long, ExecutionContext>();
    private final HashMap<Long, BulkJob> jobs = new HashMap<Long, BulkJob>();
    /**
     * Prepared statements and bulk jobs share this counter, and ids start at 1. A job's INSERT is
     * kept in statements under the job's id.
     */
    private long lastStatementId;

    /** The rows of one data request of a bulk load job: one write of the back end. */
    static final int BULK_BATCH_SIZE = 1000;

    /**
     * A bulk load job: its INSERT, which source columns the INSERT takes, the rows received so
     * far, and the rows it took, held until it ends.
     */
    private static class BulkJob
    {
        final ExecutionContext insert;
        final boolean[] inserted;
        int received;
        final ArrayList<HeldRows> held = new ArrayList<HeldRows>();

        BulkJob(ExecutionContext insert, boolean[] inserted)
        {
            this.insert = insert;
            this.inserted = inserted;
        }
    }

    /**
     * The rows a data request of a job took, as a batch for the adapter: base is the number of
     * rows the job received before the request, index[i] the position in the request of the
     * batch's row i.
     */
    private static class HeldRows
    {
        final int base;
        final int[] index;
        final ResultBatch batch;

        HeldRows(int base, int[] index, ResultBatch batch)
        {
            this.base = base;
            this.index = index;
            this.batch = batch;
        }
    }

    public EngineSession(SessionState adapters)
    {
        this.adapters = adapters;
    }

    /**
     * Opens a session on the store of the request's schema-map location: the map is read or
     * built, the adapters connect, and the local tables are defined. The session builds its own
     * errors with the given factory. The reply carries the session's id and store, or the error;
     * a store that no session holds is dropped when the connect fails.
     */
    public static Result connect(Logger logger, dratalix.mongodbcloud.adapter.ErrorFactory errors, Result request)
    {
        CloudStore store = null;
        try
        {
            PersistentProperties props = new PersistentProperties();
            for (Map.Entry<Object, Object> e : request.getProperties().entrySet())
                props.setProperty((String) e.getKey(), (String) e.getValue());
            store = ConnectionFactory.getStore(request.getMainString(), props);
            EngineSession conn = new EngineSession(store.openMap(props));
            conn.store = store;
            conn.properties = props;
            // The store's config becomes this connect's properties. ConnectionFactory.remove later
            // reads shutdown from it, so the latest connect to a store decides.
            store.config = props;
            conn.context.options = props;
            conn.errorFactory = errors;
            conn.maxRows = request.getMaxRows();
            conn.rowLimitMode = request.getFetchSize();
            conn.streaming = props.getBoolean(CloudSession.ENABLE_STREAMING_KEY);
            conn.context.readOnly = Boolean.valueOf(request.isReadOnly());
            conn.adapters.setListener(conn);
            conn.local = store.openLocal(props, conn.adapters);
            // The session is registered last. A connect that fails before this point leaves no
            // session for release to find, so release can drop the store.
            conn.id = ConnectionFactory.register(conn);
            if (logger.isLoggable(Level.CONFIG))
                logger.logp(Level.CONFIG, logger.getName(), "EngineSession.connect", "session " + conn.id + " on " + store.getName());
            return Result.newConnectReply(conn.id, store.getName(), "00000",
                conn.local.getMetaData().getDatabaseProductVersion(), conn.streaming ? 1 : 0, conn.drainErrors());
        }
        catch (EngineException e)
        {
            logger.logp(Level.CONFIG, logger.getName(), "EngineSession.connect", e.getMessage(), e);
            ConnectionFactory.release(store);
            return Result.newError(e);
        }
        catch (SQLException e)
        {
            ConnectionFactory.release(store);
            return Result.newError(ErrorFactory.wrapException(e));
        }
    }

    /** The logging configuration files read so far. */
    private static final HashSet<String> loggingConfigs = new HashSet<String>();

    /**
     * Reads the java.util.logging configuration file logConfigFile when it is given and exists,
     * once in the process; otherwise, or when it cannot be read, logging stays as it is.
     * loggingDir, the database the connection logs for, does not change where the file is.
     */
    public static synchronized void prepareLogging(String logConfigFile, String loggingDir)
    {
        if (logConfigFile == null || logConfigFile.length() == 0)
            return;
        File file = FileLocator.resolve(logConfigFile);
        // The path is recorded before the read, so a file is read at most once even when reading
        // it fails. A file that does not exist is not recorded and is tried again on a later call.
        if (!file.isFile() || !loggingConfigs.add(file.getAbsolutePath()))
            return;
        try (InputStream in = new FileInputStream(file))
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * A name that can end a logger name: letters and digits of name, others as '_'.
     */
    public static String toLoggerSuffix(String name)
    {
        // Example: "my db.1" gives "my_db_1", and null gives "".
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * The adapter registered for the schema (package) of the mapped table.
     */
    public DataAdapter getAdapter(TableMetadata mapping)
    {
        return adapters.findByTable(mapping);
    }

    public void addError(DriverException error)
    {
        errors.add(error);
    }

    /**
     * The errors reported since the last call, which clears them.
     */
    public DriverException[] drainErrors()
    {
        DriverException[] list = errors.toArray(DriverException.EMPTY_ARRAY);
        errors.clear();
        return list;
    }

    /**
     * Answers one request. Errors become an error reply; the adapters' warnings are chained to
     * the reply as warning results.
     */
    public Result execute(Result request)
    {
        Result reply;
        try
        {
            reply = dispatch(request);
        }
        catch (EngineException e)
        {
            reply = Result.newError(e);
        }
        catch (SQLException e)
        {
            reply = Result.newError(ErrorFactory.wrapException(e));
        }
        // Warnings follow the reply, even an error reply, and the list is empty again for the next
        // request.
        for (DriverException w : drainErrors())
            reply.append(Result.newError(Result.WARNING, w));
        return reply;
    }

    private Result dispatch(Result request) throws SQLException
    {
        switch (request.getType())
        {
        case Result.SETSESSIONATTR:
            return setOption(request.getParameters());
        case Result.ENDTRAN:
            return endTransaction(request.transactionMode);
        case Result.DISCONNECT:
            close();
            return Result.newUpdateCount(0);
        case Result.PREPARE:
            return prepare(request.getSql());
        case Result.EXECDIRECT:
        {
            ExecutionContext statement = compile(request.getSql());
            try
            {
                // The statement is compiled for this one run and is always closed, even when the
                // run fails.
                return run(statement, new Object[0], request);
            }
            finally
            {
                statement.close();
            }
        }
        case Result.EXECUTE:
            return run(statement(request.getStatementId()), request.getParameters(), request);
        case Result.BATCHEXECUTE:
            return runBatch(statement(request.getStatementId()), request);
        case Result.REQUESTDATA:
            return fetch(request);
        case Result.CLOSE_RESULT:
        {
            SortedCursor rows = held(request.getCursorId());
            rows.close();
            context.removeNavigator(rows);
            return Result.newUpdateCount(0);
        }
        case Result.BULK:
            return startBulk(request.getSql());
        case Result.BULKDATA:
            return bulkData(request);
        case Result.BULKEND:
            return endBulk(request);
        case Result.FREESTMT:
        {
            // A job's id is also its INSERT's statement id, so freeing that id ends the job and
            // closes the INSERT.
            jobs.remove(request.getStatementId());
            ExecutionContext statement = statements.remove(request.getStatementId());
            if (statement != null)
                statement.close();
            return Result.newUpdateCount(0);
        }
        default:
            throw errorFactory.notSupported();
        }
    }

    /**
     * Option 1 is auto-commit, 2 streaming; the value is in slot 2. Options 0 and 3 are taken and
     * have no effect on this engine.
     */
    private Result setOption(Object[] values)
    {
        // values[0] is the option number and values[2] its value; values[1] is not read. Any other
        // option number returns with no change.
        switch (((Integer) values[0]).intValue())
        {
        case 1:
            autoCommit = ((Boolean) values[2]).booleanValue();
            break;
        case 2:
            streaming = ((Boolean) values[2]).booleanValue();
            break;
        }
        return Result.newUpdateCount(0);
    }

    /**
     * 12 commits: the held changes go to the adapters in the order they were made. 0 (rollback)
     * and 1 (cancel) drop them.
     */
    private Result endTransaction(int mode)
    {
        if (mode == 12)
        {
            try
            {
                // Batches are applied in order. The first one that throws ends the commit, and the
                // finally block drops it together with every batch after it.
                for (ResultBatch batch : pending)
                    apply(batch);
            }
            finally
            {
                pending.clear();
            }
        }
        else
            pending.clear();
        return Result.newUpdateCount(0);
    }

    /**
     * Ends the session: held changes are dropped, held results and statements freed, and the
     * adapters' and the local session closed.
     */
    public void close() throws SQLException
    {
        pending.clear();
        // Slot 0 belongs to the session's own navigator, so it is not closed here.
        for (int i = 1; i < context.navigators.length; i++)
            if (context.navigators[i] != null)
                context.navigators[i].close();
        for (ExecutionContext statement : statements.values())
            statement.close();
        statements.clear();
        // DataAdapter.open closes the adapter's connection to its back end
        for (int i = 0; i < adapters.size(); i++)
            adapters.getAt(i).open();
        // the store's files are written back before the store is forgotten
        try
        {
            store.closeLocal(local);
        }
        finally
        {
            // The session is forgotten even when writing the files back fails.
            ConnectionFactory.remove(id);
        }
    }

    private ExecutionContext statement(long statementId)
    {
        ExecutionContext statement = statements.get(statementId);
        if (statement == null)
            throw errorFactory.invalidIndex((int) statementId);
        return statement;
    }

    private Result prepare(String sql) throws SQLException
    {
        ExecutionContext statement = compile(sql);
        // The statement stays until FREESTMT or close, and its id is the reply's statement id.
        statements.put(++lastStatementId, statement);
        Result reply = new Result(Result.PREPARE_ACK);
        reply.setStatementId(lastStatementId);
        reply.metaData = statement.resultMetadata;
        reply.parameterMetaData = statement.parameterMetadata;
        return reply;
    }

    /**
     * Starts a bulk load job: BULK INSERT context table [(column, ...)], the table and columns
     * named as in SQL. The rows fill the columns named, or without names the table's columns
     * that are neither key nor read-only (the back end makes the key when none is given); a
     * named read-only column is not filled, as the back end makes its value. The reply has the
     * job's id as statement id, one column type per source column, and a row of the job's name
     * (context-id) and the rows of a data request.
     */
    private Result startBulk(String sql) throws SQLException
    {
        ArrayList<String> words = new ArrayList<String>();
        int i = 0;
        // Four words are read: BULK, INSERT, the context and the table. A word may hold spaces
        // inside double quotes, and fewer than four words give error 5581. Example: BULK INSERT
        // ctx "My Table" (a, b) gives ctx and "My Table", and leaves "(a, b)" as the list.
        while (words.size() < 4)
        {
            while (i < sql.length() && Character.isWhitespace(sql.charAt(i)))
                i++;
            int start = i;
            boolean quoted = false;
            while (i < sql.length() && (quoted || !Character.isWhitespace(sql.charAt(i))))
                if (sql.charAt(i++) == '"')
                    quoted = !quoted;
            if (start == i)
                throw ErrorFactory.withDetail(5581, sql);
            words.add(sql.substring(start, i));
        }
        if (!words.get(1).equalsIgnoreCase("INSERT"))
            throw ErrorFactory.withDetail(9542, words.get(0) + " " + words.get(1));
        if (context.readOnly.booleanValue())
            throw errorFactory.readOnlyError();
        Table table;
        try
        {
            // The name is parsed as the FROM of a SELECT, so quoting and schema qualification
            // follow SQL. Text that does not parse to a plain table gives error 5581.
            table = (Table) ((PlainSelect) CCJSqlParserUtil.parse("SELECT * FROM " + words.get(3))).getFromItem();
        }
        catch (JSQLParserException | ClassCastException e)
        {
            throw ErrorFactory.withDetail(5581, words.get(3));
        }
        ExecutionContext lookup = new ExecutionContext(sql, this);
        TableMetadata target = lookup.find(table);
        if (target == null)
            throw ErrorFactory.fromCode(9270, new Object[] { "", words.get(3) });
        ArrayList<ColumnMeta> source = new ArrayList<ColumnMeta>();
        // i now stands just after the fourth word, so the rest of the text is the column list.
        String list = sql.substring(i).trim();
        if (list.startsWith("(") && list.endsWith(")"))
        {
            boolean quoted = false;
            int start = 1;
            // Names split at commas outside double quotes, and the closing parenthesis ends the
            // last name. A name the target table lacks gives error 421.
            for (int k = 1; k < list.length(); k++)
            {
                char c = list.charAt(k);
                if (c == '"')
                    quoted = !quoted;
                else if (!quoted && (c == ',' || k == list.length() - 1))
                {
                    String name = list.substring(start, k).trim();
                    ColumnMeta column = lookup.column(target, name);
                    if (column == null)
                        throw ErrorFactory.withDetail(421, name);
                    source.add(column);
                    start = k + 1;
                }
            }
        }
        else if (list.length() > 0)
            throw ErrorFactory.withDetail(5581, list);
        else
            for (int k = 0; k < target.getColumnCount(); k++)
                if (!target.getColumn(k).isReadOnly() && !Arrays.asList(target.getKeyColumns()).contains(target.getColumn(k)))
                    source.add(target.getColumn(k));
        boolean[] inserted = new boolean[source.size()];
        StringBuilder q = new StringBuilder("INSERT INTO ").append(CloudStore.qualifiedName(target)).append(" (");
        StringBuilder values = new StringBuilder();
        for (int k = 0; k < inserted.length; k++)
        {
            // A named read-only column stays a source column, so positions match the rows the
            // client sends, but it gets no INSERT parameter.
            inserted[k] = !source.get(k).isReadOnly();
            if (inserted[k])
            {
                q.append(values.length() == 0 ? "" : ", ").append(CloudStore.quote(source.get(k).getName()));
                values.append(values.length() == 0 ? "?" : ", ?");
            }
        }
        ExecutionContext insert = compile(q.append(") VALUES (").append(values).append(')').toString());
        ResultMetadata meta = new ResultMetadata(inserted.length);
        for (int k = 0, p = 0; k < inserted.length; k++)
        {
            // p counts only the INSERT's parameters. Example: source (a, ro, b) with ro read-only
            // gives INSERT (a, b) VALUES (?, ?) and types [a's, VARCHAR, b's].
            meta.columnTypes[k] = inserted[k] ? insert.parameterMetadata.columnTypes[p++] : SqlType.VARCHAR;
            meta.names[k] = meta.labels[k] = source.get(k).getName();
        }
        statements.put(++lastStatementId, insert);
        jobs.put(lastStatementId, new BulkJob(insert, inserted));
        RowNavigator info = new RowNavigator();
        // Example: context ctx and id 7 give the job name "ctx-7", with 1000 rows per data
        // request.
        info.add(new Object[] { words.get(2) + "-" + lastStatementId, Integer.valueOf(BULK_BATCH_SIZE) });
        Result reply = Result.newData(meta, info);
        reply.setStatementId(lastStatementId);
        return reply;
    }

    private BulkJob job(long id)
    {
        BulkJob job = jobs.get(id);
        if (job == null)
            throw errorFactory.invalidIndex((int) id);
        return job;
    }

    /**
     * Rows of a bulk load job: each is inserted as the job's INSERT would insert it, and held
     * until the job ends. The reply lists the rows refused: position in the request, error
     * code, message and SQL state.
     */
    private Result bulkData(Result request)
    {
        BulkJob job = job(request.getStatementId());
        RowNavigator refused = new RowNavigator();
        ArrayList<Object[]> taken = new ArrayList<Object[]>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        ResultBatch one = null;
        CursorState rows = request.getNavigator();
        // The navigator is set back before its first row, so every row of the request is read.
        rows.position = -1;
        int n = 0;
        for (; rows.next(); n++)
        {
            Object[] row = rows.getCurrent();
            Object[] parameters = new Object[job.insert.parameterMetadata.getColumnCount()];
            // Values of columns without a parameter are skipped, so each row must have one value
            // per source column.
            for (int k = 0, p = 0; k < row.length; k++)
                if (job.inserted[k])
                    parameters[p++] = row[k];
            try
            {
                // Each row is built on its own, so a refused row does not stop the rest. Only the
                // built row is kept, to be sent when the job ends.
                one = job.insert.changes(parameters);
                taken.add(one.rows[0]);
                positions.add(Integer.valueOf(n));
            }
            catch (EngineException e)
            {
                refused.add(new Object[] { Integer.valueOf(n), Integer.valueOf(e.getErrorCode()), e.getMessage(), e.getSqlState() });
            }
            catch (SQLException e)
            {
                refused.add(new Object[] { Integer.valueOf(n), Integer.valueOf(e.getErrorCode()), e.getMessage(), e.getSQLState() });
            }
        }
        if (one != null)
        {
            // The batch takes its table and columns from the last row taken. Every row of the job
            // comes from the same INSERT.
            ResultBatch batch = new ResultBatch(ResultBatch.TYPE_INSERT, one.table, one.columns, null, null, taken.size());
            int[] index = new int[taken.size()];
            for (int k = 0; k < index.length; k++)
            {
                batch.addPrebuiltRow(taken.get(k));
                index[k] = positions.get(k).intValue();
            }
            // Nothing is held for a request whose rows were all refused.
            job.held.add(new HeldRows(job.received, index, batch));
        }
        // received also counts refused rows, so a later request's base is the position of its
        // first row in the whole job. Example: requests of 1000 and 400 rows get bases 0 and 1000.
        job.received += n;
        return Result.newData(null, refused);
    }

    /**
     * Ends a bulk load job: commit (1) sends the rows it holds to the adapter, rollback (2)
     * drops them. The reply lists the rows the adapter refused: the job's rows before their
     * request, position in the request, error code, message and SQL state.
     */
    private Result endBulk(Result request)
    {
        BulkJob job = job(request.getStatementId());
        RowNavigator refused = new RowNavigator();
        try
        {
            // Any mode other than 1 drops the held rows without sending them.
            if (request.transactionMode == 1)
                for (HeldRows rows : job.held)
                {
                    getAdapter(rows.batch.table).executeBatch(rows.batch);
                    for (int k = 0; k < rows.batch.getEntryCount(); k++)
                    {
                        DbError error = rows.batch.getEntry(k);
                        // The adapter's row index is into the batch. index maps it back to the
                        // row's position in its request, and base places that request in the job.
                        refused.add(new Object[] { Integer.valueOf(rows.base), Integer.valueOf(rows.index[error.getRowIndex()]),
                            Integer.valueOf(error.getErrorNo()), error.getMessage(), error.getSqlState() });
                    }
                }
        }
        finally
        {
            // The held rows are cleared even when the adapter throws, so rows are never sent
            // twice.
            job.held.clear();
        }
        return Result.newData(null, refused);
    }

    private ExecutionContext compile(String sql) throws SQLException
    {
        ExecutionContext statement = new ExecutionContext(sql, this);
        statement.compile(local);
        return statement;
    }

    /**
     * Runs each row of a batch as one execution; the reply holds one update count per row, -3
     * for a row that failed, with the failures chained as error results.
     */
    private Result runBatch(ExecutionContext statement, Result request)
    {
        ResultMetadata meta = new ResultMetadata(1);
        // Example: a batch of three rows whose second fails gives the counts [n, -3, n], with one
        // error result chained.
        meta.columnTypes[0] = SqlTypes.forJdbc(java.sql.Types.INTEGER, 10, 0);
        RowNavigator counts = new RowNavigator();
        Result reply = Result.newData(meta, counts);
        reply.setType(Result.BATCHEXECRESPONSE);
        CursorState rows = request.getNavigator();
        // The navigator is set back so the batch starts at its first row.
        rows.position = -1;
        while (rows.next())
        {
            Object[] row = rows.getCurrent();
            int count;
            try
            {
                // Each row runs as a separate execution with the row as its parameters, so a
                // failed row does not stop the rows after it.
                count = run(statement, row, request).getUpdateCount();
            }
            catch (EngineException e)
            {
                count = java.sql.Statement.EXECUTE_FAILED;
                reply.append(Result.newError(e));
            }
            catch (SQLException e)
            {
                count = java.sql.Statement.EXECUTE_FAILED;
                reply.append(Result.newError(ErrorFactory.wrapException(e)));
            }
            counts.add(new Object[] { Integer.valueOf(count) });
        }
        return reply;
    }

    /**
     * Runs a compiled statement with its parameter values, within the session's row limit. A read
     * only session refuses INSERT, UPDATE and DELETE.
     */
    private Result run(ExecutionContext statement, Object[] parameters, Result request) throws SQLException
    {
        // The test covers every kind from INSERT to DELETE, so a kind numbered between them would
        // be refused as well.
        if (context.readOnly.booleanValue() && statement.kind >= ExecutionContext.INSERT
                && statement.kind <= ExecutionContext.DELETE)
            throw errorFactory.readOnlyError();
        // The session's row limit replaces the adapters' limiter for this run. The finally block
        // puts the old one back, even on error.
        Object limiter = adapters.swapRowLimiter(maxRows, rowLimitMode);
        context.command = statement;
        try
        {
            statement.load(parameters);
            switch (statement.kind)
            {
            case ExecutionContext.SELECT:
                return data(statement.query(parameters, request.getMaxRows()), request);
            case ExecutionContext.INSERT:
            case ExecutionContext.UPDATE:
            case ExecutionContext.DELETE:
                // A null batch from changes counts as 0 rows in change.
                return Result.newUpdateCount(change(statement.changes(parameters)));
            case ExecutionContext.CALL:
                return statement.call(parameters);
            default:
                PreparedStatement ps = statement.bind(parameters);
                if (ps.execute())
                    return data(ps.getResultSet(), request);
                return Result.newUpdateCount(ps.getUpdateCount());
            }
        }
        finally
        {
            context.command = null;
            adapters.restoreRowLimiter(limiter);
        }
    }

    /**
     * Applies a change now, or holds it until commit when auto-commit is off. The count is that
     * of the rows the change names.
     */
    private int change(ResultBatch batch)
    {
        if (batch == null)
            return 0;
        if (autoCommit)
            apply(batch);
        else
            pending.add(batch);
        // With auto-commit off, the count is returned before any adapter has seen the rows.
        return batch.rows.length;
    }

    /**
     * Sends a batch to the adapter of its table; the first row the adapter refused becomes the
     * error.
     */
    private void apply(ResultBatch batch)
    {
        getAdapter(batch.table).executeBatch(batch);
        if (batch.getEntryCount() > 0)
        {
            // Only the first refused row's error is raised; the other entries of the batch are not
            // reported.
            DbError error = batch.getEntry(0);
            throw new DriverException(null, error.getMessage(), error.getSqlState(), error.getErrorNo());
        }
    }

    /**
     * The rows of a local result as a data reply. They are held in a SortedCursor in the order
     * the SQL database gave them (a hidden ordinal is the sort key), which spills them to a file
     * past the session's memory limits. A client that pages (scroll mode 1) gets the first block
     * of a result larger than its fetch size, and the rest stays here by id until it is closed.
     */
    private Result data(ResultSet rs, Result request) throws SQLException
    {
        SortedCursor rows;
        ResultMetadata meta;
        try
        {
            meta = metadata(rs.getMetaData());
            int count = meta.getColumnCount();
            ColumnSpec[] columns = new ColumnSpec[count + 1];
            for (int i = 0; i < count; i++)
                columns[i] = new ColumnSpec(new ColumnDescriptor.ColumnKey(meta.names[i], null), meta.columnTypes[i], null);
            // The extra BIGINT column holds the ordinal, the sort key that keeps the SQL
            // database's order when rows spill to a file.
            columns[count] = new ColumnSpec(new ColumnDescriptor.ColumnKey("", null),
                SqlTypes.forJdbc(java.sql.Types.BIGINT, 19, 0), null);
            rows = new SortedCursor(this, new SortedPlan(columns, count,
                new SortInfo(new int[] { count }, new boolean[1], new boolean[1])), new int[] { 0, Integer.MAX_VALUE });
            long ordinal = 0;
            while (rs.next())
            {
                Object[] row = new Object[count + 1];
                for (int i = 0; i < count; i++)
                    row[i] = toEngine(rs.getObject(i + 1));
                row[count] = Long.valueOf(ordinal++);
                rows.addRow(row);
            }
            rows.complete(this);
        }
        finally
        {
            // The local result set is closed even when reading it fails.
            rs.close();
        }
        int size = request.getFetchSize() > 0 ? request.getFetchSize() : CloudSession.FETCH_BLOCK_SIZE;
        Result reply;
        // Example: fetch size 100, 250 rows and scroll mode 1 send rows 0 to 99 and keep the
        // result in a free slot. A result of exactly 100 rows is sent whole and closed.
        if (request.scrollMode == 1 && rows.size() > size)
        {
            rows.id = freeSlot();
            context.addNavigator(rows);
            reply = Result.newData(meta, block(rows, 0, size));
            reply.fetchSize = size;
        }
        else
        {
            reply = Result.newData(meta, block(rows, 0, rows.size()));
            rows.close();
        }
        reply.scrollMode = request.scrollMode;
        return reply;
    }

    /**
     * The lowest slot id above 0 that holds no result; slot 0 is the session navigator's.
     */
    private int freeSlot()
    {
        int id = 1;
        // If every slot is taken, the id is the array's length, one past the last slot.
        while (id < context.navigators.length && context.navigators[id] != null)
            id++;
        return id;
    }

    /**
     * Rows position to position + count - 1 of a held result, without the ordinal.
     */
    private static RowNavigator block(SortedCursor rows, int position, int count)
    {
        if (rows.position >= position)
            rows.rewind();
        // The loop stops on row position - 1, so the first next() below lands on position.
        // Example: position 100 and count 50 give rows 100 to 149.
        while (rows.position < position - 1 && rows.next())
        {
        }
        RowNavigator block = new RowNavigator();
        for (int i = 0; i < count && rows.next(); i++)
        {
            Object[] row = rows.getCurrent();
            // The copy leaves out the ordinal, the last column.
            block.add(Arrays.copyOf(row, row.length - 1));
        }
        block.id = rows.id;
        block.offset = position;
        // total is the size of the whole result, so the client can tell how many rows remain.
        block.total = rows.size();
        return block;
    }

    /**
     * Request 13: rows of a result held here, as a navigator.
     */
    private Result fetch(Result request)
    {
        SortedCursor rows = held(request.getCursorId());
        return Result.newData(null, block(rows, request.getPosition(), request.getRowCount()));
    }

    private SortedCursor held(long id)
    {
        // Slot 0 and out-of-range ids give the same invalid-index error as an empty slot.
        if (id <= 0 || id >= context.navigators.length || context.navigators[(int) id] == null)
            throw errorFactory.invalidIndex((int) id);
        return (SortedCursor) context.navigators[(int) id];
    }

    static ResultMetadata metadata(ResultSetMetaData md) throws SQLException
    {
        ResultMetadata meta = new ResultMetadata(md.getColumnCount());
        for (int i = 0; i < meta.getColumnCount(); i++)
        {
            // JDBC numbers columns from 1.
            int c = i + 1;
            meta.columnTypes[i] = SqlTypes.forJdbc(md.getColumnType(c), md.getPrecision(c), md.getScale(c));
            meta.names[i] = md.getColumnName(c);
            meta.labels[i] = md.getColumnLabel(c);
            meta.properties[i] = new ResultMetadata.ColumnProperties(md.getTableName(c), md.getSchemaName(c),
                md.getCatalogName(c), md.isReadOnly(c), md.isAutoIncrement(c), md.isSigned(c), md.isSearchable(c));
        }
        return meta;
    }

    static ResultMetadata metadata(ParameterMetaData md) throws SQLException
    {
        ResultMetadata meta = new ResultMetadata(md.getParameterCount());
        for (int i = 0; i < meta.getColumnCount(); i++)
        {
            int c = i + 1;
            meta.columnTypes[i] = SqlTypes.forJdbc(md.getParameterType(c), md.getPrecision(c), md.getScale(c));
            meta.modes[i] = (byte) md.getParameterMode(c);
            meta.names[i] = meta.labels[i] = "";
        }
        return meta;
    }

    /**
     * A value of the SQL database as the engine's value class.
     */
    static Object toEngine(Object value)
    {
        if (value instanceof Timestamp)
            return new DateTimeData(Math.floorDiv(((Timestamp) value).getTime(), 1000L), ((Timestamp) value).getNanos());
        if (value instanceof java.sql.Date)
            return new DateTimeData(Math.floorDiv(((java.sql.Date) value).getTime(), 1000L));
        if (value instanceof Time)
        {
            java.time.LocalTime t = ((Time) value).toLocalTime();
            // Only whole seconds are kept, so the nanos are 0.
            return new TimeData(t.toSecondOfDay(), 0);
        }
        if (value instanceof java.time.OffsetDateTime)
        {
            java.time.Instant t = ((java.time.OffsetDateTime) value).toInstant();
            return new DateTimeData(t.getEpochSecond(), t.getNano());
        }
        if (value instanceof java.time.OffsetTime)
        {
            // The time is moved to the JVM zone's offset at the moment of the call.
            java.time.LocalTime t = ((java.time.OffsetTime) value).withOffsetSameInstant(
                java.time.OffsetDateTime.now().getOffset()).toLocalTime();
            return new TimeData(t.toSecondOfDay(), t.getNano());
        }
        if (value instanceof byte[])
            return new BinaryData((byte[]) value, false);
        // Short and Byte widen to Integer, and Float to Double.
        if (value instanceof Short || value instanceof Byte)
            return Integer.valueOf(((Number) value).intValue());
        if (value instanceof Float)
            return Double.valueOf(((Float) value).doubleValue());
        return value;
    }

    /**
     * An engine value as the SQL database takes it.
     */
    static Object toLocal(Object value)
    {
        if (value instanceof DateTimeData)
        {
            // Whole seconds give whole milliseconds, so setNanos supplies the entire fraction.
            Timestamp ts = new Timestamp(((DateTimeData) value).getSeconds() * 1000L);
            ts.setNanos(((DateTimeData) value).getNanos());
            return ts;
        }
        if (value instanceof TimeData)
            return Time.valueOf(java.time.LocalTime.ofSecondOfDay(((TimeData) value).getSeconds()));
        if (value instanceof BinaryData)
            return ((BinaryData) value).getBytes();
        return value;
    }

    /**
     * The engine type of a value: its class decides.
     */
    static SqlType typeOf(Object value)
    {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return SqlTypes.forJdbc(java.sql.Types.INTEGER, 10, 0);
        if (value instanceof Long)
            return SqlTypes.forJdbc(java.sql.Types.BIGINT, 19, 0);
        if (value instanceof BigDecimal)
            return SqlTypes.forJdbc(java.sql.Types.DECIMAL, ((BigDecimal) value).precision(), ((BigDecimal) value).scale());
        if (value instanceof Double || value instanceof Float)
            return SqlType.DOUBLE;
        if (value instanceof Boolean)
            return SqlTypes.forJdbc(java.sql.Types.BOOLEAN, 1, 0);
        if (value instanceof DateTimeData)
            return SqlTypes.forJdbc(java.sql.Types.TIMESTAMP, 29, 9);
        if (value instanceof TimeData)
            return SqlTypes.forJdbc(java.sql.Types.TIME, 8, 0);
        if (value instanceof BinaryData)
            return SqlTypes.forJdbc(java.sql.Types.VARBINARY, ((BinaryData) value).getBytes().length, 0);
        return SqlType.VARCHAR;
    }

    SessionState getAdapters()
    {
        return adapters;
    }

    Connection getLocal()
    {
        return local;
    }

    /**
     * Empties the session's rows of a local table.
     */
    void clear(TableMetadata table) throws SQLException
    {
        Statement st = local.createStatement();
        try
        {
            // This deletes only the session's rows, since the store's local tables hold each
            // session's rows apart. The statement is closed even when the delete fails.
            st.execute("DELETE FROM " + CloudStore.qualifiedName(table));
        }
        finally
        {
            st.close();
        }
    }
}
