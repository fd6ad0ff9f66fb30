/*
 * Compares an operand against a value held by an AggregateFunction, with the comparison given by
 * the type code. evaluate produces that value in the requested SQL type, and countColumns returns
 * a weight that favours equality over other comparisons. isEquivalent lets Expression.conjoin skip
 * a duplicate term when adding to an existing AND list.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.SqlSession;
import dratalix.mongodbcloud.sql.TypedValue;
import dratalix.mongodbcloud.sql.types.SqlType;

public class Condition extends DelegatingExpression {
   static String revision = "$Revision: #8 $";
   AggregateFunction predicate;

   public Condition(int type, Expression child, AggregateFunction predicate) {
      super(type, child);
      this.predicate = predicate;
   }

   public int countColumns() {
      int val;
      switch(super.type) {
      // Equality (21) weighs 100, every other type 20.
      case TYPE_EQUAL:
         val = 100;
         break;
      default:
         val = 20;
      }

      return val;
   }

   public Object evaluate(DataAdapter adapter, SqlType dataType) throws SqlException {
      Object result;
      if (this.predicate instanceof TypedValue) {
         TypedValue fc = (TypedValue)this.predicate;
         // For IS NULL (27), or when the value is untyped, the value is returned as read, with no
         // conversion.
         if (super.type == TYPE_IS_NULL || fc.getDataType().isUntyped()) {
            result = fc.getValue(adapter);
            return result;
         }

         // convert the value from its own type to the requested one
         SqlSession conn = (SqlSession)adapter.getConnection();
         Object value = fc.getValue(adapter);
         SqlType sourceType = fc.getDataType();
         result = dataType.convert(conn, value, sourceType);
      } else {
         result = this.predicate.evaluate(adapter, dataType);
      }

      return result;
   }

   public AggregateFunction getPredicate() throws SqlException {
      return this.predicate;
   }

   public boolean matchesAt(int tuplesize) {
      return this.predicate.isSkipped(tuplesize);
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   /**
    * The predicate object is shared, so a clone stays equivalent to the original whenever its
    * operand keeps the same metadata, as a cloned ColumnOperand does.
    */
   public Expression clone() {
      return new Condition(super.type, this.getOperand().clone(), this.predicate);
   }

   /**
    * The predicate and the operand metadata are compared by reference, so two separate but equal
    * predicate objects do not match.
    */
   final boolean isEquivalent(Expression o) {
      if (!(o instanceof Condition)) {
         return false;
      } else {
         Condition cond = (Condition)o;
         return cond.type == super.type && cond.getPredicate() == this.getPredicate() && cond.getOperand().getType() == this.getOperand().getType() && cond.getOperand().getMetadata() == this.getOperand().getMetadata();
      }
   }

   /**
    * Empty when there is no predicate or when the predicate currently holds null.
    */
   public boolean isEmptyFor(DataAdapter adapter) {
      if (this.predicate == null) {
         return true;
      } else {
         return this.predicate.getValue(adapter) == null;
      }
   }
}
