/*
 * AND list (type 28) whose weight is the sum of its operands' weights and which has no column
 * metadata of its own. Example: an equality plus a tuple condition weighs 100 + 20 = 120.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.sql.SqlException;

public class ExpressionList extends OperandList {
   static String revision = "$Revision: #1 $";

   public ExpressionList(Expression op1, Expression op2) {
      super(TYPE_AND_LIST);
      this.addOperand(op1);
      this.addOperand(op2);
   }

   /**
    * Used only by clone, which then fills the empty list with copies of the operands.
    */
   private ExpressionList() {
      super(TYPE_AND_LIST);
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public int countColumns() {
      int sum = 0;

      for(int i = 0; i < this.operands.size(); ++i) {
         Expression operand = this.operands.get(i);
         sum += operand.countColumns();
      }

      return sum;
   }

   public ColumnMeta getMetadata() {
      return null;
   }

   public Expression clone() {
      ExpressionList clon = new ExpressionList();
      this.copyOperandsTo(clon);
      return clon;
   }
}
