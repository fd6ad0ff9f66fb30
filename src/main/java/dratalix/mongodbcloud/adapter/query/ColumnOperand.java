/*
 * Leaf expression of type 34 that names one table column through its ColumnMeta and counts as one
 * column. Its clone shares the same ColumnMeta object, so reference comparisons such as
 * Condition.isEquivalent still match the copy.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.sql.SqlException;

public class ColumnOperand extends LeafExpression {
   static String revision = "$Revision: #1 $";
   private final ColumnMeta column;

   public ColumnOperand(ColumnMeta x) {
      super(TYPE_COLUMN_VALUE);
      this.column = x;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public int countColumns() {
      return 1;
   }

   public ColumnMeta getMetadata() {
      return this.column;
   }

   public Expression clone() {
      return new ColumnOperand(this.column);
   }
}
