package dratalix.mongodbcloud.adapter.query;

/**
 * The engine's saved row state of a nested block: the values of the row last read, kept so the
 * block can be resumed; clone copies them.
 */
public class ColumnSpec {
   static String revision = "$Revision: #1 $";
   private final Object[] values;

   public ColumnSpec(Object[] values) {
      // The array is kept, not copied, so later changes by the caller show through; only clone
      // takes a copy.
      this.values = values;
   }

   public Object[] getValues() {
      return this.values;
   }

   public ColumnSpec clone() {
      // The array copy is shallow: the row values themselves stay shared.
      return new ColumnSpec(this.values == null ? null : this.values.clone());
   }
}
