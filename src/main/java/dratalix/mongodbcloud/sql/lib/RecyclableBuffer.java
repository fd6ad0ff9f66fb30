package dratalix.mongodbcloud.sql.lib;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer that a session reuses: reset() empties it and keeps its array.
 */
public class RecyclableBuffer extends ByteArrayOutputStream {

   /**
    * toByteArray() returns a copy, so a caller can keep it across reset().
    */
   static String revision = "$Revision: #1 $";
}
