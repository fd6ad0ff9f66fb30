package dratalix.mongodbcloud.sql;

/**
 * The engine's session as values and type conversions see it (SqlType.convert takes it).
 */
public interface SqlSession
{
    /**
     * It declares no methods and only marks the session type.
     */
    String revision = "$Revision: #1 $";
}
