/*
 * Parses connection strings made of key=value pairs separated by ';' into Properties, and writes
 * Properties back in the same form. A parser instance is a character-driven state machine:
 * parseNext resets the key and value, then feeds each character to the current State until one
 * switches to the done state. parse calls parseNext repeatedly from getStart() to getEnd(). Keys
 * are lowercased and stripped of trailing spaces; values can be unquoted, single-quoted or
 * double-quoted, with a doubled quote standing for one. Malformed input raises the error factory's
 * invalidIndex with the offending position.
 */
package dratalix.mongodbcloud.adapter;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import dratalix.mongodbcloud.sql.SqlException;

public class ConnectionStringParser
{
    static String revision = "$Revision: #3 $";
    
    private String input;
    private String key;
    private StringBuilder value;
    /**
     * Index of the first key character, set by the initial state and read by captureKey.
     */
    private int keyStart;
    private int start;
    private int end;
    /**
     * Index of the character being consumed; parse errors report this position.
     */
    private int position;
    /**
     * The current state. Each State instance below is created once per parser and reused for every
     * pair.
     */
    private State state;
    private State initialState;
    private State keyState;
    private State valueStartState;
    private State unquotedValueState;
    private State equalsState;
    private State singleQuotedState;
    private State afterSingleQuoteState;
    private State doubleQuotedState;
    private State afterDoubleQuoteState;
    private State betweenPairsState;
    private State doneState;
    private final ErrorFactory errorFactory;
    
    ConnectionStringParser(String connectionString, ErrorFactory errorFactory) {
        this.initialState = new InitialState();
        this.keyState = new KeyEndState();
        this.valueStartState = new ValueStartState();
        this.unquotedValueState = new UnquotedValueState();
        this.equalsState = new EqualsExpectedState();
        this.singleQuotedState = new SingleQuotedValueState();
        this.afterSingleQuoteState = new SingleQuoteOpenState();
        this.doubleQuotedState = new DoubleQuotedValueState();
        this.afterDoubleQuoteState = new DoubleQuoteOpenState();
        this.betweenPairsState = new AfterQuotedValueState();
        this.doneState = new DoneState();

        this.errorFactory = errorFactory;
        this.input = connectionString;
        this.end = this.input.length();
        this.value = new StringBuilder();
        
        // Only parse inside enclosing parentheses when the string is wrapped in them
        int startParens = -1;
        int endParens = -1;
        for (int ix = 0; ix < this.end; ix++) {
            char c = connectionString.charAt(ix);
            if (c == '(') {
                startParens = ix;
                break;
            }
            if (!isWhitespace(c)) {
                break;
            }
        }
        // For " (a=1) ", startParens is 1 and endParens is 5, so start becomes 2 and end becomes
        // 5. Without a closing ')', start stays 0 and the '(' becomes part of the first key.
        if (startParens != -1) {
            for (int ix = this.end - 1; ix > startParens; ix--) {
                char c = connectionString.charAt(ix);
                if (c == ')') {
                    endParens = ix;
                    break;
                }
                if (!isWhitespace(c)) {
                    break;
                }
            }
            if (endParens != -1) {
                this.start = startParens + 1;
                this.end = endParens;
            }
        }
    }
    
    final int getStart() {
        return this.start;
    }
    
    final int getEnd() {
        return this.end;
    }
    
    /**
     * Parses one pair starting at from and returns how many characters it consumed, including a
     * closing ';', so the caller can step to the next pair. For "a=1;b=2" from 0 it consumes
     * "a=1;", returns 4 and leaves key "a" and value "1". At the end of the range finish() is
     * called instead of consume, so the state either completes the pair or reports unterminated
     * input. The loop stops only once the done state is reached.
     */
    final int parseNext(int from) throws SqlException {
        this.key = "";
        this.value.setLength(0);
        this.position = from;
        this.state = this.initialState;
        do {
            if (this.position == this.end) {
                this.state.finish();
            }
            else {
                final char ch = this.input.charAt(this.position);
                this.state.consume(ch);
                ++this.position;
            }
        } while (this.state != this.doneState);
        return this.position - from;
    }
    
    final String getKey() {
        return this.key;
    }
    
    final String getValue() {
        return this.value.toString();
    }
    
    /**
     * Only the space character counts; tabs and newlines are treated as ordinary characters.
     */
    static boolean isWhitespace(char ch) {
        return ch == ' ';
    }
    
    /**
     * Called while position points at '=': walks back from just before it over trailing spaces, so
     * " User =x" gives key "user". The loop cannot run past keyStart, because the initial state
     * only sets keyStart on a non-space character.
     */
    private final void captureKey() {
        int keyEnd;
        for (keyEnd = this.position - this.keyStart; isWhitespace(this.input.charAt(this.keyStart + keyEnd - 1)); --keyEnd) {}
        this.key = this.input.substring(this.keyStart, this.keyStart + keyEnd).toLowerCase();
    }
    
