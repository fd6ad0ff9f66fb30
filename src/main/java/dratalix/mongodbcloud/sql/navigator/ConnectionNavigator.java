package dratalix.mongodbcloud.sql.navigator;

import dratalix.mongodbcloud.sql.Connection2;

/**
 * The rows a data-change statement of a session collects in memory (the rows it is to change)
 * before it applies them.
 */
public class ConnectionNavigator extends RowNavigator implements NavigatorFactory {
  static String revision = "$Revision: #1 $";

  final Connection2 session;

  public ConnectionNavigator(Connection2 session) {
    this.session = session;
  }
}
