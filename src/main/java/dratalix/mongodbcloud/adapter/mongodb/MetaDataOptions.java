/*
 * Parses a MongoDB connection's option text into typed fields and writes them back out in a fixed
 * form. The static block builds the shared key table once; the constructor hands it and the text
 * to the base class, then applySettings reads each value with its default. appendOptions rebuilds
 * text from the fields, skipping defaults and empty strings, and getVendorName returns it, so the
 * order of the input and any default-valued entries do not change the MongoDB part of the string.
 * A new option needs a key constant, a registration in the static block, a field, a read in
 * applySettings and a line in appendOptions.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.util.HashMap;

import dratalix.mongodbcloud.adapter.ConnectionOptions;
import dratalix.mongodbcloud.sql.DriverException;

/**
 * The config options of the MongoDB back end: how the schema is sampled and mapped (sample
 * size, name escaping, normalize mode, schema filter) and the timeouts of the connection. The
 * normalised option string (getVendorName) is what the map's config stores and compares, so it
 * lists every option that differs from its default.
 */
public class MetaDataOptions extends ConnectionOptions {
    static String revision = "$Revision: #1 $";

    public static final String KEY_FETCH_SIZE = "fetchsize";
    public static final String KEY_PAGE_SIZE = "pagesize";
    public static final String KEY_ESCAPE_NAMES = "escapenames";
    public static final String KEY_THRESHOLD = "threshold";
    public static final String KEY_USE_SSL = "usessl";
    public static final String KEY_CONNECT_TIMEOUT = "connecttimeout";
    public static final String KEY_SOCKET_TIMEOUT = "sockettimeout";
    public static final String KEY_HOST_NAME = "hostname";
    public static final String KEY_NORMALIZE_MODE = "normalizemode";
    public static final String KEY_NATIVE_FILE = "nativefilename";
    public static final String KEY_DATABASE = "databasename";
    public static final String KEY_SCHEMA_FILTER = "schemafilter";
    public static final String KEY_VARCHAR_LIMIT = "varcharlimit";
    public static final String KEY_STRING_LENGTH = "stringlength";
    public static final String KEY_STRING_LENGTH_FACTOR = "stringlengthfactor";
    public static final String KEY_MAX_STRING_LENGTH = "maxstringlength";
    public static final String KEY_MIN_STRING_LENGTH = "minstringlength";

    public static final int DEFAULT_VARCHAR_LIMIT = 4000;
    public static final double DEFAULT_STRING_LENGTH = 1.5;
    public static final int DEFAULT_MIN_STRING_LENGTH = 16;

    /** The normalize mode that maps every sampled collection and nested array. */
    public static final String NORMALIZE_ALL = "normalizeAll";

    /**
     * Shared by every instance, filled only in the static block during class initialisation, and
     * passed to the base constructor by each instance.
     */
    private static final HashMap<String, String> KEYS = new HashMap<String, String>();

    static {
        registerKeys(KEYS);
        addKey(KEYS, KEY_FETCH_SIZE);
        addAlias(KEYS, "samplesize", KEY_FETCH_SIZE);
        addKey(KEYS, KEY_PAGE_SIZE);
        addKey(KEYS, KEY_ESCAPE_NAMES);
        addKey(KEYS, KEY_THRESHOLD);
        addKey(KEYS, KEY_USE_SSL);
        addKey(KEYS, KEY_CONNECT_TIMEOUT);
        addKey(KEYS, KEY_SOCKET_TIMEOUT);
        addKey(KEYS, KEY_HOST_NAME);
        addKey(KEYS, KEY_NORMALIZE_MODE);
        addKey(KEYS, KEY_NATIVE_FILE);
        addKey(KEYS, KEY_DATABASE);
        addKey(KEYS, KEY_SCHEMA_FILTER);
        addKey(KEYS, KEY_VARCHAR_LIMIT);
        addKey(KEYS, KEY_STRING_LENGTH);
        addKey(KEYS, KEY_STRING_LENGTH_FACTOR);
        addKey(KEYS, KEY_MAX_STRING_LENGTH);
        addKey(KEYS, KEY_MIN_STRING_LENGTH);
    }

