package dratalix.jdbc.mongodb;

import java.sql.DriverManager;
import java.sql.SQLException;

import dratalix.jdbc.mongodbcloud.CloudDriver;

/**
 * The MongoDB driver that applications name: it registers itself with DriverManager when its
 * class is loaded. Its build id is in mongodb.properties beside it.
 */
public class MongoDBDriver extends CloudDriver
{
    static String revision = "$Revision: #1 $";

    /**
     * Runs once when the class is loaded; if registration fails, the class cannot initialize and
     * cannot be used.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new MongoDBDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }
}
