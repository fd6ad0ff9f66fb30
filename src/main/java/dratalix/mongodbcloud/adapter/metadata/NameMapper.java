/*
 * Turns native package, table and column names into identifier-safe names and keeps the mapping in
 * both directions. Keys are dotted paths: a package under its own name, with null becoming "", a
 * table under package.table, and a column under package.table.column. reverseNames goes from the
 * native path to the mapped path, and forwardNames goes back. mapNames sanitizes each part,
 * optionally upper-cases it and passes it to reserveName, which settles clashes. The getMapped
 * methods then cut the wanted part out of the stored path. The static helpers shorten, number or
 * rewrite a single name and keep no state.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

import dratalix.mongodbcloud.sql.SqlKeywords;

public class NameMapper {

    private HashMap<String, String> forwardNames;
    /**
     * The getMapped methods read only this map, and a null from them means the native path is not
     * mapped yet.
     */
    private HashMap<String, String> reverseNames;
    private final boolean upperCase;
    private final String suffix;

    public NameMapper(
            final boolean upperCase,
            final String suffix) {
        forwardNames = new HashMap<String, String>();
        reverseNames = new HashMap<String, String>();
        this.upperCase = upperCase;
        this.suffix = suffix;
    }

    private static String sanitize(
            final String name,
            final String suffix) {
        final int length = name.length();
        int i;
        String result;

        final StringBuilder sb = new StringBuilder();
        // Skips characters until one can start an identifier, keeps it and steps past it. The i++
        // is needed because break bypasses the loop's own increment. If no such character exists,
        // the result is empty.
        for (i = 0; i < length; i++) { // Allow for empty names
            final char ch = name.charAt(i);
            if (Character.isUnicodeIdentifierStart(ch)) {
                sb.append(ch);
                i++;
                break;
            }
        }
        // After that, only identifier-part characters are kept. For "9 my-col", the 9 and the
        // space are skipped, m starts the name and the hyphen is dropped, giving "mycol". Dots are
        // dropped too, so a sanitized part never contains the path separator.
        for (; i < length; i++) {
            final char ch = name.charAt(i);
            if (Character.isUnicodeIdentifierPart(ch)) {
                sb.append(ch);
            }
        }
        result = sb.toString();
        // A result SqlKeywords reports as reserved is kept, with the suffix appended.
        if (SqlKeywords.isReserved(result)) {
            result = result.concat(suffix);
        }
        // A clash with another mapped name is settled by reserveName; an unchanged name is
        // returned as the same instance.
        return result.equals(name) ? name : result;
    }

    // Records the native name under its unique name; on a clash one of the two moves to a numbered alternate
    private final String reserveName(
            final String name,
            final String uniqueName) {
        final String previous = forwardNames.get(uniqueName);
        if (previous != null) {
            int counter = 1;
            String alternateName = null;
            while (null != forwardNames.get(alternateName = uniqueName + '_' + ++counter));
            // A native name that maps to itself wins the clash. If "my col" already holds mycol
            // and native "mycol" arrives, "mycol" takes mycol and "my col" moves to mycol_2. Any
            // other newcomer takes the alternate itself.
            if (name.equals(uniqueName)) {
                // They're effectively renaming the previous reservation
                reverseNames.put(name, uniqueName);
                forwardNames.put(uniqueName, name);
                reverseNames.put(previous, alternateName);
                forwardNames.put(alternateName, previous);
            } else {
                reverseNames.put(name, alternateName);
                forwardNames.put(alternateName, name);
            }
        } else {
            reverseNames.put(name, uniqueName);
            forwardNames.put(uniqueName, name);
        }
        // Returns the name the native name is now stored under, which is the alternate when it
        // moved there.
        return reverseNames.get(name);
    }

    public void mapChild(final String parentPackage, final String parentTable, final String tableName) {
        // Maps the child table as a column of its parent table, so getMappedColumn(parentPackage,
        // parentTable, tableName) finds it.
        mapNames(parentPackage, parentTable, parentTable, tableName);
    }

    /**
     * Maps the package, then the table, then the column; each is mapped only on first sight.
     */
    public void mapNames(
            final String nativePackage,
            final String nativeTable,
            final String requestTable,
            final String nativeColumn) {
        // A null package is keyed as the empty string, so its table and column paths start with
        // ".".
        final String parmPackage = nativePackage != null ? nativePackage : "";
        String newPackage = getMappedPackage(parmPackage);

        if (null == newPackage) {
            newPackage = sanitize(parmPackage, suffix);
            if (upperCase) {
                newPackage = newPackage.toUpperCase();
            }
            reserveName(parmPackage, newPackage);
        }

        if (null != nativeTable) {
            String newTable = getMappedTable(parmPackage, nativeTable);
            if (null == newTable) {
                // The mapped name is built from requestTable while the key uses nativeTable, so
                // the two may differ; mapChild passes the same value for both.
                newTable = sanitize(requestTable, suffix);
                if (upperCase) {
                    newTable = newTable.toUpperCase();
                }
                // The table's mapped path is prefixed with the native package, not the mapped one,
                // and getMappedTable strips it up to the first dot.
                newTable = parmPackage + '.' + newTable;
                reserveName(parmPackage + '.' + nativeTable, newTable);
                // Reads back what reserveName actually stored, without the prefix, since the table
                // may have moved to a numbered alternate such as ORDERS_2.
                newTable = getMappedTable(parmPackage, nativeTable);
            }

            if (null != nativeColumn && null == getMappedColumn(parmPackage, nativeTable, nativeColumn)) {
                String newColumn = sanitize(nativeColumn, suffix);
                if (upperCase) {
                    newColumn = newColumn.toUpperCase();
                }
                // The column's unique name is package.table.column, with the table as mapped,
                // whether this call or an earlier one mapped it.
                reserveName(parmPackage + '.' + nativeTable + '.' + nativeColumn,
                            parmPackage + '.' + newTable + '.' + newColumn);
            }
        }
    }

    public String getMappedColumn(
            final String packageName,
            final String table,
            final String column) {
        String result = reverseNames.get(packageName + '.' + table + '.' + column);
        if (result != null) {
            result = result.substring(result.lastIndexOf('.') + 1);
        }

        return result;
    }

    public String getMappedTable(
            final String packageName,
            final String table) {
        String result = reverseNames.get(packageName + '.' + table);
        if (result != null) {
            result = result.substring(result.indexOf('.') + 1);
        }
        return result;
    }

    public String getMappedPackage(final String packageName) {
        return reverseNames.get(packageName);
    }

    public String qualifiedName(
            final String packageName,
            final String table,
            final String column) {
        return new StringBuilder(getMappedPackage(packageName)).append('.').append(getMappedTable(packageName, table))
                .append('.').append(getMappedColumn(packageName, table, column)).toString();
    }

    public static final int MAX_NAME_LENGTH = 128;
    public static final int ABBREV_LENGTH = 3;

    public static String uniqueName(
            final String name,
            final Set<String> names) {
        String proposedName, useName;
        int index = 1;

        // Clips the name to MAX_NAME_LENGTH, then tries _1, _2 and so on until the set lacks the
        // candidate. The set itself is left unchanged.
        proposedName = name.length() > MAX_NAME_LENGTH ? // Just in case it's too long to start with
                name.substring(0, MAX_NAME_LENGTH) : name;
        useName = proposedName;
        while (names.contains(useName)) {
            final String prefix = "_" + Integer.toString(index++);
            if (proposedName.length() + prefix.length() <= MAX_NAME_LENGTH) {
                useName = proposedName + prefix;
            } else {
                // When a suffix no longer fits, the clipped name loses its tail. A 128-character
                // name already in the set becomes its first 126 characters plus _1.
                useName = proposedName.substring(0, MAX_NAME_LENGTH - prefix.length()) + prefix;
            }
        }

        return useName;
    }

    public static String replaceLeadingUnderscore(
            final String proposed,
            final String underscoreReplacement) {
        // Returns proposed unchanged when it is null, when the replacement is itself "_", or when
        // it does not start with an underscore. Otherwise only the first character is swapped, so
        // _id with replacement x becomes xid. An empty proposed string throws from charAt(0).
        return null == proposed || "_".equals(underscoreReplacement) ||
               proposed.charAt(0) != '_' ? proposed :
                       underscoreReplacement + proposed.substring(1);
    }

    public static String abbreviate(final String input) {
        String result = input;
        final String[] pieces = input.split("_");

        // For names with an underscore, pieces longer than three characters are cut to three one
        // at a time, from left to right. The rebuilt name is returned as soon as it is under
        // MAX_NAME_LENGTH, so customer_address_line becomes cus_address_line after the first cut.
        if (pieces.length > 1) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].length() > 3) {
                    pieces[i] = pieces[i].substring(0, 3);
                    result = "";
                    for (int j = 0; j < pieces.length; j++) {
                        result += pieces[j];
                        if (j + 1 < pieces.length) {
                            result += "_";
                        }
                    }

                    if (result.length() < MAX_NAME_LENGTH) {
                        return result;
                    }
                }
            }
        }

        // If cutting pieces was not possible or not enough, characters are dropped from the front
        // until the length is at most MAX_NAME_LENGTH. Underscores that end up leading are
        // stripped too, keeping at least one character, so a 130-character name without
        // underscores loses its first two characters.
        while (result.length() > MAX_NAME_LENGTH) {
            result = result.substring(1);
            while (result.charAt(0) == '_' && 1 != result.length()) {
                result = result.substring(1);
            }
        }
        return result;
    }
}
