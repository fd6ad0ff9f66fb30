package dratalix.mongodbcloud.sql.lib;

import dratalix.mongodbcloud.adapter.DsValues;

/**
 * The settings of the pools of a data source that keeps the engine's files: the JDBC URL of its
 * database (the data source name), how many connections and buffers the pools keep, the first size
 * of a buffer, and how often an operation is retried after a failed statement.
 */
public class PoolConfig {

   static String revision = "$Revision: #1 $";

   private final String url;
   private final int poolSize;
   private final int bufferSize;
   private final int retryLimit;

   public PoolConfig(String dsName, DsValues values) {
      // The data source name is used as the JDBC URL itself.
      this.url = dsName;
      // Read from the keys poolsize, buffersize and retries, with 8, 65536 and 2 passed as the
      // defaults.
      this.poolSize = values.getInt("poolsize", 8);
      this.bufferSize = values.getInt("buffersize", 65536);
      this.retryLimit = values.getInt("retries", 2);
   }

   public String getUrl() {
      return url;
   }

   public int getPoolSize() {
      return poolSize;
   }

   public int getBufferSize() {
      return bufferSize;
   }

   public int getRetryLimit() {
      return retryLimit;
   }
}
