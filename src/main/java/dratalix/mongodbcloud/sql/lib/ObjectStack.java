package dratalix.mongodbcloud.sql.lib;

import java.util.ArrayList;

/**
 * A list of objects; push adds at the end, so it also serves as a stack whose top is the last
 * index.
 */
public class ObjectStack extends ArrayList<Object> implements ObjectStackSource {

   static String revision = "$Revision: #1 $";

   public ObjectStack() {
   }

   /**
    * minimize asks for the storage to shrink again after removals; this list keeps its capacity.
    */
   public ObjectStack(int initialCapacity, boolean minimize) {
      super(initialCapacity);
   }

   public void push(Object element) {
      // Adds at the end, so the top is at size() - 1.
      add(element);
   }

   @Override
   public void addAll(ObjectStack other) {
      // ArrayList.addAll appends the elements of other in their order; other must not be null.
      super.addAll(other);
   }
}
