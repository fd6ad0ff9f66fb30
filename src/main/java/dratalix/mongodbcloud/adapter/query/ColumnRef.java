package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * Expression of type 35 wrapping an operand together with a column index, name, type and
 * nullability.
 */
public class ColumnRef extends DelegatingExpression {
   static String revision = "$Revision: #3 $";
   int index;
   String columnName;
   SqlType columnType;
   boolean nullable;

   public ColumnRef(int index, boolean nullable, Expression child, String columnName, SqlType columnType) {
      super(35, child);
      this.index = index;
      this.nullable = nullable;
      this.columnName = columnName;
      this.columnType = columnType;
   }

   /**
    * Never a leaf, since it always wraps an operand.
    */
   public boolean isLeaf() {
      return false;
   }

   public int getIndex() {
      return this.index;
   }

   public String getColumnName() {
      return this.columnName;
   }

   public SqlType getColumnType() {
      return this.columnType;
   }

   public boolean isNullable() {
      return this.nullable;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   /**
    * Clones the operand; the type object is shared.
    */
   public Expression clone() {
      return new ColumnRef(this.index, this.nullable, this.getOperand().clone(), this.columnName, this.columnType);
   }
}
