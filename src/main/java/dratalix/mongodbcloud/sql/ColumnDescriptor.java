package dratalix.mongodbcloud.sql;

/**
 * Names of engine objects: a ColumnRefSource is a name qualified by the name of its source (a
 * table's name by its schema's), a ColumnKey adds the simple name.
 */
public class ColumnDescriptor
{
    /**
     * The chain of sources ends at a null source, and each link is the name that qualifies the one
     * before it.
     */
    static String revision = "$Revision: #1 $";

    public static class ColumnRefSource
    {
        /** The qualifying name, or null. */
        public final ColumnRefSource source;

        public ColumnRefSource(ColumnRefSource source)
        {
            this.source = source;
        }
    }

    /**
     * Result columns built in EngineSession.data have a null source, so their key is only the
     * simple name.
     */
    public static class ColumnKey extends ColumnRefSource
    {
        public final String name;

        public ColumnKey(String name, ColumnRefSource source)
        {
            super(source);
            this.name = name;
        }
    }
}
