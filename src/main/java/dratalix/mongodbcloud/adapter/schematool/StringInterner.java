/*
 * Keeps one shared instance per distinct string: the first string seen for a value is stored, then
 * returned for every later equal string.
 */
package dratalix.mongodbcloud.adapter.schematool;

import java.util.HashMap;
import java.util.Map;

public class StringInterner {
	private static final Map<String, String> internCache = new HashMap<String, String>(100000);

	public static String intern(String str) {
		String interned = internCache.get(str);
		if (interned != null) {
			return interned;
		} else { 
				internCache.put(str, str);
				return str;
		}
	}
}