    private final void appendChar(char ch) {
        this.value.append(ch);
    }
    
    /**
     * Strips trailing spaces from an unquoted value. Leading spaces were already skipped by the
     * value-start state, and quoted values are never trimmed.
     */
    private final void trimValueEnd() {
        while (this.value.length() > 0 && isWhitespace(this.value.charAt(this.value.length() - 1))) {
            this.value.setLength(this.value.length() - 1);
        }
    }
    
    /**
     * Pairs are read left to right. A pair with an empty key or an empty value is skipped, and a
     * repeated key keeps the last value, so "A=1;;b=" yields only a=1.
     */
    public static Properties parse(String jdbcUrl, ErrorFactory errorFactory) throws SqlException {
        final Properties props = new Properties();
        final ConnectionStringParser parser = new ConnectionStringParser(jdbcUrl, errorFactory);
        final int end = parser.getEnd();
        int l;
        for (int offset = parser.getStart(); offset < end; offset += l) {
            l = parser.parseNext(offset);
            final String key = parser.getKey();
            String value;
            if (key.length() != 0 && (value = parser.getValue()).length() != 0) {
                props.setProperty(key, value);
            }
        }
        return props;
    }
    
    /**
     * As parse(String, ErrorFactory), with errors built by a factory of the adapter logger.
     */
    public static Properties parse(String jdbcUrl) throws SqlException {
        return parse(jdbcUrl, new ErrorFactory(Logger.getLogger("dratalix.mongodbcloud.adapter")));
    }
    