    /**
     * Assigned only in applySettings, from the parsed text or the default given there, and read
     * back by appendOptions and the getters.
     */
    private int fetchSize;
    private int pageSize;
    private boolean escapeNames;
    private double threshold;
    private boolean useSsl;
    private int connectTimeout;
    private int socketTimeout;
    private String hostName;
    private String normalizeMode;
    private String nativeFileName;
    private String databaseName;
    private String schemaFilter;
    private int varcharLimit;
    private double stringLength;
    private boolean stringLengthFactor;
    private int maxStringLength;
    private int minStringLength;

    /**
     * applySettings runs here, after the base constructor has parsed the text against KEYS, so the
     * fields hold the parsed values when construction ends.
     */
    public MetaDataOptions(String text, ExceptionFactory errors) throws DriverException {
        super(KEYS, text, errors);
        applySettings();
    }

    @Override
    protected boolean acceptsKey(String key) {
        return true;
    }

    @Override
    protected void applySettings() throws DriverException {
        // Base settings are applied before the MongoDB ones. The defaults here must equal the
        // values appendOptions treats as defaults, or a default would show up in the normalised
        // string; maxstringlength defaults to the varchar limit, 4000, and normalizemode to
        // normalizeAll.
        super.applySettings();
        fetchSize = getIntValue(KEY_FETCH_SIZE, 0);
        pageSize = getIntValue(KEY_PAGE_SIZE, 0);
        escapeNames = getBooleanValue(KEY_ESCAPE_NAMES, true);
        threshold = getDoubleValue(KEY_THRESHOLD, 0);
        useSsl = getBooleanValue(KEY_USE_SSL, false);
        connectTimeout = getIntValue(KEY_CONNECT_TIMEOUT, 0);
        socketTimeout = getIntValue(KEY_SOCKET_TIMEOUT, 0);
        hostName = getStringOr(KEY_HOST_NAME, "");
        normalizeMode = getStringOr(KEY_NORMALIZE_MODE, NORMALIZE_ALL);
        nativeFileName = getStringOr(KEY_NATIVE_FILE, "");
        databaseName = getStringOr(KEY_DATABASE, "");
        schemaFilter = getStringOr(KEY_SCHEMA_FILTER, "");
        varcharLimit = getIntValue(KEY_VARCHAR_LIMIT, DEFAULT_VARCHAR_LIMIT);
        stringLength = getDoubleValue(KEY_STRING_LENGTH, DEFAULT_STRING_LENGTH);
        stringLengthFactor = getBooleanValue(KEY_STRING_LENGTH_FACTOR, true);
        maxStringLength = getIntValue(KEY_MAX_STRING_LENGTH, DEFAULT_VARCHAR_LIMIT);
        minStringLength = getIntValue(KEY_MIN_STRING_LENGTH, DEFAULT_MIN_STRING_LENGTH);
    }

