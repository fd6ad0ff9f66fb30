package dratalix.mongodbcloud.sql;

import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * A column of the engine: its name, its type and the value it starts with. The columns of a
 * plan's rows are ColumnSpecs, and so are a session's variables (SessionContext.addColumn).
 */
public class ColumnSpec
{
    static String revision = "$Revision: #1 $";

    /**
     * For the columns of a local result, the key is the result's column name with a null source.
     */
    private final ColumnDescriptor.ColumnKey key;
    private final SqlType type;
    /**
     * This may be null. createValue hands this same object to every session, so no session gets a
     * copy of its own.
     */
    private final Object defaultValue;

    /**
     * @param defaultValue the value a new variable of the column starts with, or null
     */
    public ColumnSpec(ColumnDescriptor.ColumnKey key, SqlType type, Object defaultValue)
    {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public ColumnDescriptor.ColumnKey getKey()
    {
        return key;
    }

    public SqlType getType()
    {
        return type;
    }

    /**
     * The value a variable of this column starts with in a session: the default, which serves
     * every session as it is, since the engine's values do not change.
     */
    public Object createValue(EngineSession session)
    {
        // The session argument is not used, so every session gets the identical object.
        return defaultValue;
    }
}
