/*
 * Keeps files as rows of the CloudDB_File table, keyed by this instance's data-source id (bound to
 * UserDSID) and the file name, behind the FileAccess interface. Reads fetch the whole row when a
 * stream is opened and serve it from a pooled buffer. Writes collect bytes in a pooled buffer and
 * reach the database only when the output stream is closed, as one insert or update. Every
 * database step borrows a connection from a static pool built once for all instances. On an
 * SQLException it calls discard on that connection and tries again, up to maxRetries more times,
 * before failing.
 */
package dratalix.mongodbcloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import dratalix.mongodbcloud.adapter.DsValues;
import dratalix.mongodbcloud.sql.CloudStore;
import dratalix.mongodbcloud.sql.PoolException;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbutil.BsonException;

/**
 * JDBC-backed file storage that keeps file contents as blobs in a database table.
 *
 * Files whose name ends in ".native" are stored gzip-compressed. Connections and buffers come
 * from pools shared by all instances.
 */
public class JdbcFileAccess implements FileAccess {

   /**
    * Every query filters on UserDSID and Name, so a file is identified by the pair of the
    * instance's dsid and its name.
    */
   static final String SQL_GET_FILE = "SELECT Compressed, Content FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
   static final int STMT_GET_FILE = 0;
   static final String SQL_COUNT_FILE = "SELECT COUNT(*) FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
   static final int STMT_COUNT_FILE = 1;
   static final String SQL_RENAME_FILE = "UPDATE CloudDB_File SET NAME = ? WHERE UserDSID = ? AND Name = ?";
   static final int STMT_RENAME_FILE = 2;
   static final String SQL_INSERT_FILE = "INSERT INTO CloudDB_File (UserDSID, Name, Compressed, Content, TimeLastModified) VALUES (?, ?, ?, ?, ?)";
   static final int STMT_INSERT_FILE = 3;
   static final String SQL_DELETE_FILE = "DELETE FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
   static final int STMT_DELETE_FILE = 4;
   static final String SQL_GET_COMPRESSED = "SELECT Compressed FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
   static final int STMT_GET_COMPRESSED = 5;
   static final String SQL_UPDATE_FILE = "UPDATE CloudDB_File SET Compressed = ?, Content = ?, TimeLastModified = ? WHERE UserDSID = ? AND Name = ?";
   static final int STMT_UPDATE_FILE = 6;
   static final String SQL_GET_LAST_MODIFIED = "SELECT TimeLastModified FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
   static final int STMT_GET_LAST_MODIFIED = 7;

   /**
    * Each STMT_ constant is the position of its SQL string in this array, which is handed to the
    * ConnectionPool; pconn.statement is called with those constants, so adding or reordering a
    * query must keep both in step.
    */
   static final String STATEMENTS[] = {
           SQL_GET_FILE,
           SQL_COUNT_FILE,
           SQL_RENAME_FILE,
           SQL_INSERT_FILE,
           SQL_DELETE_FILE,
           SQL_GET_COMPRESSED,
           SQL_UPDATE_FILE,
           SQL_GET_LAST_MODIFIED
   };
   /**
    * Bound to UserDSID in every statement, separating this data source's files from others in the
    * same table.
    */
   final int dsid;
   final CloudStore store;
   /**
    * Retries allowed after the first failed attempt, copied from the shared pool; with a value of
    * 2, a step runs at most three times.
    */
   final int maxRetries;
   final Logger logger;
   /**
    * Static, so every instance shares one connection pool and one buffer pool.
    */
   static ConnectionPool pool;
   static BufferPool bufferPool;

   public JdbcFileAccess(CloudStore store, String dsName, int dsid) {
      this.store = store;
      this.dsid = dsid;
      this.logger = store.logger;
      // Must run before maxRetries is read, since pool stays null until the first instance builds
      // it.
      initShared(dsName, logger);
      this.maxRetries = pool.retryLimit;
   }

   /**
    * Synchronized on the class, so two instances constructed at once build the pools only once.
    */
   private static synchronized void initShared(String dsName, Logger logger) {
      // Only the first call's dsName and logger configure the pools; later instances reuse them
      // whatever data-source name they pass.
      if (pool == null) {
         PoolConfig config = new PoolConfig(dsName, new DsValues(logger));
         pool = new ConnectionPool(config, STATEMENTS, logger);
         // Both pools take their sizes from the same PoolConfig.
         bufferPool = new BufferPool(config.getPoolSize(), config.getBufferSize());
      }
   }

