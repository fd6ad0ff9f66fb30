package dratalix.mongodbutil;

/**
 * A properties resource could not be loaded (code 1005); the detail names the resource.
 */
public class PropertyLoadException extends BsonException {
static String revision = "$Revision: #1 $";
public PropertyLoadException (String detail) {
// Code 1005. describe gives its text followed by the detail.
super(1005, detail);
}
}