    /**
     * Text that does not parse as a number raises the same error as a bad int value.
     */
    private double getDoubleValue(String key, double defaultValue) throws DriverException {
        // Java's double syntax applies, so "0.25" and "1e-2" both parse; a missing key keeps the
        // default, and any other text ends in the error thrown below for that key.
        String value = getStringOr(key, null);
        if (null == value) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw errors.duplicateName(key);
        }
    }

    /**
     * The base options, then each MongoDB option that differs from its default, e.g.
     * uppercaseidentifiers=true;localtables=0;keywordconflictsuffix=;schemafilter=test:*;
     */
    @Override
    protected void appendOptions(StringBuilder buffer) {
        super.appendOptions(buffer);
        // The MongoDB options follow the base ones in this fixed order; a zero fetch size is the
        // default and is left out.
        if (0 != fetchSize) {
            append(buffer, KEY_FETCH_SIZE, Integer.toString(fetchSize));
        }
        if (0 != pageSize) {
            append(buffer, KEY_PAGE_SIZE, Integer.toString(pageSize));
        }
        if (!escapeNames) {
            append(buffer, KEY_ESCAPE_NAMES, "false");
        }
        // Doubles compare exactly: a threshold of 0 is left out, while 0.5 is written as
        // threshold=0.5;.
        if (0 != threshold) {
            append(buffer, KEY_THRESHOLD, Double.toString(threshold));
        }
        if (useSsl) {
            append(buffer, KEY_USE_SSL, "true");
        }
        if (0 != connectTimeout) {
            append(buffer, KEY_CONNECT_TIMEOUT, Integer.toString(connectTimeout));
        }
        if (0 != socketTimeout) {
            append(buffer, KEY_SOCKET_TIMEOUT, Integer.toString(socketTimeout));
        }
        // The four string options always go through append; their default is "", which append
        // drops, so an unset host name adds nothing.
        append(buffer, KEY_HOST_NAME, hostName);
        if (!NORMALIZE_ALL.equals(normalizeMode)) {
            append(buffer, KEY_NORMALIZE_MODE, normalizeMode);
        }
        append(buffer, KEY_NATIVE_FILE, nativeFileName);
        append(buffer, KEY_DATABASE, databaseName);
        append(buffer, KEY_SCHEMA_FILTER, schemaFilter);
        if (DEFAULT_VARCHAR_LIMIT != varcharLimit) {
            append(buffer, KEY_VARCHAR_LIMIT, Integer.toString(varcharLimit));
        }
        // An input of stringlength=1.50 parses to 1.5 and is omitted; an input of 2 is written
        // back as 2.0 by Double.toString.
        if (DEFAULT_STRING_LENGTH != stringLength) {
            append(buffer, KEY_STRING_LENGTH, Double.toString(stringLength));
        }
        if (!stringLengthFactor) {
            append(buffer, KEY_STRING_LENGTH_FACTOR, "false");
        }
        // Judged against DEFAULT_VARCHAR_LIMIT, its default from applySettings, not against
        // whatever varcharlimit is set.
        if (DEFAULT_VARCHAR_LIMIT != maxStringLength) {
            append(buffer, KEY_MAX_STRING_LENGTH, Integer.toString(maxStringLength));
        }
        if (DEFAULT_MIN_STRING_LENGTH != minStringLength) {
            append(buffer, KEY_MIN_STRING_LENGTH, Integer.toString(minStringLength));
        }
    }

    /**
     * Writes key=value; for a non-empty value, in double quotes (inner ones doubled) when the
     * value holds a quote, ';' or '='.
     */
    private static void append(StringBuilder buffer, String key, String value) {
        // An empty value writes nothing, not even the key.
        if (0 == value.length()) {
            return;
        }
        buffer.append(key).append('=');
        // A single quote also triggers quoting but is not doubled; only double quotes are.
        // Example: a;b becomes "a;b" and x"y becomes "x""y".
        if (value.indexOf('"') >= 0 || value.indexOf('\'') >= 0 || value.indexOf(';') >= 0
                || value.indexOf('=') >= 0) {
            buffer.append('"').append(value.replace("\"", "\"\"")).append('"');
        } else {
            buffer.append(value);
        }
        buffer.append(';');
    }

    /**
     * The normalised option string, which the config stores and compares.
     */
    @Override
    public String getVendorName() {
        // Rebuilt from the current fields on each call.
        StringBuilder buffer = new StringBuilder();
        appendOptions(buffer);
        return buffer.toString();
    }

    /** The number of documents sampled per collection; 0 leaves the choice to the sampler. */
    public int getFetchSize() {
        return fetchSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * True unless the text sets escapenames to false.
     */
    public boolean getEscapeNames() {
        return escapeNames;
    }

    /**
     * 0 when not set, which also keeps it out of the normalised string.
     */
    public double getThreshold() {
        return threshold;
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    /** Seconds; 0 waits without limit. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** Seconds a read may wait; 0 waits without limit. */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Empty when not set.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * normalizeAll when not set.
     */
    public String getNormalizeMode() {
        return normalizeMode;
    }

    public String getNativeFileName() {
        return nativeFileName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /** Strings sampled longer than this make a column LONGVARCHAR. */
    public int getVarcharLimit() {
        return varcharLimit;
    }

    /** The VARCHAR length, or with isStringLengthFactor the factor applied to the longest sample. */
    public double getStringLength() {
        return stringLength;
    }

    public boolean isStringLengthFactor() {
        return stringLengthFactor;
    }

    /**
     * Defaults to 4000, the same value as the varchar limit's default.
     */
    public int getMaxStringLength() {
        return maxStringLength;
    }

    /**
     * Defaults to 16.
     */
    public int getMinStringLength() {
        return minStringLength;
    }

    /** The schema filter text, "database:collection[,...]" with /regex/ or * parts; "" for none. */
    public String getSchemaFilter() {
        return schemaFilter;
    }
}
