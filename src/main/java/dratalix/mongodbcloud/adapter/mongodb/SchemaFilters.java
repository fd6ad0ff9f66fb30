/*
 * Parses a schema filter setting of the form database:collection[,database:collection...] into
 * NamePattern pairs and answers whether a database or collection passes them. The constructor
 * walks a single cursor, position, through the text, reading a database expression, the ':'
 * separator, a collection expression and an optional ',' in that order. Helpers that skip spaces
 * advance that cursor. Any syntax error is logged when a session logger is available, empties the
 * filter list and throws, so a constructed object does not keep a partial list.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * This object helps to parse the connection's schema filters setting.
 */
public class SchemaFilters {
    private ArrayList<NamePattern> filters = new ArrayList<NamePattern>();
    private ArrayList <String> tokens = new ArrayList<String>();
    private MongoDbSession connection;
    private String schemaText;
    private int position = 0;
    private int length;
    private static String ctorLocation = "MongoDBSchemaFilters.MongoDBSchemaFilters()";
    private static String schemaLocation = "MongoDBSchemaFilters.findValidSchema()";
    private static String tableLocation = "MongoDBSchemaFilters.findValidTable()";

    //
    // Constructor [database:table|/regex/[,...]]
    //
    public SchemaFilters(final MongoDbSession connection, final String text) {
        // Empty text leaves the filter list empty, and both include methods then accept every
        // name.
        length = text.length();

        this.connection = connection;
        schemaText = text;

        if (length == 0) { return; }


        boolean done;
        do {


            String schemaPattern = null;
            schemaPattern = readSchemaName();
            if (!expectChar(ctorLocation, ':')) {

                return;
            }
            String namePattern = readTableName();
            filters.add(new NamePattern(schemaPattern, namePattern));

            // skip any whitespace.
            while (position < length && schemaText.charAt(position) == ' ') {
                position += 1;
            }

            done = !matchChar(',');
        } while (!done);
        // The loop ends at the first non-space character that isn't a comma, and only the end of
        // the text is accepted there. For "db1:/a/ x" the closing '/' leaves position at the
        // space, and expectEnd reports 'x' at offset 8.
        expectEnd(ctorLocation);
    }

    private final String readSchemaName() {
        String result = null;

        if (position != length) {
            //
            // check for /regex/ 
            //
            if (matchChar('/')) {
                // Regex text between the slashes is kept untrimmed. A missing closing '/' is an
                // error because the delimiter is required here. readToken leaves position on the
                // closing slash, which is why the cursor steps past it.
                result = readToken(schemaLocation, position, '/', false);
                position += 1; // skip over ending "/"
            }
            else {
                // A plain database name must be followed by ':'. readToken stops on the ':'
                // without consuming it, leaving it for expectChar.
                result = readToken(schemaLocation, position, ':', false);
            }

            // convert an asterisk to the regex ".*"
            if ("*".equals(result)) {
                result = ".*";
            }
        }
        // Reached with null when the text is exhausted, as after the trailing comma in "db1:a,".
        if (result == null) {
            failExpectedAt(schemaLocation, "schema expression", position);
        }
        return result;
    }

    private final String readTableName() {
        String result = null;

        if (position != length) {
            //
            // check for /regex/ 
            //
            if (matchChar('/')) {
                result = readToken(tableLocation, position, '/', false);
                position += 1; // skip over ending "/"
            }
            else {
                // A table name may end the text, so the comma delimiter is optional here. The
                // token is trimmed, and position stops on the comma for matchChar to consume.
                // Spaces inside the token are kept, so "db1:t x" gives the name "t x".
                result = readToken(tableLocation, position, ',', true);
            }

            // convert an asterisk to the regex ".*"
            if ("*".equals(result)) {
                result = ".*";
            }
        }

        if (result == null) {
            failExpectedAt(tableLocation, "table expression", position);
        }
        
        return result;
    }

    private final boolean expectChar(final String location, final char expected) {
        String found = null;
        // skip any whitespace.
        for(; position < length && schemaText.charAt(position) == ' '; position += 1);

        // Unlike matchChar, a mismatch here is an error. The reported found text is the offending
        // character, or EndOfString.
        boolean matches = position < length && expected == schemaText.charAt(position);
        if (matches) {
            position += 1;
        }
        else {
            found = position >= length ? "EndOfString" : schemaText.substring(position, position + 1);
            failExpected(location, expected + "", found, position);
            clearState();
            position = length;
        }
        return matches;
    }

