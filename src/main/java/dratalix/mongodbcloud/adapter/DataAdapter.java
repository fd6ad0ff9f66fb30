/*
 * Abstract base that a data-source adapter extends to run SQL work. The constructor takes a
 * SessionState and a MetaDatabase, pulls the logger from the session and builds the ErrorFactory.
 * Subclasses supply the querying, batch, index-map and statement-property methods. The base
 * answers capability questions with fixed defaults, enforces the session row limit and logs batch
 * rows. Its runBatch splits a ResultBatch, runs each part through the AbstractCursor that
 * openStatement returns, gathers per-row DbError entries and copies generated values back into the
 * rows. The static XML factory getters first install DelegatingClassLoader as the thread's context
 * loader.
 */
package dratalix.mongodbcloud.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import dratalix.mongodbcloud.adapter.metadata.ColumnDescriptor;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.MetaDatabase;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.adapter.metadata.MetaTableRef;
import dratalix.mongodbcloud.adapter.metadata.NamedDefinition;
import dratalix.mongodbcloud.adapter.metadata.SchemaMetadata;
import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.Defaults;
import dratalix.mongodbcloud.sql.DriverException;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.lib.ObjectStack;
import dratalix.mongodbutil.FileLocator;

/***************************************************************************************************
 * DataAdapter is the base class that adapts one data source's API to SQL operations.
  */
public abstract class DataAdapter
{
	static String revision = "$Revision: #17 $";

	/**
	 * Caches the DDTEK.enableClassLoaderWorkaround setting: -1 until first read, then 1 when
	 * enabled and 0 when disabled, so the system property is read only once per class loading.
	 */
	private static int workaroundState = -1;

	/**
	 * Most recently built delegating loader, shared by all threads. It is reused while its primary
	 * is the calling thread's current context loader, and replaced otherwise.
	 */
	private static DelegatingClassLoader workaroundLoader = null;

	/**
	 * Session that supplies the logger, the row limiter, the listener returned by getConnection
	 * and the target of reportError.
	 */
	private final SessionState connection;

	protected final MetaDatabase schema;

	protected SchemaMetadata tableInfo;

	protected final Logger logger;

	protected boolean enabled = true;

	public ErrorFactory exceptions;

	protected boolean readOnly = false;

	/**
	 * Indexed by resultType - 1, so logRows and logRowError need resultType in 1..4: 1 INSERT, 2
	 * DELETE, 3 UPDATE, 4 UPSERT.
	 */
	private static String[] operationNames = { "INSERT", "DELETE", "UPDATE", "UPSERT" };

	public DataAdapter(SessionState connection, MetaDatabase schema)
	{
		this.connection = connection;
		logger = connection.getLogger();
		this.schema = schema;
		// Runs after logger is assigned, so an override of createExceptionFactory can use logger;
		// a subclass's own fields are not yet initialized when it runs.
		exceptions = createExceptionFactory();
	}

	public ErrorFactory createExceptionFactory()
	{
		return new ErrorFactory(logger);
	}

	/**
	 * Returns true when one more row would pass maxRows, after reporting error 9088 through the
	 * session rather than throwing. With maxRows 100, a rowCount of 100 gives 101 > 100 and stops,
	 * while 99 passes.
	 */
	public boolean checkRowLimit()
	{
		RowCounter limiter = this.connection.getRowLimiter();
		// A fetch size of 1 skips the limit check entirely and reports no overflow.
		if (limiter.fetchSize == 1)
			return false;

		if (limiter.rowCount + 1 > limiter.maxRows) {
			this.reportError(ErrorFactory.rowLimitError(9088));
			return true;

		} else {
			return false;
		}
	}

