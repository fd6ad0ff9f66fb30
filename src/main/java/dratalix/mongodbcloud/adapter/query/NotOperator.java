/*
 * Wraps one operand as a NOT expression (type 32) with a fixed weight of 50, and clone copies the
 * operand tree deeply.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.sql.SqlException;

public class NotOperator extends DelegatingExpression {
   static String revision = "$Revision: #2 $";

   public NotOperator(Expression expr) {
      super(TYPE_NOT, expr);
   }

   public int countColumns() {
      return 50;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public Expression clone() {
      return new NotOperator(this.getOperand().clone());
   }
}
