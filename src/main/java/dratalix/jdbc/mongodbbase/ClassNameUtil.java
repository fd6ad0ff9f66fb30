package dratalix.jdbc.mongodbbase;

/**
 * Names made from class names.
 */
public class ClassNameUtil
{
    static String revision = "$Revision: #1 $";

    /**
     * The simple name in name (a class name, or an object's default toString) without its package,
     * without the "@hash" after it and without suffix at its end: "a.b.FooDataSourceFactory@1f" with
     * suffix "DataSourceFactory" gives "Foo".
     */
    public static String extractBaseName(String name, String suffix)
    {
        int at = name.indexOf('@');
        if (at >= 0)
            name = name.substring(0, at);
        // With no dot, lastIndexOf gives -1 and the whole name stays; a name ending in a dot
        // becomes empty.
        name = name.substring(name.lastIndexOf('.') + 1);
        // An empty suffix matches every name and removes nothing.
        if (name.endsWith(suffix))
            name = name.substring(0, name.length() - suffix.length());
        return name;
    }
}
