/*
 * Models a disjunction in the filter tree as an operand list. Visitors reach it through their
 * CompoundExpression overload. Copies are built by filling an empty instance with the operands.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * OR list of type 29; its constructor flattens nested OR lists through addOperand.
 */
public class CompoundExpression extends OperandList {
   static String revision = "$Revision: #1 $";

   public CompoundExpression(Expression op1, Expression op2) {
      super(TYPE_OR_LIST);
      this.addOperand(op1);
      this.addOperand(op2);
   }

   /**
    * Creates a node with no operands so clone can fill it through copyOperandsTo rather than
    * through the two-operand constructor.
    */
   private CompoundExpression() {
      super(TYPE_OR_LIST);
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   /**
    * Sums operand weights, like an AND list.
    */
   public int countColumns() {
      int sum = 0;

      for(int i = 0; i < this.operands.size(); ++i) {
         sum += this.operands.get(i).countColumns();
      }

      return sum;
   }

   public ColumnMeta getMetadata() {
      // An OR node has no column metadata of its own, so callers get null here.
      return null;
   }

   public Expression clone() {
      CompoundExpression clon = new CompoundExpression();
      this.copyOperandsTo(clon);
      return clon;
   }
}
