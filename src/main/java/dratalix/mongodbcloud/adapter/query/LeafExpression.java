/*
 * Base for expressions without child operands; isLeaf reports true unless a subclass overrides it.
 */
package dratalix.mongodbcloud.adapter.query;

public abstract class LeafExpression extends Expression {
   static String revision = "$Revision: #1 $";

   protected LeafExpression(int type) {
      super(type);
   }

   public boolean isLeaf() {
      return true;
   }
}
