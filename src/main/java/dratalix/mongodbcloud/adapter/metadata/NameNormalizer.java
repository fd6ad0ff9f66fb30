package dratalix.mongodbcloud.adapter.metadata;

/**
 * Turns a sampled native field name into the name of its SQL column, by naming style.
 */
public final class NameNormalizer
{
    static String revision = "$Revision: #1 $";

    /** The name is kept as it is. */
    public static final int STYLE_NATIVE = 0;

    /**
     * Every character that is not a letter, a digit or '_' becomes '_'; for example "a.b c$"
     * becomes "a_b_c_".
     */
    public static final int STYLE_IDENTIFIER = 1;

    private NameNormalizer()
    {
    }

    /**
     * Any style other than STYLE_IDENTIFIER, known or not, returns name unchanged, even when it is
     * null; STYLE_IDENTIFIER needs a non-null name.
     */
    public static String normalize(String name, int style)
    {
        if (style != STYLE_IDENTIFIER)
            return name;

        // Created only at the first character that must be replaced. A name that needs no change
        // is returned as the same instance, without copying.
        StringBuilder sb = null;
        int length = name.length();
        for (int i = 0; i < length; i++)
        {
            char ch = name.charAt(i);
            // isLetterOrDigit is Unicode-aware, so "é" is kept. A character outside the BMP is two
            // surrogate chars, and neither is a letter here, so it becomes "__". The result always
            // has the length of the input.
            if (Character.isLetterOrDigit(ch) || ch == '_')
            {
                if (sb != null)
                    sb.append(ch);
            }
            else
            {
                if (sb == null)
                    sb = new StringBuilder(length).append(name, 0, i);
                sb.append('_');
            }
        }
        return sb == null ? name : sb.toString();
    }
}
