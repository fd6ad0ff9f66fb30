/*
 * Tests an operand against a tuple of values produced by an AggregateFunction (type 30), with a
 * weight of 20 like non-equality conditions. evaluateTuple has the source evaluate the values for
 * a given type, while fetchTuple reads them as stored. A null tuple, or a null first value, makes
 * the condition count as empty.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

public class TupleCondition extends DelegatingExpression {
   static String revision = "$Revision: #3 $";
   private AggregateFunction tupleSource;

   public TupleCondition(Expression expr, AggregateFunction metadata) {
      super(TYPE_TUPLE_CONDITION, expr);
      this.tupleSource = metadata;
   }

   public int countColumns() {
      return 20;
   }

   public Object[] evaluateTuple(DataAdapter adapter, SqlType dataType) throws SqlException {
      return this.tupleSource.evaluateAll(adapter, dataType);
   }

   public Object[] fetchTuple(DataAdapter adapter) throws SqlException {
      return this.tupleSource.getValues(adapter);
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   /**
    * The tuple source is shared with the clone; only the operand tree is copied.
    */
   public Expression clone() {
      return new TupleCondition(this.getOperand().clone(), this.tupleSource);
   }

   public boolean isEmptyFor(DataAdapter adapter) {
      Object[] tuple = this.fetchTuple(adapter);
      if (tuple == null) {
         return true;
      } else {
         return tuple[0] == null;
      }
   }
}