   @Override
   public InputStream open(String name) throws IOException {
      // The whole row is read in the constructor, so a missing file or a database error surfaces
      // here rather than on the first read.
      return new BlobInputStream(name);
   }

   @Override
   public boolean exists(String name) {
      return fileExists(name);
   }

   @Override
   public boolean delete(String name) {
      // Returns true even when no row matched; the deleted row count is only logged.
      removeFile(name);
      return true;
   }

   @Override
   public void release(String name) {
      // nothing to do
   }

   @Override
   public OutputStream create(String name) throws IOException {
      // The append flag is always true for streams made here.
      boolean gzip = name.endsWith(".native");
      return new BlobOutputStream(name, true, gzip);
   }

   @Override
   public void rename(String oldName, String newName) {
      renameFile(oldName, newName);
   }

   @Override
   public NoopCommitter beginWrite(OutputStream out) throws IOException {
      return new NoopCommitter();
   }

   public class NoopCommitter implements Committer {
      NoopCommitter() {
      }

      @Override
      public void commit() throws IOException {
      }
   }

   @Override
   public long lastModified(String name) {
      // Returns -1 when the file has no row.
      return getLastModified(name);
   }

   /**
    * These three converters keep only the message; the original exception is not attached as the
    * cause.
    */
   private static IOException toIOException(BsonException ex) {
      return new IOException(ex.getMessage());
   }

   private static IOException toIOException(PoolException ex) {
      return new IOException(ex.getMessage());
   }

   private static IOException toIOException(SQLException e) {
      return new IOException(e.getMessage());
   }


   /**
    * One connection is held across all attempts; each SQLException below the limit calls discard
    * on it and runs the delete again, and once maxRetries retries are used the error is thrown via
    * ErrorFactory.wrapException.
    */
   private final void removeFile(String name) {
      int rowsDeleted = 0;
      int retry = 0;
      boolean needRetry = false;
      PooledConnection pconn = null;
      try {
         pconn = pool.acquire();
         do {
            needRetry = false;
            try {
               PreparedStatement pstmt = pconn.statement(STMT_DELETE_FILE);
               pstmt.setInt(1, dsid);
               pstmt.setString(2, name);
               // A name with no row is not an error: rowsDeleted is 0 and only appears in the log.
               rowsDeleted = pstmt.executeUpdate();
               if (logger.isLoggable(Level.FINER)) {
                  LogRecorder log = new LogRecorder(logger);
                  log.put("Delete File")
                          .put("name", name)
                          .put("DSID", dsid)
                          .put("RowsDeleted", rowsDeleted)
                          .flush("FileAccessJDBC.deleteFile");
               }


            } catch (SQLException e) {
               if (retry >= maxRetries) {
                  throw ErrorFactory.wrapException(e);
               }
               retry++;
               pconn.discard();
               needRetry = true;
            }
         } while (needRetry);
      } finally {
         // Runs on every exit, including when acquire failed and pconn is still null.
         pool.release(pconn);
      }
   }

   /**
    * Any row already under newName is deleted first, so the rename replaces the target. Both
    * statements run in every attempt, so a retry repeats the delete as well as the update. If
    * oldName has no row, the target is still removed and rowsUpdated is 0.
    */
   private final void renameFile(String oldName, String newName) {
      int rowsDeleted = 0;
      int rowsUpdated = 0;
      int retry = 0;
      boolean needRetry = false;
      PooledConnection pconn = null;
      try {
         pconn = pool.acquire();
         do {
            needRetry = false;
            try {
               PreparedStatement pstmt = pconn.statement(STMT_DELETE_FILE);
               pstmt.setInt(1, dsid);
               pstmt.setString(2, newName);
               rowsDeleted = pstmt.executeUpdate();

               pstmt = pconn.statement(STMT_RENAME_FILE);
               pstmt.setString(1, newName);
               pstmt.setInt(2, dsid);
               pstmt.setString(3, oldName);
               rowsUpdated = pstmt.executeUpdate();


               if (logger.isLoggable(Level.FINER)) {
                  LogRecorder log = new LogRecorder(logger);
                  log.put("Renamed File")
                          .put("oldName", oldName)
                          .put("newName", newName)
                          .put("DSID", dsid)
                          .put("RowsDeleted", rowsDeleted)
                          .put("RowsUpdated", rowsUpdated)
                          .flush("FileAccessJDBC.renameFile");
               }


            } catch (SQLException e) {
               if (retry >= maxRetries) {
                  throw ErrorFactory.wrapException(e);
               }
               retry++;
               pconn.discard();
               needRetry = true;
            }
         } while (needRetry);
      } finally {
         pool.release(pconn);
      }
   }

