package dratalix.mongodbcloud.sql.navigator;

import dratalix.mongodbcloud.sql.EngineSession;

/**
 * The rows a data-change statement of a session collects in memory (the rows it is to change)
 * before it applies them.
 */
public class ConnectionNavigator extends RowNavigator implements NavigatorFactory {
  static String revision = "$Revision: #1 $";

  /**
   * Package-visible, so other navigators of this package reach the session.
   */
  final EngineSession session;

  public ConnectionNavigator(EngineSession session) {
    this.session = session;
  }
}
