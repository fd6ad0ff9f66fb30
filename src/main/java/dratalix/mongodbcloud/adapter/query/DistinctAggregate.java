package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * The distinct values one output column of a block must take, such as the join keys another
 * table supplies; ordinal is that column's flat index in the block (see NestedQuery.addParameter).
 * The engine sets the values before each run.
 */
public class DistinctAggregate implements AggregateFunction {
   static String revision = "$Revision: #1 $";
   /**
    * Public and not final, so the flat index can be reassigned after construction.
    */
   public int ordinal;
   private final SqlType dataType;
   private Object[] values;

   public DistinctAggregate(int ordinal, SqlType dataType) {
      this.ordinal = ordinal;
      this.dataType = dataType;
   }

   public void setValues(Object[] values) {
      // The array is kept, not copied; the engine replaces it before each run.
      this.values = values;
   }

   public SqlType getDataType() {
      return this.dataType;
   }

   public Object getValue(DataAdapter adapter) {
      // The first value stands for the whole set; null when none is set or the set is empty.
      return this.values == null || this.values.length == 0 ? null : this.values[0];
   }

   public Object evaluate(DataAdapter adapter, SqlType type) throws SqlException {
      // Only the first value is converted, from the declared dataType to the requested type.
      return type.convert(adapter.getConnection(), this.getValue(adapter), this.dataType);
   }

   public Object[] getValues(DataAdapter adapter) {
      return this.values;
   }

   public Object[] evaluateAll(DataAdapter adapter, SqlType type) throws SqlException {
      // A set that is not set stays null, while an empty set gives an empty array.
      if (this.values == null) {
         return null;
      }

      Object[] result = new Object[this.values.length];

      for(int i = 0; i < result.length; ++i) {
         result[i] = type.convert(adapter.getConnection(), this.values[i], this.dataType);
      }

      return result;
   }

   public boolean isSkipped(int position) {
      // With values {a, b}, positions 0 and 1 are supplied and 2 on are skipped.
      return this.values == null || position >= this.values.length;
   }

   public boolean isFunction(int code) {
      // A value set is never a function result.
      return false;
   }
}
