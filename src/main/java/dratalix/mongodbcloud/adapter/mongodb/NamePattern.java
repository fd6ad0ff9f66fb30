package dratalix.mongodbcloud.adapter.mongodb;

import java.util.regex.Pattern;

/**
 * One entry of the schema filter option: a regular expression for database names and one for
 * the names of their collections. A name matches when the whole name fits the expression.
 */
public class NamePattern {
    static String revision = "$Revision: #1 $";

    private final Pattern schemaPattern;

    private final Pattern tablePattern;

    public NamePattern(String schemaRegex, String tableRegex) {
        // An invalid expression throws PatternSyntaxException here, when the filter is built,
        // rather than when it is matched.
        schemaPattern = Pattern.compile(schemaRegex);
        tablePattern = Pattern.compile(tableRegex);
    }

    public boolean matchesSchema(String schemaName) {
        // Only a whole-name match counts: "db" matches "db" but not "db1".
        return schemaPattern.matcher(schemaName).matches();
    }

    public boolean matches(String schemaName, String tableName) {
        // The table expression is tried only when the schema matches.
        return matchesSchema(schemaName) && tablePattern.matcher(tableName).matches();
    }
}
