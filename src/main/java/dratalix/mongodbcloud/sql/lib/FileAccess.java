package dratalix.mongodbcloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Access to the engine's named files, wherever they are stored: on the local file system
 * (FileSink) or as blobs in a database table (JdbcFileAccess).
 *
 * The schema-map code names the same operations openInput, openOutput and deleteFile.
 */
public interface FileAccess {

   static String revision = "$Revision: #1 $";

   InputStream open(String name) throws IOException;

   /**
    * Opens the file for writing, replacing any old content.
    */
   OutputStream create(String name) throws IOException;

   boolean exists(String name);

   /**
    * Returns whether the file was removed.
    */
   boolean delete(String name);

   /**
    * Frees anything held for the file.
    */
   void release(String name);

   /**
    * Renames oldName to newName, replacing any file already named newName.
    */
   void rename(String oldName, String newName) throws IOException;

   /**
    * Returns the committer for a stream returned by create(); commit() makes what was written
    * through the stream so far durable.
    */
   Committer beginWrite(OutputStream out) throws IOException;

   /**
    * The time of the last change in milliseconds, or -1 when the file does not exist.
    */
   long lastModified(String name);

   /**
    * Delegates to open, so an implementation supplies only open; overriding open changes both.
    */
   default InputStream openInput(String name) throws IOException {
      return open(name);
   }

   /**
    * Delegates to create, with the same replacing of old content.
    */
   default OutputStream openOutput(String name) throws IOException {
      return create(name);
   }

   /**
    * Delegates to delete, with the same result.
    */
   default boolean deleteFile(String name) {
      return delete(name);
   }

   /**
    * Finishes a write begun by beginWrite.
    */
   public interface Committer {
      /**
       * Covers only bytes already written through the stream when it is called.
       */
      void commit() throws IOException;
   }
}
