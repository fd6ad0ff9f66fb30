/*
 * Parses and checks the connection options that adapters share: local tables, upper-case
 * identifiers, keyword conflict suffix and identifier case. registerKeys adds the four option keys
 * to a property map. applySettings reads and validates their values and throws on bad input, and
 * the getters expose the results. appendOptions writes the values back as key=value; pairs, and
 * two pending flags change only through their setters.
 */
package dratalix.mongodbcloud.adapter;

import java.util.HashMap;
import java.util.Locale;

import dratalix.mongodbcloud.sql.DriverException;

public abstract class ConnectionOptions extends UrlOptionsBase
{
    static String revision = "$Revision: #2 $";

    public static final int LOCAL_TABLES_NO = 0;
    public static final int LOCAL_TABLES_YES = 1;
    public static final int DEFAULT_LOCAL_TABLES = LOCAL_TABLES_NO;

    /**
     * The longest keyword suffix applySettings accepts; a six-character suffix is rejected.
     */
    public static final int MAX_SUFFIX_LENGTH = 5;

    static final String KEY_LOCAL_TABLES = "localtables";
    public static final String KEY_UPPERCASE_IDENTIFIERS = "uppercaseidentifiers";
    static final String KEY_KEYWORD_SUFFIX = "keywordconflictsuffix";
    public static final String KEY_IDENTIFIER_CASE = "identifiercase";

    private int localTables;
    private boolean uppercaseIdentifiers;
    private String keywordSuffix;
    private boolean configUpdatePending;
    private boolean mapRefreshPending;

    public static final String UPPER_VALUE = "upper";
    public static final String LOWER_VALUE = "lower";

    public static final int IDENT_CASE_UPPER = 0;
    public static final int IDENT_CASE_LOWER = 1;


    private int identCase;

    /**
     * These defaults are protected and read by applySettings, so a subclass change takes effect
     * only if made before that call.
     */
    protected String defaultIdentCase = UPPER_VALUE;
    protected boolean defaultUppercase = true;

    protected static void registerKeys (HashMap<String, String> properties)
    {
        addKey(properties, KEY_LOCAL_TABLES);
        addKey(properties, KEY_UPPERCASE_IDENTIFIERS);
        addKey(properties, KEY_KEYWORD_SUFFIX);
        addKey(properties, KEY_IDENTIFIER_CASE);
    }


    /**
     * Both pending flags start false.
     */
    protected ConnectionOptions (HashMap<String,String> aliases, String key, ErrorFactory factory) throws DriverException
    {
        super(aliases, key, factory);
        this.configUpdatePending = false;
        this.mapRefreshPending = false;
    }


    @Override
    protected void applySettings() throws DriverException
    {
        String val;

        // Only 0 or 1 pass, so localtables=2 throws the error built with the key name.
        this.localTables = this.getIntValue(KEY_LOCAL_TABLES, DEFAULT_LOCAL_TABLES);
        if ((this.localTables != LOCAL_TABLES_NO) && (this.localTables != LOCAL_TABLES_YES))
        {
            throw errors.duplicateName(KEY_LOCAL_TABLES);
        }

        this.uppercaseIdentifiers = this.getBooleanValue(KEY_UPPERCASE_IDENTIFIERS, this.defaultUppercase);
        // A missing suffix defaults to the empty string.
        this.keywordSuffix = this.getStringOr(KEY_KEYWORD_SUFFIX, "");
        if (this.keywordSuffix.length() > MAX_SUFFIX_LENGTH)
        {
            throw errors.duplicateName(KEY_KEYWORD_SUFFIX);
        }

        // The value is compared in lower case with the English locale, so UPPER and Upper both map
        // to IDENT_CASE_UPPER, and any other value throws.
        val = this.getStringOr(KEY_IDENTIFIER_CASE, this.defaultIdentCase).toLowerCase(Locale.ENGLISH);

        if (val.equals(UPPER_VALUE))
        {
            this.identCase = IDENT_CASE_UPPER;
        }
        else if (val.equals(LOWER_VALUE))
        {
            this.identCase = IDENT_CASE_LOWER;
        }
        else
        {
            throw errors.duplicateName(KEY_IDENTIFIER_CASE);
        }

        // upper case identifiers cannot be combined with lower identifier case
        if (this.uppercaseIdentifiers)
        {
            if (this.identCase == IDENT_CASE_LOWER)
            {
                throw errors.notSupported();
            }
        }
    }


    public boolean isUppercaseIdentifiers() {
        return this.uppercaseIdentifiers;
    }

    public abstract String getVendorName();

    public int getLocalTables()
    {
        return this.localTables;
    }

    public String getKeywordSuffix() {
        return this.keywordSuffix;
    }


    public int getIdentCase() {
        return this.identCase;
    }


    /**
     * Writes three options every time and identifiercase only when it differs from the default;
     * with default upper and case lower the output is
     * uppercaseidentifiers=false;localtables=0;keywordconflictsuffix=;identifiercase=lower;.
     */
    protected void appendOptions(StringBuilder buffer)
    {
        String val;

        buffer.append(KEY_UPPERCASE_IDENTIFIERS);
        buffer.append("=");
        buffer.append(this.uppercaseIdentifiers);
        buffer.append(";");

        buffer.append(KEY_LOCAL_TABLES);
        buffer.append("=");
        buffer.append(this.localTables);
        buffer.append(";");

        buffer.append(KEY_KEYWORD_SUFFIX);
        buffer.append("=");
        buffer.append(this.keywordSuffix);
        buffer.append(";");

        val = (this.identCase == IDENT_CASE_UPPER)? UPPER_VALUE : LOWER_VALUE;

        if (!(val.equals(defaultIdentCase)))
        {
            buffer.append(KEY_IDENTIFIER_CASE);
            buffer.append("=");
            buffer.append(val);
            buffer.append(";");
        }

    }


    /**
     * Set by an adapter whose options changed while connecting: the open rewrites the config.
     */
    public boolean isConfigUpdatePending()
    {
        return configUpdatePending;
    }

    public void setConfigUpdatePending(boolean configUpdatePending)
    {
        this.configUpdatePending = configUpdatePending;
    }

    /**
     * Set by an adapter that needs its map rebuilt: the open refreshes the native map.
     */
    public boolean isMapRefreshPending()
    {
        return mapRefreshPending;
    }

    public void setMapRefreshPending(boolean mapRefreshPending)
    {
        this.mapRefreshPending = mapRefreshPending;
    }

    /**
     * Falls back to the vendor name.
     */
    public String getDisplayName()
    {
        return this.getVendorName();

    }

 }
