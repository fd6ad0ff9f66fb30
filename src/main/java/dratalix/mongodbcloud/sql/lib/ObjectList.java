package dratalix.mongodbcloud.sql.lib;

import java.util.ArrayList;

/**
 * A list of objects with removal from the front.
 */
public class ObjectList extends ArrayList<Object> {

   static String revision = "$Revision: #1 $";

   public Object removeFirst() {
      // Moves every later element down one; an empty list throws IndexOutOfBoundsException.
      return remove(0);
   }
}