   /**
    * Counts the rows returned by the Compressed query; one or more means the file exists.
    */
   private final boolean fileExists(String name) {
      int count = 0;
      int retry = 0;
      boolean needRetry = false;

      PooledConnection pconn = null;
      ResultSet rs = null;
      try {
         pconn = pool.acquire();
         do {
            needRetry = false;
            try {
               PreparedStatement pstmt = pconn.statement(STMT_GET_COMPRESSED);
               pstmt.setInt(1, dsid);
               pstmt.setString(2, name);
               rs = pstmt.executeQuery();
               while (rs.next()) {
                  count++;
               }

               if (logger.isLoggable(Level.FINER)) {
                  LogRecorder log = new LogRecorder(logger);
                  log.put("Exists File")
                          .put("name", name)
                          .put("DSID", dsid)
                          .put("numFiles", count)
                          .flush("FileAccessJDBC.exists");
               }
               break;

            } catch (SQLException e) {
               if (retry >= maxRetries) {
                  throw ErrorFactory.wrapException(e);
               }
               retry++;
               pconn.discard();
               needRetry = true;
            }
         } while (needRetry);
      } finally {
         ConnectionPool.closeQuietly(rs);
         pool.release(pconn);
      }
      return count > 0;
   }

   private final long getLastModified(String name) {
      int retry = 0;
      boolean needRetry = false;

      PooledConnection pconn = null;
      ResultSet rs = null;
      // Stays -1 when no row matches; if several rows match, the value from the last one read is
      // returned.
      long ms = -1;
      try {
         pconn = pool.acquire();
         do {
            needRetry = false;
            try {
               PreparedStatement pstmt = pconn.statement(STMT_GET_LAST_MODIFIED);
               pstmt.setInt(1, dsid);
               pstmt.setString(2, name);
               rs = pstmt.executeQuery();
               while (rs.next()) {
                  ms = rs.getLong(1);
               }

               if (logger.isLoggable(Level.FINER)) {
                  LogRecorder log = new LogRecorder(logger);
                  log.put("LastModified File")
                          .put("name", name)
                          .put("DSID", dsid)
                          .put("lastmodifed", ms)
                          .flush("FileAccessJDBC.lastmodifed");
               }
               break;

            } catch (SQLException e) {
               if (retry >= maxRetries) {
                  throw ErrorFactory.wrapException(e);
               }
               retry++;
               pconn.discard();
               needRetry = true;
            }
         } while (needRetry);
      } finally {
         ConnectionPool.closeQuietly(rs);
         pool.release(pconn);
      }
      return ms;
   }

   /**
    * Get a blob's possibly compressed input stream, read fully into a pooled buffer.
    */
   private class BlobInputStream extends InputStream {

      final String streamName;
      /**
       * Null once released; close checks it, so a second close does nothing.
       */
      protected PooledBuffer buffer;
      protected InputStream input;

      BlobInputStream(String name) throws IOException {
         this.streamName = name;
         // The buffer is taken before the connection, so the finally block below returns it on
         // every failure, including a failing pool.acquire.
         buffer = bufferPool.acquire();

         int retry = 0;
         boolean needRetry = false;
         PooledConnection pconn = null;
         ResultSet rs = null;
         try {
            pconn = pool.acquire();
            do {
               try {
                  needRetry = false;
                  PreparedStatement pst = pconn.statement(STMT_GET_FILE);
                  pst.setInt(1, dsid);
                  pst.setString(2, name);
                  rs = pst.executeQuery();
                  // Only the first matching row is read.
                  if (rs.next()) {
                     // Any nonzero Compressed value means gzip; BlobOutputStream.close writes 1
                     // for compressed streams and 0 otherwise.
                     boolean cf = (rs.getInt(1) != 0);
                     InputStream chunk = rs.getBinaryStream(2);
                     if (cf) {
                        GZIPInputStream zipInput = new GZIPInputStream(chunk);
                        input = buffer.wrap(zipInput);
                        // The gzip stream is closed right after wrap, so all later reads go
                        // through input, the stream that wrap returned.
                        zipInput.close();
                     } else {
                        input = buffer.wrap(chunk);
                     }


                     if (logger.isLoggable(Level.FINER)) {
                        LogRecorder log = new LogRecorder(logger);
                        log.put("Read File")
                                .put("dsid", dsid)
                                .put("stream", name)
                                .put("origSize", buffer.size())
                                .flushAt("FileAccessJDBC.InputStream.constructor");
                     }
                     // Success leaves the constructor here, so the code after this block runs only
                     // when no row was found.
                     return; // constructor
                  }
                  // A missing row is retried like an SQL error: discard, count the retry, query
                  // again. Once retries run out, the error is built by ErrorFactory from code 9151
                  // with the dsid and name.
                  if (retry >= maxRetries) {
                     throw ErrorFactory.fromCode(9151, new Object[]{Integer.valueOf(dsid), name});
                  }
                  retry++;
                  pconn.discard();
                  needRetry = true;
               } catch (SQLException e) {
                  logReadError(e);
                  if (retry >= maxRetries) {
                     throw ErrorFactory.wrapException(e);
                  }
                  retry++;
                  pconn.discard();
                  needRetry = true;
               }
            } while (needRetry);
         } finally {
            ConnectionPool.closeQuietly(rs);
            // On any failure path no stream is made, so the pooled buffer taken above goes back
            // here; otherwise close() releases it.
            if (input == null) {
               bufferPool.release(buffer);
               buffer = null;
            }
            pool.release(pconn);
         }
      }

