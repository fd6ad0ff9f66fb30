/*
 * Adds two settings to UrlOptionsBase: refreshdirtycache, read as an integer defaulting to
 * DIRTY_ALWAYS (1), and refreshschema, a boolean defaulting to false. Subclasses register the keys
 * with addRefreshKeys and name the source through getSourceName, which getName returns.
 */
package dratalix.mongodbcloud.adapter;

import java.util.HashMap;

import dratalix.mongodbcloud.sql.SqlException;

public abstract class RefreshOptions extends UrlOptionsBase
{
	static String revision = "$Revision: #5 $";

	public static final int DIRTY_NEVER = 0;

	public static final int DIRTY_ALWAYS = 1;

	public static final int DEFAULT_REFRESH = DIRTY_ALWAYS;

	public static final boolean DEFAULT_SCHEMA_REFRESH = false;

	public static final String KEY_DIRTY_CACHE = "refreshdirtycache";

	public static final String KEY_REFRESH_SCHEMA = "refreshschema";

	private int dirtyCacheMode;

	private boolean refreshSchemaFlag;

	protected RefreshOptions(HashMap<String, String> keyMap, String text, ErrorFactory errors) throws SqlException
	{
		super(keyMap, text, errors);
	}

	@Override
	protected void applySettings() throws SqlException
	{
		// Must run after the base constructor has filled the values; before that the getters
		// return 0 and false. A non-numeric refreshdirtycache throws from getIntValue.
		dirtyCacheMode = getIntValue(KEY_DIRTY_CACHE, DEFAULT_REFRESH);
		refreshSchemaFlag = getBooleanValue(KEY_REFRESH_SCHEMA, DEFAULT_SCHEMA_REFRESH);
	}

	public abstract String getSourceName();

	public String getName()
	{
		return getSourceName();
	}

	public int getDirtyCacheMode()
	{
		return dirtyCacheMode;
	}

	public boolean isRefreshSchema()
	{
		return refreshSchemaFlag;
	}

	protected static void addRefreshKeys(HashMap<String, String> keyMap)
	{
		// Maps both keys to themselves; without them in keyMap, the base constructor rejects these
		// keys as unknown.
		addKey(keyMap, KEY_DIRTY_CACHE);
		addKey(keyMap, KEY_REFRESH_SCHEMA);
	}
}
