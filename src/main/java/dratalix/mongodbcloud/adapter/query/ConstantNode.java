package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * Leaf of type 36 holding a literal value, such as the argument of SUM(1) or COUNT(*); it names
 * no column.
 */
public class ConstantNode extends LeafExpression {
   static String revision = "$Revision: #1 $";
   private final Object value;

   public ConstantNode(Object value) {
      super(TYPE_CONSTANT);
      // The value is stored as given, null included.
      this.value = value;
   }

   public Object getValue() {
      return this.value;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public int countColumns() {
      // A literal reads no column, so it adds nothing to the count of a list around it.
      return 0;
   }

   public ColumnMeta getMetadata() {
      return null;
   }

   /**
    * The value is shared, not copied.
    */
   public Expression clone() {
      return new ConstantNode(this.value);
   }
}