      /**
       * input becomes null in close, so after close every read variant throws Stream closed.
       */
      @Override
      public int read() throws IOException {
         if (input != null) {
            return input.read();
         }
         throw new IOException("Stream closed");
      }

      @Override
      public int read(byte[] b) throws IOException {
         if (input != null) {
            return input.read(b);
         }
         throw new IOException("Stream closed");
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         if (input != null) {
            return input.read(b, off, len);
         }
         throw new IOException("Stream closed");

      }

      @Override
      public void close() throws IOException {
         if (buffer != null) {
            bufferPool.release(buffer);
            buffer = null;
            input = null;
         }
      }

      protected void logReadError(SQLException e) {
         logReadError((Exception) e);
      }

      /**
       * Writes a warning entry with the dsid and stream name, only when CONFIG level is loggable;
       * every failed attempt is logged, not just the last.
       */
      private final void logReadError(Exception e) {
         if (logger.isLoggable(Level.CONFIG)) {
            LogRecorder log = new LogRecorder(logger);
            log.put("error reading blob")
                    .put("dsid", dsid)
                    .put("stream", streamName)
                    .flushWarn("FileAccessJDBC.IntputStream");
         }
      }
   }

   /**
    * Write changes to a possibly compressed output stream, including internal buffering support.
    */
   private class BlobOutputStream extends OutputStream {
      /**
       * All written bytes collect here; nothing is sent to the database until close.
       */
      protected PooledBuffer buffer;
      protected OutputStream out;
      final String streamName;
      final boolean compressed;
      protected boolean append;

      BlobOutputStream(String streamName, boolean append, boolean compressed) {
         buffer = bufferPool.acquire();
         // out also serves as the open flag: writes throw Stream closed once close sets it to
         // null.
         this.out = buffer.outputStream();
         this.streamName = streamName;
         this.append = append;
         this.compressed = compressed;
      }

      @Override
      public void write(int b) throws IOException {
         if (out != null) {
            out.write(b);
         } else {
            throw new IOException("Stream closed");
         }
      }

      @Override
      public void write(byte[] b) throws IOException {
         if (out != null) {
            out.write(b);
         } else {
            throw new IOException("Stream closed");
         }
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
         if (out != null) {
            out.write(b, off, len);
         } else {
            throw new IOException("Stream closed");
         }
      }

      protected void logWriteError(SQLException e) {
         if (logger.isLoggable(Level.CONFIG)) {
            LogRecorder log = new LogRecorder(logger);
            log.put("error writing blob")
                    .put("dsid", dsid)
                    .put("stream", streamName)
                    .put("origSize", buffer.size())
                    .putError(e, "FileAccessJDBC.OutputStream.close");
         }
      }

