package dratalix.mongodbcloud.sql.lib;

import java.io.CharArrayWriter;

/**
 * A character buffer that is reused: reset() empties it and keeps its array.
 */
public class TextBuffer extends CharArrayWriter {

   static String revision = "$Revision: #1 $";

   public TextBuffer(int initialSize) {
      // toCharArray() returns a copy, so a caller can keep it across reset().
      super(initialSize);
   }
}
