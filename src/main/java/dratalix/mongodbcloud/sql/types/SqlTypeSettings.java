package dratalix.mongodbcloud.sql.types;

import java.io.Serializable;

/**
 * The settings of character types (their collation): whether values compare with case and
 * whether the declared length is enforced. A strict type refuses a converted value longer than
 * its length (trailing spaces aside); a plain one takes it as it is, since the lengths of the
 * back end's string fields are only what sampling found.
 */
public class SqlTypeSettings implements Serializable {
    static String revision = "$Revision: #1 $";

    /**
     * Mutable and shared by every type built from the same instance; ignoringCase copies it as it
     * is at the call.
     */
    boolean strict;

    private final boolean caseSensitive;

    private SqlTypeSettings(boolean strict, boolean caseSensitive) {
        this.strict = strict;
        this.caseSensitive = caseSensitive;
    }

    /** Plain, case-sensitive settings. */
    public static SqlTypeSettings create() {
        // A new instance each call, so types made from separate calls do not share strictness.
        return new SqlTypeSettings(false, true);
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** The same settings, comparing without case (VARCHAR_IGNORECASE). */
    SqlTypeSettings ignoringCase() {
        return new SqlTypeSettings(strict, false);
    }
}
