package dratalix.mongodbcloud.sql;

/**
 * Engine defaults for declared sizes: a type declared without a size takes the default size.
 */
public class Defaults
{
    static String revision = "$Revision: #1 $";

    /**
     * This is returned as given, and the constructor does not check that it is positive.
     */
    private final int defaultSize;

    public Defaults(int defaultSize)
    {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize()
    {
        return defaultSize;
    }
}
