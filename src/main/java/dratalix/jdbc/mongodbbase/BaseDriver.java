package dratalix.jdbc.mongodbbase;

import dratalix.mongodbutil.PropertyFileLoader;
import dratalix.mongodbutil.PropertyLoadException;

/**
 * The base of the JDBC drivers.
 */
public abstract class BaseDriver
{
    static String revision = "$Revision: #1 $";

    /**
     * The build id of an adapter's driver, which a broker matches against the engine servers it
     * runs: the "buildid" of dratalix/jdbc/&lt;name&gt;/&lt;name&gt;.properties (the name in
     * lower case), or "????" when there is none.
     */
    public static String resolveAdapterKey(String adapterName)
    {
        String name = adapterName.toLowerCase();
        try
        {
            return new PropertyFileLoader(BaseDriver.class, "/dratalix/jdbc/" + name + "/" + name + ".properties")
                .load().getProperty("buildid", "????");
        }
        catch (PropertyLoadException e)
        {
            return "????";
        }
    }
}
