package dratalix.mongodbcloud.sql.navigator;

/**
 * A navigator the server session keeps open by its id between requests, such as a result whose
 * rows the client fetches in blocks; closing it releases its rows.
 */
public interface NavigatorSlot {
  String revision = "$Revision: #1 $";

  /**
   * The key under which the server session keeps this navigator between requests.
   */
  int getId();

  void close();
}
