package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * The value side of a predicate: one value (a Condition's) or a tuple of values (a
 * TupleCondition's), read as is or converted to a column's type.
 */
public interface AggregateFunction {
   /**
    * DistinctAggregate answers getValue with the first of its tuple's values, and treats a tuple
    * that is not set as skipped at every position.
    */
   String revision = "$Revision: #1 $";

   /** The type of the value as the engine knows it. */
   SqlType getDataType();

   /** The value as it is, or null. */
   Object getValue(DataAdapter adapter) throws SqlException;

   /** The value converted to dataType. */
   Object evaluate(DataAdapter adapter, SqlType dataType) throws SqlException;

   /** The tuple of values as they are. */
   Object[] getValues(DataAdapter adapter) throws SqlException;

   /** The tuple of values, each converted to dataType. */
   Object[] evaluateAll(DataAdapter adapter, SqlType dataType) throws SqlException;

   /** True when the value side supplies nothing at this tuple position. */
   boolean isSkipped(int position);

   /** True when the value is the result of the function with this code. */
   boolean isFunction(int code);
}
