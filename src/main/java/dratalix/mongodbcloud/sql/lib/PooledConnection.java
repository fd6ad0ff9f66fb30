package dratalix.mongodbcloud.sql.lib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * A connection of a ConnectionPool. Its database connection is opened by the first statement()
 * and dropped by discard(), so a retry loop that discards after a failed statement runs its next
 * attempt on a new database connection through the same object.
 */
public class PooledConnection {

   static String revision = "$Revision: #1 $";

   private final ConnectionPool pool;
   private Connection connection;
   private PreparedStatement[] prepared;

   PooledConnection(ConnectionPool pool) {
      this.pool = pool;
   }

   /**
    * The pool's statement at index, prepared on this connection.
    */
   public PreparedStatement statement(int index) throws SQLException {
      if (connection == null) {
         // Opened on first use; after discard() the next call connects again.
         connection = pool.connect();
         // One slot per statement of the pool, filled on first use.
         prepared = new PreparedStatement[pool.statementCount()];
      }
      if (prepared[index] == null) {
         // Prepared once per database connection and reused until discard().
         prepared[index] = connection.prepareStatement(pool.statementText(index));
      }
      return prepared[index];
   }

   /**
    * Closes the database connection, which failed or is no longer kept.
    */
   public void discard() {
      if (connection == null) {
         return;
      }
      try {
         // Closing a JDBC connection also closes the statements prepared on it.
         connection.close();
      } catch (SQLException e) {
         // A failed close is only logged at FINE; the connection is dropped either way.
         if (pool.logger.isLoggable(Level.FINE)) {
            pool.logger.logp(Level.FINE, pool.logger.getName(), "PooledConnection.discard", e.getMessage());
         }
      }
      // Cleared even after a failed close, so the next statement() reconnects and prepares again.
      connection = null;
      prepared = null;
   }
}
