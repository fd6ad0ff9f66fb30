package dratalix.jdbc.mongodbbase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The properties a connection declares: name, description, default value and the values it
 * allows. The driver fills a missing property with its default and describes them in
 * getPropertyInfo.
 */
public class PropertyDescriptorList
{
    static String revision = "$Revision: #1 $";

    private final List<DriverPropertyInfo> descriptors = new ArrayList<DriverPropertyInfo>();

    public void add(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        // The default is stored as the info's value; the choices array is kept as the same array.
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        descriptors.add(info);
    }

    public List<DriverPropertyInfo> getDescriptors()
    {
        // The live list is returned, so changes a caller makes show in later calls.
        return descriptors;
    }
}
