/*
 * Wraps one operand as an EXISTS expression (type 31) with a fixed weight of 50, and clone copies
 * the operand tree deeply.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.sql.SqlException;

public class ExistsOperator extends DelegatingExpression {
   static String revision = "$Revision: #1 $";

   public ExistsOperator(Expression expr) {
      super(TYPE_EXISTS, expr);
   }

   public int countColumns() {
      return 50;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public Expression clone() {
      return new ExistsOperator(this.getOperand().clone());
   }
}