    private final boolean expectEnd(final String location) {
        // skip any whitespace.
        while (position < length && schemaText.charAt(position) == ' ') {
            position += 1;
        }

        boolean result = position == length;
        if (!result) {
            String found = schemaText.substring(position, position + 1);
            failExpected(location, "COMMA or EndOfString", found, position);
            clearState();
            position = length;
        }
        return result;
    }

    // Skip past any leading spaces and then checks if the character at 
    // that position matches "expected".
    private final boolean matchChar(final char expected) {
        // skip any whitespace.
        while (position < length && schemaText.charAt(position) == ' ') {
            position += 1;
        }

        boolean result = position < length && expected == schemaText.charAt(position);
        if (result) {
            position += 1;
        }
        return result;
    }

    /*
     * Reads the token from "start" up to the next "eos" character.
     * If there is no such character, the token runs to the end of the
     * string when that is allowed, otherwise an error is raised.
     * Tokens other than regexes are trimmed.
     */
    private final String readToken(String location, int start, char eos, boolean interiorCommaAllowed) {
        String identifier = null;
        // nextComma holds the index of whichever delimiter eos names, or the text length when that
        // delimiter is absent.
        int nextComma = schemaText.indexOf(eos, start);
        nextComma = nextComma == -1 ? length : nextComma;
        // The delimiter may be missing only when interiorCommaAllowed is true; the token then runs
        // to the end of the text.
        if (interiorCommaAllowed || nextComma < length) {
            identifier = schemaText.substring(start, nextComma);
            if (eos != '/') {
                identifier = identifier.trim();
            }
            // An empty token, or an all-space name, is rejected, so "db1: ,x:y" fails here.
            if (identifier.length() == 0) { 
                identifier = null;
                StringBuilder sb = new StringBuilder( (eos == '/' ? "regex" : "name token"));
                sb.append(" but it was an empty string");
                failExpectedAt(location, sb.toString(), position);
            }
        }
        else { // The delimiter is required here
            StringBuilder sb = new StringBuilder( (eos == '/' ? "regex" : "name token"));
            sb.append(" but did not find the delimiting '");
            sb.append(eos);
            sb.append("' character");
            failExpectedAt(location, sb.toString(), position);
        }
        position = nextComma;
        return identifier;
    }
    
    private final void clearState() {
        tokens.clear(); 
        filters.clear();
    }

    private final void failExpected(String location, String expected, String found, int position) {
        // The message is logged only when a connection was given. The error is thrown either way,
        // after the filter list is emptied.
        Logger logger = connection != null ? connection.getSessionLogger() : null;
        final StringBuilder sb = new StringBuilder("The SchemaFilter option value has a syntax error at offset ");
        sb.append(position)
          .append(".  Expected '")
          .append(expected)
          .append("' but found '").append(found).append("'");
        if (logger != null) {
            logger.logp(Level.INFO, logger.getName(), location, sb.toString());
        }
        clearState();
        throw ExceptionFactory.newException("Connection Failed - " + sb.toString());
    }

    private final void failExpectedAt(String location, String expected, int position) {
        Logger logger = connection != null ? connection.getSessionLogger() : null;
        final StringBuilder sb = new StringBuilder("The SchemaFilter option value has a syntax error at offset ");
        sb.append(position)
          .append(".  Expected a ")
          .append(expected);
        if (logger != null) {
            logger.logp(Level.INFO, logger.getName(), location, sb.toString());
        }
        clearState();
        throw ExceptionFactory.newException("Connection Failed - " + sb.toString());
    }

    public List<NamePattern> getFilters() {
        return filters;
    }

    /**
     * True when no filter is given or some filter's database expression matches the name.
     */
    public boolean includesSchema(String schemaName) {
        if (filters.isEmpty()) {
            return true;
        }
        // Returns true at the first pattern whose database expression matches; the collection part
        // is ignored here.
        for (NamePattern pattern : filters) {
            if (pattern.matchesSchema(schemaName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no filter is given or some filter matches both the database and the collection.
     */
    public boolean includesTable(String schemaName, String tableName) {
        if (filters.isEmpty()) {
            return true;
        }
        // A single pattern has to accept both names. A database matching one pattern and a
        // collection matching another is not enough.
        for (NamePattern pattern : filters) {
            if (pattern.matches(schemaName, tableName)) {
                return true;
            }
        }
        return false;
    }

}
