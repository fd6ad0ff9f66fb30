package dratalix.mongodbcloud.sql.lib;

/**
 * A list that takes all the elements of another at its end.
 */
public interface ObjectStackSource {

   /**
    * ObjectStack implements this through ArrayList.addAll.
    */
   static String revision = "$Revision: #1 $";

   /**
    * Appends the elements of other in their order.
    */
   void addAll(ObjectStack other);
}
