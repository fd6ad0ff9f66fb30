package dratalix.mongodbcloud.sql.navigator;

/**
 * A row set a session makes for one statement (SessionContext.createNavigator).
 */
public interface NavigatorFactory {
  /**
   * The only member; as a field of an interface it is public, static and final.
   */
  String revision = "$Revision: #1 $";
}
