package dratalix.mongodbcloud.sql.lib.java;

import java.io.IOException;

/**
 * Turns any failure of a file copy into the IOException that the file methods declare.
 */
public class ArchiveErrors {

   static String revision = "$Revision: #1 $";

   /**
    * Returns t itself when it is an IOException, else an IOException caused by t.
    */
   public static IOException wrap(Throwable t) {
      if (t instanceof IOException) {
         // An IOException is returned as it is, keeping its own type and message.
         return (IOException) t;
      }
      // Any other throwable becomes the cause, and the message is its toString().
      return new IOException(t);
   }
}
