package dratalix.mongodbcloud.sql.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connections to the database of a data source, each with the pool's statements prepared on
 * it as they are first used. acquire takes an idle connection or makes a new one; release keeps a
 * connection while fewer than the pool size are idle and closes it otherwise. A connection opens
 * its database connection when it first runs a statement, and again after discard().
 */
public class ConnectionPool {

   static String revision = "$Revision: #1 $";

   /**
    * How often an operation is retried, on a new database connection, after a statement failed.
    */
   public final int retryLimit;

   private final PoolConfig config;
   private final String[] statements;
   final Logger logger;
   private final ArrayList<PooledConnection> idle = new ArrayList<PooledConnection>();

   public ConnectionPool(PoolConfig config, String[] statements, Logger logger) {
      this.config = config;
      this.statements = statements;
      this.logger = logger;
      this.retryLimit = config.getRetryLimit();
   }

   public synchronized PooledConnection acquire() {
      if (idle.isEmpty()) {
         // A new connection opens no database connection until its first statement().
         return new PooledConnection(this);
      }
      // Last in, first out: the most recently released connection goes out first.
      return idle.remove(idle.size() - 1);
   }

   /**
    * Takes back a connection from acquire; null, for an acquire that failed, is ignored.
    */
   public synchronized void release(PooledConnection pconn) {
      if (pconn == null) {
         return;
      }
      // Idle connections never exceed the pool size; the rest are closed, not kept.
      if (idle.size() < config.getPoolSize()) {
         idle.add(pconn);
      } else {
         // On a connection that never ran a statement this does nothing.
         pconn.discard();
      }
   }

   /**
    * A null rs is skipped and an SQLException from close is dropped, so this never throws.
    */
   public static void closeQuietly(ResultSet rs) {
      if (rs != null) {
         try {
            rs.close();
         } catch (SQLException e) {
            // the statement is reused or its connection dropped; nothing is lost
         }
      }
   }

   Connection connect() throws SQLException {
      // The URL is written only when FINER is enabled.
      if (logger.isLoggable(Level.FINER)) {
         logger.logp(Level.FINER, logger.getName(), "ConnectionPool.connect", config.getUrl());
      }
      return DriverManager.getConnection(config.getUrl());
   }

   String statementText(int index) {
      // index must be below statementCount(); PooledConnection sizes its statement slots by that
      // count.
      return statements[index];
   }

   int statementCount() {
      return statements.length;
   }
}
