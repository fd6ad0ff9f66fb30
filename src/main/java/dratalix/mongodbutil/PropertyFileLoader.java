package dratalix.mongodbutil;

/**
 * The name the adapter drivers use for ResourceProperties.
 */
public class PropertyFileLoader extends ResourceProperties {
static String revision = "$Revision: #1 $";
/**
 * Takes the same arguments as ResourceProperties and adds nothing to it.
 */
public PropertyFileLoader (Class<?> owner, String name) {
super(owner, name);
}
}
