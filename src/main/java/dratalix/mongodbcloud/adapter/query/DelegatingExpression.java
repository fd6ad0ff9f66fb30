package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;

/**
 * Base for expressions that wrap one operand; the column count and the column metadata are the
 * operand's unless a subclass says otherwise.
 */
public abstract class DelegatingExpression extends Expression {
   static String revision = "$Revision: #1 $";
   private final Expression operand;

   protected DelegatingExpression(int type, Expression operand) {
      super(type);
      // The operand is not checked here; countColumns and getMetadata call through it.
      this.operand = operand;
   }

   public Expression getOperand() {
      return this.operand;
   }

   public boolean isLeaf() {
      // False even when the wrapped operand is itself a leaf.
      return false;
   }

   public int countColumns() {
      return this.operand.countColumns();
   }

   public ColumnMeta getMetadata() {
      return this.operand.getMetadata();
   }
}
