package dratalix.mongodbcloud.sql.lib;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The FileAccess of the local file system. Names are file paths, relative ones resolved against
 * the working directory.
 */
public class FileSink implements FileAccess {

   static String revision = "$Revision: #1 $";

   /**
    * One shared instance is enough, since it holds no state per file.
    */
   private static final FileSink instance = new FileSink();

   public static FileSink getInstance() {
      return instance;
   }

   @Override
   public InputStream open(String name) throws IOException {
      // A missing file throws FileNotFoundException.
      return new FileInputStream(name);
   }

   /**
    * Returns the plain FileOutputStream, so that beginWrite can reach its descriptor.
    */
   @Override
   public OutputStream create(String name) throws IOException {
      // FileOutputStream truncates an existing file, which gives create its replacing of old
      // content.
      return new FileOutputStream(name);
   }

   @Override
   public boolean exists(String name) {
      return new File(name).exists();
   }

   @Override
   public boolean delete(String name) {
      return new File(name).delete();
   }

   @Override
   public void release(String name) {
      // nothing is held per file
   }

   @Override
   public void rename(String oldName, String newName) throws IOException {
      // Without REPLACE_EXISTING, Files.move would throw FileAlreadyExistsException when newName
      // exists.
      Files.move(Paths.get(oldName), Paths.get(newName), StandardCopyOption.REPLACE_EXISTING);
   }

   /**
    * The stream must be one returned by create().
    */
   @Override
   public FileCommitter beginWrite(OutputStream out) throws IOException {
      // A stream not returned by create(), such as a wrapped one, throws ClassCastException here.
      return new FileCommitter(((FileOutputStream) out).getFD());
   }

   /**
    * Forces the written bytes to the device.
    */
   public static class FileCommitter implements Committer {
      private final FileDescriptor descriptor;

      FileCommitter(FileDescriptor descriptor) {
         this.descriptor = descriptor;
      }

      @Override
      public void commit() throws IOException {
         // Blocks until the device holds the bytes already handed to the descriptor; bytes still
         // in an outer buffer are not included.
         descriptor.sync();
      }
   }

   @Override
   public long lastModified(String name) {
      File file = new File(name);
      // File.lastModified gives 0 for a missing file, so existence is checked first to return -1.
      return file.exists() ? file.lastModified() : -1;
   }
}
