/*
 * Base for expressions holding an ordered list of operands. addOperand merges a list of the same
 * type into this one, and copyOperandsTo deep-clones each operand into another list.
 */
package dratalix.mongodbcloud.adapter.query;

import java.util.ArrayList;

public abstract class OperandList extends Expression {
   static String revision = "$Revision: #1 $";
   protected ArrayList<Expression> operands = new ArrayList();

   protected OperandList(int type) {
      super(type);
   }

   public void addOperand(Expression expr) {
      // a list of the same kind is flattened into this one
      if (expr.getType() == super.type) {
         // Example: adding AND[a, b] to AND[c] gives AND[c, a, b], while a list of another type is
         // added as a single operand.
         OperandList l = (OperandList)expr;

         for(int i = 0; i < l.getOperandCount(); ++i) {
            this.operands.add(l.getOperand(i));
         }
      } else {
         this.operands.add(expr);
      }

   }

   public int getOperandCount() {
      return this.operands.size();
   }

   public Expression getOperand(int i) {
      return this.operands.get(i);
   }

   public boolean isLeaf() {
      return false;
   }

   /**
    * Goes through addOperand, so the flattening rule also applies to the copy.
    */
   protected void copyOperandsTo(OperandList target) {
      int count = this.operands.size();

      for(int i = 0; i < count; ++i) {
         target.addOperand(this.operands.get(i).clone());
      }

   }
}
