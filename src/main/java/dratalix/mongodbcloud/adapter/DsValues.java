package dratalix.mongodbcloud.adapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of the data source that keeps the engine's files (see JdbcFileAccess): each one is
 * read from the system property "dratalix.persistence." + its name when that is set, else it
 * keeps its default. A value that is not a number is logged and the default kept.
 */
public class DsValues
{
    static String revision = "$Revision: #1 $";

    public static final String PREFIX = "dratalix.persistence.";

    private final Logger logger;

    public DsValues(Logger logger)
    {
        this.logger = logger;
    }

    public int getInt(String name, int defaultValue)
    {
        // A name of "x" is read from the system property "dratalix.persistence.x".
        String value = System.getProperty(PREFIX + name);
        if (value == null)
            return defaultValue;
        try
        {
            // Surrounding spaces are accepted, so " 20 " gives 20. A blank value is not a number
            // and falls back to the default.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The fallback is logged only when CONFIG is enabled.
            if (logger.isLoggable(Level.CONFIG))
                logger.logp(Level.CONFIG, logger.getName(), "DsValues.getInt",
                    "[" + PREFIX + name + "=" + value + "] is not a number, " + defaultValue + " used");
            return defaultValue;
        }
    }
}