    /**
     * Writes key=value; pairs. Values holding quotes, ';' or '=', or starting or ending with a
     * space, are wrapped in double quotes with inner '"' doubled, for example a"b becomes "a""b".
     * Empty or null values are left out.
     */
    public static String toConnectionString(Properties properties) {
        final StringBuilder sb = new StringBuilder();
        final Enumeration<?> e = properties.propertyNames();
        while (e.hasMoreElements()) {
            // Keys are written exactly as stored, while parse lowercases them, so a round trip can
            // change key case. Pair order follows the propertyNames() enumeration, which
            // Properties does not fix.
            final String key = (String)e.nextElement();
            final String value = properties.getProperty(key);
            if (key != null && key.length() > 0 && value != null) {
                if (value.length() != 0) {
                    sb.append(key);
                    sb.append("=");
                    if (value != null && value.length() != 0) {
                        if (needsQuotes(value)) {
                            sb.append("\"");
                            for (int t = value.length(), i = 0; i < t; ++i) {
                                final char ch = value.charAt(i);
                                switch (ch) {
                                    case '\"': {
                                        sb.append("\"\"");
                                        continue;
                                    }
                                    default: {
                                        sb.append(ch);
                                        continue;
                                    }
                                }
                            }
                            sb.append("\"");
                        }
                        else {
                            sb.append(value);
                        }
                    }
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Only called with a non-empty value, so both charAt calls have a character to read. An
     * unquoted value starting with a single quote would be read as a single-quoted value, ';'
     * would end it, and '=' would be read as the doubled-equals escape.
     */
    private static boolean needsQuotes(String value) {
        // Unquoted, the parser would drop these spaces.
        if (isWhitespace(value.charAt(0)) || isWhitespace(value.charAt(value.length() - 1))) {
            return true;
        }
        for (int t = value.length(), i = 0; i < t; ++i) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '\"':
                case '\'':
                case ';':
                case '=': {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks a completed pair; the loop in parseNext exits as soon as the state is this instance.
     */
    class DoneState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
        }
        
        DoneState() {
        }
    }
    
    /**
     * After a closing quote and at least one space, only more spaces or ';' may follow. Any other
     * character, as in "a" b with a quoted a, is an error. End of input ends the pair through the
     * default finish.
     */
    class AfterQuotedValueState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == ';') {
                state = doneState;
            }
            else if (ConnectionStringParser.this.isWhitespace(ch)) {
                state = betweenPairsState;
            }
            else {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
            }
        }
        
        AfterQuotedValueState() {
        }
    }
    
    /**
     * Entered after a '"' inside a double-quoted value. A second '"' appends one quote and resumes
     * the value, so "a""b" reads as a"b. A ';', a space or end of input closes the value; anything
     * else is an error.
     */
    class DoubleQuoteOpenState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '\"') {
                ConnectionStringParser.this.appendChar(ch);
                state = doubleQuotedState;
            }
            else if (ch == ';') {
                state = doneState;
            }
            else if (ConnectionStringParser.this.isWhitespace(ch)) {
                state = betweenPairsState;
            }
            else {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
            }
        }
        
        DoubleQuoteOpenState() {
        }
    }
    
    /**
     * Collects every character, spaces and ';' included, up to the next '"'. Reaching the end of
     * input here means the quote was never closed, so finish reports an error.
     */
    class DoubleQuotedValueState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '\"') {
                state = afterDoubleQuoteState;
            }
            else {
                ConnectionStringParser.this.appendChar(ch);
            }
        }
        
        @Override
        final void finish() throws SqlException {
            throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
        }
        
        DoubleQuotedValueState() {
        }
    }
    
    /**
     * Reached after '=' in an unquoted value: a second '=' is required and appended once, so a==b
     * reads as a=b. A single '=' followed by anything else, or by end of input, is reported at the
     * first '=', which sits at position - 1.
     */
    class EqualsExpectedState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch != '=') {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position - 1);
            }
            ConnectionStringParser.this.appendChar(ch);
            state = unquotedValueState;
        }
        
        @Override
        final void finish() throws SqlException {
            throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position - 1);
        }
        
        EqualsExpectedState() {
        }
    }
    
    /**
     * Appends characters until ';' or end of input, then trims trailing spaces; an '=' starts the
     * doubled-equals escape.
     */
    class UnquotedValueState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '=') {
                state = equalsState;
            }
            else if (ch == ';') {
                ConnectionStringParser.this.trimValueEnd();
                state = doneState;
            }
            else {
                ConnectionStringParser.this.appendChar(ch);
            }
        }
        
        @Override
        final void finish() throws SqlException {
            ConnectionStringParser.this.trimValueEnd();
            state = doneState;
        }
        
        UnquotedValueState() {
        }
    }
    
    /**
     * Skips leading spaces after '=', then picks the value form from the first other character. A
     * quote opens a quoted value, ';' or end of input gives an empty value, a bare '=' is
     * rejected, and anything else starts an unquoted value.
     */
    class ValueStartState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ConnectionStringParser.this.isWhitespace(ch)) {}
            else if (ch == '\'') {
                state = singleQuotedState;
            }
            else if (ch == '\"') {
                state = doubleQuotedState;
            }
            else if (ch == '=') {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
            }
            else if (ch == ';') {
                state = doneState;
            }
            else {
                ConnectionStringParser.this.appendChar(ch);
                state = unquotedValueState;
            }
        }
        
        ValueStartState() {
        }
    }
    
    /**
     * Accepts every character, ';' and spaces included, until '='; the key is then cut out by
     * captureKey. End of input without an '=' is an error, so "abc" alone fails.
     */
    class KeyEndState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '=') {
                ConnectionStringParser.this.captureKey();
                state = valueStartState;
            }
        }
        
        @Override
        final void finish() throws SqlException {
            throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
        }
        
        KeyEndState() {
        }
    }
    
    /**
     * Skips stray ';' and spaces between pairs; a pair may not start with '='. The first other
     * character marks keyStart. End of input here completes the pair with an empty key, which
     * parse ignores.
     */
    class InitialState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == ';') {}
            else if (ConnectionStringParser.this.isWhitespace(ch)) {}
            else if (ch == '=') {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
            }
            else {
                ConnectionStringParser.this.keyStart = ConnectionStringParser.this.position;
                state = keyState;
            }
        }
        
        InitialState() {
        }
    }
    
    /**
     * Works like the double-quote counterpart for single quotes: two single quotes inside a
     * single-quoted value stand for one.
     */
    class SingleQuoteOpenState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '\'') {
                ConnectionStringParser.this.appendChar(ch);
                state = singleQuotedState;
            }
            else if (ch == ';') {
                state = doneState;
            }
            else if (ConnectionStringParser.this.isWhitespace(ch)) {
                state = betweenPairsState;
            }
            else {
                throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
            }
        }
        
        SingleQuoteOpenState() {
        }
    }
    
    /**
     * Collects characters up to the next single quote; an unclosed single quote at end of input is
     * an error.
     */
    class SingleQuotedValueState extends State
    {
        @Override
        final void consume(final char ch) throws SqlException {
            if (ch == '\'') {
                state = afterSingleQuoteState;
            }
            else {
                ConnectionStringParser.this.appendChar(ch);
            }
        }
        
        @Override
        final void finish() throws SqlException {
            throw ConnectionStringParser.this.errorFactory.invalidIndex(ConnectionStringParser.this.position);
        }
        
        SingleQuotedValueState() {
        }
    }
    
    /**
     * Each state handles one character in consume and may change the outer state field. finish is
     * called at end of input and by default completes the pair.
     */
    abstract class State
    {
        abstract void consume(final char ch) throws SqlException;
        
        void finish() throws SqlException {
            state = doneState;
        }
    }
}