      @Override
      public void close() throws IOException {
         // A second close returns at once, since the first one set out to null.
         if (out == null) {
            return;
         }

         int retry = 0;
         boolean needRetry = false;
         PooledConnection pconn = null;
         PooledBuffer zipBuffer = null;
         try {
            try {
               pconn = pool.acquire();
               do {
                  try {
                     needRetry = false;
                     ResultSet rs = null;
                     boolean exists = false;
                     PreparedStatement pst;
                     // Taken inside the loop, so a retried write records the time of the attempt
                     // that succeeded.
                     long timeLastModified = System.currentTimeMillis();

                     // Returns the compressed flag for blob if it exists.
                     pst = pconn.statement(STMT_GET_COMPRESSED);
                     pst.setInt(1, dsid);
                     pst.setString(2, streamName);
                     rs = pst.executeQuery();
                     // Any row means the file exists; the Compressed value itself is not used
                     // here.
                     while (rs.next()) {
                        exists = true;
                     }
                     rs.close();

                     // Either update or insert the blob based on it existing.
                     int stmtID, compressedIndex, contentIndex, modifiedIndex, dsidIndex, nameIndex;
                     // The two statements list their columns in different orders. INSERT takes
                     // UserDSID, Name, Compressed, Content and TimeLastModified as 1 to 5. UPDATE
                     // sets Compressed, Content and TimeLastModified as 1 to 3 and matches
                     // UserDSID and Name as 4 and 5. So for an existing file the dsid goes to
                     // index 4 and the name to 5; for a new one they go to 1 and 2.
                     if (exists) {
                        stmtID = STMT_UPDATE_FILE;
                        compressedIndex = 1;
                        contentIndex = 2;
                        modifiedIndex = 3;
                        dsidIndex = 4;
                        nameIndex = 5;
                     } else {
                        stmtID = STMT_INSERT_FILE;
                        compressedIndex = 3;
                        contentIndex = 4;
                        modifiedIndex = 5;
                        dsidIndex = 1;
                        nameIndex = 2;
                     }
                     pst = pconn.statement(stmtID);
                     pst.setInt(dsidIndex, dsid);
                     pst.setString(nameIndex, streamName);
                     pst.setLong(modifiedIndex, timeLastModified);
                     // Stored as 1 or 0; BlobInputStream reads it back to decide whether to
                     // decompress.
                     pst.setInt(compressedIndex, compressed ? 1 : 0);
                     if (compressed) {
                        // The compressed copy goes into a second pooled buffer so the original
                        // bytes stay available for a retry; a retry returns the previous one first.
                        if (zipBuffer != null) {
                           bufferPool.release(zipBuffer);
                        }
                        zipBuffer = bufferPool.acquire();
                        GZIPOutputStream zipOutput = new GZIPOutputStream(zipBuffer.outputStream());
                        zipOutput.write(buffer.bytes(), 0, buffer.size());
                        zipOutput.finish();
                        zipOutput.close();
                        // The bound length is the compressed size, while the log's origSize
                        // reports the uncompressed buffer.
                        pst.setBinaryStream(contentIndex, zipBuffer.inputStream(), zipBuffer.size());
                     } else {
                        pst.setBinaryStream(contentIndex, buffer.inputStream(), buffer.size());
                     }
                     pst.executeUpdate();

                     if (logger.isLoggable(Level.FINER)) {
                        LogRecorder log = new LogRecorder(logger);
                        log.put("Write File")
                                .put("dsid", dsid)
                                .put("stream", streamName)
                                .put("timelastmodified", timeLastModified)
                                .put("method", exists ? "update" : "insert")
                                .put("origSize", buffer.size());
                        if (zipBuffer != null) {
                           log.put("compSize", zipBuffer.size());
                        }
                        log.flush("FileAccessJDBC.OutputStream.close");
                     }
                     // Success leaves the loop; only the catch below sets needRetry.
                     break;
                  } catch (SQLException e) {
                     logWriteError(e);
                     if (retry >= maxRetries) {
                        // After maxRetries retries, the SQL error leaves as an IOException to fit
                        // close's declared exception.
                        throw toIOException(e);
                     }
                     retry++;
                     pconn.discard();
                     needRetry = true;

                  }
               } while (needRetry);
            } catch (PoolException ex) {
               throw toIOException(ex);
            }
         } finally {
            // Both buffers go back to the pool on every exit. out becomes null, so the stream
            // stays closed even after a failed write, and the written bytes are not kept for
            // another try.
            if (buffer != null) {
               bufferPool.release(buffer);
               buffer = null;
               out = null;
            }
            if (zipBuffer != null) {
               bufferPool.release(zipBuffer);
            }
            try {
               // A failure to release the connection also becomes an IOException; thrown from
               // here, it replaces any exception already leaving the try block.
               pool.release(pconn);
            } catch (PoolException ex) {
               throw toIOException(ex);
            }
         }
      }

   }

}
