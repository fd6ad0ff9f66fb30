package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * Expression of type 35 wrapping an operand together with a column index, name, type and
 * nullability; an output column that an aggregate function (COUNT 71, SUM 72, MIN 73, MAX 74,
 * AVG 75) computes over its operand carries the function's code, a plain returned field 0.
 */
public class ColumnRef extends DelegatingExpression {
   static String revision = "$Revision: #3 $";
   int index;
   String columnName;
   SqlType columnType;
   boolean nullable;
   int function;

   public ColumnRef(int index, boolean nullable, Expression child, String columnName, SqlType columnType) {
      this(index, nullable, child, columnName, columnType, 0);
   }

   public ColumnRef(int index, boolean nullable, Expression child, String columnName, SqlType columnType, int function) {
      super(TYPE_COLUMN_REF, child);
      this.index = index;
      this.nullable = nullable;
      this.columnName = columnName;
      this.columnType = columnType;
      this.function = function;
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

   public int getFunction() {
      return this.function;
   }

   /**
    * True for a plain returned field, which no aggregate function computes.
    */
   public boolean isReturnField() {
      return this.function == 0;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   /**
    * Clones the operand; the type object is shared.
    */
   public Expression clone() {
      return new ColumnRef(this.index, this.nullable, this.getOperand().clone(), this.columnName, this.columnType, this.function);
   }
}
