/*
 * Parses a connection-option string in the constructor and keeps the recognized settings in a map
 * for subclasses to read. Each segment's key is looked up in keyMap, which maps the key as written
 * to the canonical name its value is stored under; an unknown key throws. Segments with an empty
 * key, or whose key acceptsKey does not claim, are copied verbatim into the remainder; with the
 * default acceptsKey, that is every segment that does not throw. Subclasses read values through
 * typed getters with defaults, and toSettingsString renders the stored pairs.
 */
package dratalix.mongodbcloud.adapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dratalix.mongodbcloud.sql.SqlException;

public abstract class UrlOptionsBase {
	static String revision = "$Revision: #6 $";

	private final String text;

	protected final HashMap<String, String> keyMap;

	/**
	 * Maps each canonical name to the last non-empty value seen. Empty values are never stored, so
	 * the getters fall back to their defaults for them.
	 */
	private final HashMap<String, String> values;

	private final StringBuilder remainder = new StringBuilder();

	protected final ErrorFactory errors;

	protected UrlOptionsBase(HashMap<String, String> keyMap, String text, ErrorFactory errors) throws SqlException {
		this.errors = errors;
		if(text == null)
			text = "";

		this.keyMap = keyMap;
		this.text = text;
		values = new HashMap<String, String>();

		ConnectionStringParser parser = new ConnectionStringParser(this.text, this.errors);

		int endLoc = parser.getEnd();
		int afterLoc;
		// parseNext returns the length of the segment starting at beforeLoc, and the loop advances
		// by that length, which must be positive for the loop to end.
		for (int beforeLoc = parser.getStart(); beforeLoc < endLoc; beforeLoc += afterLoc) {
			boolean valueParsed = false;
			afterLoc = parser.parseNext(beforeLoc);

			String key = parser.getKey();
			if (key.length() != 0) {
				String keyName = keyMap.get(key);
				if (keyName == null)
					throw errors.unknownName(key);
				else if (isUnsupported(keyName))
					throw errors.unknownName(key);

				// acceptsKey is called from this constructor, so a subclass override runs before
				// that subclass's fields are initialized.
				valueParsed = acceptsKey(keyName);
				String value = parser.getValue();
				if (value.length() != 0)
					setValue(keyName, value);
			}
			if (!valueParsed) {
				String after = this.text.substring(beforeLoc, beforeLoc + afterLoc);
				remainder.append(after);
			}
		}
	}

	public String getRemainder() {
		return remainder.toString();
	}

	protected static void addKey(HashMap<String, String> keyMap, String key) {
		keyMap.put(key, key);
	}

	/**
	 * Makes the key as written in the text store its value under the name alias; addKey is the
	 * case where the two are the same.
	 */
	protected static void addAlias(HashMap<String, String> keyMap, String key, String alias) {
		keyMap.put(key, alias);
	}

	protected String getStringOr(String key, String defaultValue) {
		String val = values.get(key);
		if (val == null)
			val = defaultValue;
		return val;
	}

	/**
	 * Non-numeric text, including text with surrounding spaces, throws the error
	 * errors.duplicateName builds for the key; an absent key returns defaultValue.
	 */
	protected int getIntValue(String key, int defaultValue) throws SqlException {
		int val;
		String valContent = values.get(key);
		if (valContent == null)
			val = defaultValue;
		else
			try {
				val = Integer.parseInt(valContent);
			} catch (NumberFormatException notNumber) {
				throw errors.duplicateName(key);
			}
		return val;
	}

	/**
	 * Absent keys return defaultValue, which may be null; otherwise only true, ignoring case,
	 * gives true.
	 */
	protected Boolean getBooleanValue(String key, Boolean defaultValue) {
		Boolean val;
		String valContent = values.get(key);
		if (valContent == null)
			val = defaultValue;
		else
			val = Boolean.parseBoolean(valContent);
		return val;
	}

	/**
	 * When a key is given twice in the text, the later value is kept.
	 */
	final void setValue(String key, String val) {
		if (values.get(key) != null)
			values.remove(key);
		values.put(key, val);
	}

	final boolean isUnsupported(String key) {
		return false;
	}

	protected boolean acceptsKey(String key) {
		return false;
	}

	protected abstract void applySettings() throws SqlException;

	/**
	 * Renders the stored pairs as key="value" joined by commas, for example refreshschema="true".
	 * The order follows HashMap iteration, which is unspecified.
	 */
	public final String toSettingsString() {
		StringBuilder sb = new StringBuilder();

		Iterator<java.util.Map.Entry<String, String>> itr = values.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> sel = itr.next();
			sb.append(sb.length() == 0 ? "" : ",");
			sb.append(sel.getKey()).append('=').append(sel.getValue() == null ? "null" : '\"' + sel.getValue() + '\"');
		}
		return sb.toString();
	}
}