	public void setEnabled(boolean state)
	{
		this.enabled = state;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setTableInfo(SchemaMetadata info)
	{
		this.tableInfo = info;
	}

	public SchemaMetadata getTableInfo()
	{
		return tableInfo;
	}

	public RowCounter getSessionState()
	{
		return connection.getRowLimiter();
	}

	public EngineSession getConnection()
	{
		return connection.getListener();
	}

	public SessionState getContext()
	{
		return connection;
	}

	/**
	 * Hands the error to the session instead of throwing it, so the caller keeps running unless it
	 * checks for itself.
	 */
	public void reportError(DriverException e)
	{
		connection.reportError(e);
	}

	public abstract void applyOptions(ConnectionOptions options) throws SqlException;

	public abstract void open() throws SqlException;

	public abstract DatabaseAdapter createResult();

	public abstract RefreshOptions getSettings();

	public abstract Cursor executeQuery(NestedQuery query, long limit, boolean forUpdate) throws SqlException;

	public abstract String getSqlText(NestedQuery query) throws SqlException;

	public abstract long getRowCountFor(TableMetadata table);

	public boolean canExecute(NestedQuery q) throws SqlException
	{
		return true;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public abstract BoundResult bindAndExecute(NamedDefinition table, ColumnDescriptor[] columns, Object[] params)
			throws SqlException;

	public abstract NamedDefinition[] getColumns() throws SqlException;

	public abstract void addColumn(NamedDefinition column) throws SqlException;

	public abstract int executeBatch(ResultBatch batch) throws SqlException;

	public abstract int getFetchSize();

	public abstract void setFetchSize(int fetchSize);

	public abstract int getTransactionIsolation();

	public abstract int getHoldability();

	public abstract long getLargeMaxRows();

	public abstract void setLargeMaxRows(long maxRows);

	public abstract int getResultSetType();

	public abstract void setResultSetType(int resultSetType);

	public abstract int getConcurrency();

	public abstract void setConcurrency(int concurrency);

	public abstract int getFetchDirection();

	public abstract void setFetchDirection(int newValue);

	public abstract int mapColumnType(int column);

	public abstract AbstractCursor openStatement(AbstractCursor.CursorInfo info) throws SqlException;

	public abstract HashMap<String, Integer> getIndexMapFor(AbstractTable table) throws SqlException;

	public abstract HashMap<String, Integer> getIndexMapFlagged(TableMetadata table, boolean excludeKeys)
			throws SqlException;

	public abstract HashMap<String, Integer> getIndexMapWithOffset(TableMetadata table, Command command, int startIndex)
			throws SqlException;

	public abstract HashMap<String, Integer> getKeyIndexMap(ColumnMeta column) throws SqlException;

	public abstract HashMap<String, Integer> getBindIndexMap(TableMetadata table, ColumnMeta column, MetaTableRef ref)
			throws SqlException;

	public abstract long getLastInsertId() throws SqlException;

	public abstract Cursor executeRangeQuery(TableMetadata targetTable, Expression expressions, long limit)
			throws SqlException;

	public abstract String getDriverName();

	public abstract String getDriverVersion();

	/**
	 * Throws error 5581 whatever the argument. Since no throws clause is declared, the value from
	 * messageError must be unchecked.
	 */
	public void rejectNativeDdl(String string)
	{
		throw ErrorFactory.messageError(5581, "NATIVE DDL");
	}

	/**
	 * Capability defaults: this and the other supports methods answer false, while canExecute and
	 * allowsTable answer true, unless a subclass overrides them.
	 */
	public boolean supportsPredicate(NestedQuery query, Expression exp)
	{
		return false;
	}

	public boolean supportsUpdateList(NestedQuery sourceQuery, Expression[] lhs)
	{
		return false;
	}

	public boolean supportsDeleteList(NestedQuery sourceQuery, Expression[] lhs)
	{
		return false;
	}

	public boolean supportsConditional(NestedQuery query, Expression[] target, Expression where)
	{
		return false;
	}

	public boolean allowsTable(NestedQuery query)
	{
		return true;
	}

	public boolean supportsLocking(NestedQuery query, ObjectStack expressions)
	{
		return false;
	}

	/**
	 * Has no base behavior: calling it on an adapter that does not override it throws
	 * UnsupportedOperationException.
	 */
	public void applyRangeUpdate(NestedQuery query, int startRow, int endRow)
	{
		throw new UnsupportedOperationException(
				"This method must be implemented in the adapter layer, even if the data source does not support it --");
	}

	/**
	 * Writes one FINEST line per row for rows startIndex to startIndex + count - 1, shaped as
	 * OP(table)-Row#:n;column=value;...
	 */
	protected void logRows(ResultBatch batch, int startIndex, int count)
	{
		String msgCode = operationNames[batch.resultType - 1];
		StringBuilder msg = new StringBuilder();
		for (int index = 0; index < count; ++index) {
			Object[] rowVals = batch.rows[startIndex + index];
			msg.append(msgCode);
			msg.append("(");
			msg.append(batch.table.getTable().getName());
			msg.append(")-Row#:");
			// Row numbers restart at 1 on each call, relative to startIndex: with startIndex 10
			// and count 2, rows 10 and 11 log as Row#:1 and Row#:2.
			msg.append(index + 1);
			msg.append(";");

			// The binarySearch below needs batch.columnTypes sorted ascending for the insert
			// filter to match.
			for (int i = 0; i < batch.columns.length; ++i) {
				// inserts only log the columns listed in columnTypes
				if (batch.resultType == ResultBatch.TYPE_INSERT && Arrays.binarySearch(batch.columnTypes, i) < 0)
					continue;
				msg.append(batch.columns[i].getColumnDef().getName());
				msg.append("=");
				msg.append(rowVals[i]);
				msg.append(";");
			}
			logger.finest(msg.toString());
			// Clears the builder so each logged line holds only its own row.
			msg.setLength(0);
		}
	}

	/**
	 * Logs one FINER line for a failed row. rowIndex is 0-based and printed 1-based, so rowIndex 0
	 * appears as Row#:1.
	 */
	protected void logRowError(ResultBatch batch, int rowIndex, DbError error)
	{
		String msgCode = operationNames[batch.resultType - 1];
		StringBuilder msg = new StringBuilder();
		msg.append(msgCode);
		msg.append("-Row#:");
		msg.append(rowIndex + 1);
		msg.append(" FAILED: ");
		msg.append(error.getMessage());
		msg.append(" SQLSTATE: ");
		msg.append(error.getSqlState());
		msg.append(" ERROR NO: ");
		msg.append(error.getErrorNo());

		logger.finer(msg.toString());
	}

	/**
	 * Runs the batch and returns the status from fetchInto(1, ...). Per-row DbError entries, from
	 * each sub-batch and from the closing fetchInto calls, are added to batch. For inserts and
	 * upserts with generated columns, the generated values are written back into batch.rows.
	 */
	protected int runBatch(ResultBatch batch) throws SqlException
	{
		int status = 0;

		ArrayList<DbError> results = new ArrayList<DbError>();
		int[] generateTypes = batch.columnTypes;
		// Splits by the value mapColumnType(-1) returns; every sub-batch then runs through the one
		// statement opened below.
		ResultBatch[] splitBatches = batch.split(this.mapColumnType(-1));
		// generated values are only returned for inserts (1) and upserts (4)
		boolean generateFlag = generateTypes.length > 0 && (batch.resultType == ResultBatch.TYPE_INSERT || batch.resultType == ResultBatch.TYPE_UPSERT);
		// Its CursorInfo carries the whole batch's table, columns, error holder and result type,
		// plus whether generated values are wanted.
		AbstractCursor executer = this.openStatement(new AbstractCursor.CursorInfo(batch.table, batch.columns, batch.errors, null,
				batch.resultType, -1, generateFlag, 0));
		// Opened before the try, so if open throws, the finally block and its fetchInto(2, ...)
		// call are not reached.
		executer.open();
		try {
			for (int i = 0; i < splitBatches.length; i++) {
				ResultBatch resultBatch = splitBatches[i];
				executer.fetch(resultBatch);
				int resultCount = resultBatch.getEntryCount();
				// The rebasing below uses the first sub-batch's row count as the offset for every
				// later sub-batch. It matches whole-batch positions only when all sub-batches but
				// the last share that size. With 50-row parts, an entry with batch index 2 and row
				// 3 becomes row 103.
				for (int j = 0; j < resultCount; j++) {
					DbError entry = resultBatch.getEntry(j);
					// Entries from the first sub-batch already carry whole-batch indices; later
					// ones carry their sub-batch number and are rebased by the size of the
					// sub-batches before them.
					if (i > 0)
						entry = new DbError(splitBatches[0].rows.length, entry);
					batch.addEntry(entry);
				}
			}

			// Runs only after every sub-batch has been fetched; entries it adds to results join
			// the batch after the per-sub-batch entries.
			status = executer.fetchInto(1, results);
		} finally {
			// Runs even when a fetch threw, but only while isDone reports true. The results it
			// gathers reach the batch only on the normal path, since an exception skips the copy
			// loop after the finally.
			if (executer.isDone())
				executer.fetchInto(2, results);
		}
		int countResultData = results.size();
		for (int i = 0; i < countResultData; i++) {
			batch.addEntry(results.get(i));
		}

		// params must hold one element per row of the whole batch. A non-null element is an
		// Object[] whose k-th value lands in column generateTypes[k]. With generateTypes {0, 3}
		// and param {7, "x"}, row[0] becomes 7 and row[3] becomes "x"; a null element leaves its
		// row unchanged.
		if (generateFlag) {
			Object[] params = executer.getParams();
			ErrorFactory.requireTrue(params.length == batch.rows.length);
			for (int i = 0; i < params.length; i++) {
				Object[] rowPtr = batch.rows[i];
				Object[] param = (Object[]) params[i];
				if (param != null)
					for (int forMicAutoForce = 0; forMicAutoForce < generateTypes.length; forMicAutoForce++) {
						rowPtr[generateTypes[forMicAutoForce]] = param[forMicAutoForce];
					}
			}
		}

		return status;
	}

	/**
	 * Installs the workaround first so the factory lookup, which consults the thread context class
	 * loader, can also see providers visible to this library's loader. The context loader stays
	 * replaced after the call returns.
	 */
	public static XMLInputFactory getXmlInputFactory()
	{
		installClassLoaderWorkaround();

		return XMLInputFactory.newInstance();
	}

	/**
	 * Same order as getXmlInputFactory: workaround first, then the lookup.
	 */
	public static XMLOutputFactory getXmlOutputFactory()
	{
		installClassLoaderWorkaround();

		return XMLOutputFactory.newInstance();
	}

	/**
	 * Same order as getXmlInputFactory: workaround first, then the lookup.
	 */
	public static XMLEventFactory getXmlEventFactory()
	{
		installClassLoaderWorkaround();

		return XMLEventFactory.newInstance();
	}

	// Sets a context class loader that falls back to this library's class loader,
	// unless disabled through the DDTEK.enableClassLoaderWorkaround property.
	public static void installClassLoaderWorkaround()
	{
		// Reads the property once; later calls reuse the cached 1 or 0. Any value other than true,
		// in any case, disables the workaround.
		if (workaroundState == -1)
			workaroundState = getBooleanProperty("DDTEK.enableClassLoaderWorkaround", true) ? 1 : 0;

		if (workaroundState == 1)
			try {
				Thread currentThread = Thread.currentThread();
				ClassLoader old = currentThread.getContextClassLoader();
				// Nothing to add when the thread already uses the workaround loader or this
				// class's own loader.
				if (old == workaroundLoader || old == DataAdapter.class.getClassLoader())
					return;
				// A new loader is built only when none exists or the existing one wraps a
				// different context loader, so threads sharing one context loader share one
				// wrapper.
				if (workaroundLoader == null || workaroundLoader.getPrimary() != old) {
					// Compared by class name rather than instanceof, so it also matches a
					// DelegatingClassLoader loaded by another loader. Such a loader is swapped for
					// its getParent(), so the new loader does not wrap it directly.
					if (old.getClass().getName().equals(DelegatingClassLoader.class.getName()))
						old = old.getParent();
					workaroundLoader = new DelegatingClassLoader(old, DataAdapter.class.getClassLoader());
				}
				// Any Throwable from these steps, such as a SecurityException from
				// setContextClassLoader, is swallowed and leaves the thread's loader as it was.
				Thread.currentThread().setContextClassLoader(workaroundLoader);
			} catch (Throwable ignore) {
			}
	}

	static boolean getBooleanProperty(final String name, final boolean defaultValue)
	{
		return AccessController.doPrivileged(
			new PrivilegedAction<Boolean>()
			{
				@Override
				public Boolean run()
				{
					String prop = System.getProperty(name);
					// Absent means defaultValue. Present text goes through Boolean.parseBoolean,
					// so only true (ignoring case) yields true; yes, for example, yields false.
					return prop == null ? defaultValue : Boolean.parseBoolean(prop);
				}
			}).booleanValue();
	}

	/**
	 * A declared size of 0 means none was given and takes defaults.getDefaultSize(). A size of 255
	 * stays 255, and negative sizes pass through unchanged.
	 */
	public int resolveDefault(int declaredSize, Defaults defaults)
	{
		return declaredSize == 0 ? defaults.getDefaultSize() : declaredSize;
	}

	/**
	 * Base defaults: no alias (null), setCatalogName ignores its value and listSchemaObjects
	 * returns null, so callers must handle null.
	 */
	public String getAliasName()
	{
		return null;
	}

	public void setCatalogName(String value) throws SqlException
	{
	}

	/**
	 * Throws error 9093 for any negative value; zero and positive values return unchanged.
	 */
	public int validateCount(int value) throws SqlException
	{
		if (value < 0)
			throw ErrorFactory.negativeCount(9093);

		return value;
	}

	public List<Schema> listSchemaObjects()
	{
		return null;
	}

	/**
	 * Throws error 9555 with the upper-cased operation when it equals SELECT ignoring case, as
	 * select does. Every other operation returns normally, and a null operation fails with
	 * NullPointerException.
	 */
	public void rejectSelect(String operation)
	{
		if (operation.equalsIgnoreCase("SELECT"))
			throw ErrorFactory.messageError(9555, operation.toUpperCase());
	}

	/**
	 * Tries primary first and falls back to fallback for classes and resources, and pushes
	 * assertion-status changes to both. No parent is passed to super, and the overridden lookups
	 * never consult a parent.
	 */
	public static class DelegatingClassLoader extends ClassLoader
	{
		private ClassLoader primary;

		private ClassLoader fallback;

		public DelegatingClassLoader(ClassLoader primary, ClassLoader fallback)
		{
			this.primary = primary;
			this.fallback = fallback;
		}

		/**
		 * Applied to both wrapped loaders because either one may define the class being checked.
		 */
		@Override
		public synchronized void clearAssertionStatus()
		{
			primary.clearAssertionStatus();
			fallback.clearAssertionStatus();
		}

		@Override
		public URL getResource(String name)
		{
			URL url = null;
			// Any Throwable from the primary is swallowed and treated like a miss; only the
			// fallback's result or failure reaches the caller.
			try {
				url = primary.getResource(name);
				if (url != null)
					return url;
			} catch (Throwable ignore) {
			}
			return fallback.getResource(name);
		}

		@Override
		public InputStream getResourceAsStream(String name)
		{
			InputStream in = null;
			try {
				in = FileLocator.openStream(primary, name);
				if (in != null)
					return in;
			} catch (Throwable ignore) {
			}
			return FileLocator.openStream(fallback, name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException
		{
			Enumeration<URL> urls = null;
			try {
				urls = primary.getResources(name);
				// An empty enumeration from the primary counts as a miss; the two loaders' results
				// are never merged.
				if (urls != null && urls.hasMoreElements())
					return urls;
			} catch (Throwable ignore) {
			}
			return fallback.getResources(name);
		}

		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException
		{
			Class<?> c = null;
			try {
				// A ClassNotFoundException, or any other Throwable, from the primary leads to the
				// fallback, whose ClassNotFoundException propagates.
				c = primary.loadClass(name);
				if (c != null)
					return c;
			} catch (Throwable ignore) {
			}
			return fallback.loadClass(name);
		}

		@Override
		public synchronized void setClassAssertionStatus(String className, boolean enabled)
		{
			primary.setClassAssertionStatus(className, enabled);
			fallback.setClassAssertionStatus(className, enabled);
		}

		@Override
		public synchronized void setDefaultAssertionStatus(boolean enabled)
		{
			primary.setDefaultAssertionStatus(enabled);
			fallback.setDefaultAssertionStatus(enabled);
		}

		@Override
		public synchronized void setPackageAssertionStatus(String packageName, boolean enabled)
		{
			primary.setPackageAssertionStatus(packageName, enabled);
			fallback.setPackageAssertionStatus(packageName, enabled);
		}

		public ClassLoader getPrimary()
		{
			return primary;
		}
	}
}
