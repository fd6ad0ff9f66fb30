package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.Describable;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.TableReference;

/**
 * A reference block: the parent table that the owning block's table refers to through a
 * relationship, read from the same rows as the owner (the back end reports it through a
 * Describable per row). For each owner row the parent row is written into the parent's table
 * reference with the owner's key values in the parent key columns.
 */
public class TableQueryNode extends QueryBlock {
   static String revision = "$Revision: #1 $";
   private final RelationshipInfo relationship;
   /**
    * Empty rather than null until the key columns are resolved.
    */
   private int[] argIndexes = new int[0];

   public TableQueryNode(TableReference table, RelationshipInfo relationship) {
      super(table);
      this.relationship = relationship;
   }

   private TableQueryNode(TableQueryNode source) {
      super(source);
      this.relationship = source.relationship;
      // Shared with the source; propagateUpdate assigns a new array instead of writing into this
      // one, so neither block sees the other's resolution.
      this.argIndexes = source.argIndexes;
   }

   public TableQueryNode clone() {
      return new TableQueryNode(this);
   }

   public RelationshipInfo getMetadata() {
      return this.relationship;
   }

   /**
    * Indexes into the owner's columns of the child-side key columns, one per key part, as
    * resolved by buildExpression or propagateUpdate.
    */
   public int[] getArgIndexes() {
      return this.argIndexes;
   }

   /**
    * Resolves the key columns against the owner and returns this table's filter, tied to the
    * relationship, for the owner to AND into its own; null when this table has none.
    */
   public Expression buildExpression(NestedQuery owner) throws SqlException {
      // Resolution may add key columns to the owner, so it runs before the filter is handed over.
      this.propagateUpdate(owner);
      Expression cond = super.table.getInitialCondition();
      // The clone keeps the owner's filter tree apart from the table's own initial condition.
      return cond == null ? null : new MetadataFilter(cond.clone(), this.relationship);
   }

   /**
    * Resolves the key columns against the owner only; this table's filter stays with the engine.
    */
   public void propagateUpdate(NestedQuery owner) throws SqlException {
      // Child attribute k pairs with parent attribute k, so both sides must have as many parts as
      // the parent reports.
      int count = this.relationship.getParentAttributeCount();
      int[] indexes = new int[count];

      for(int k = 0; k < count; ++k) {
         ColumnMeta key = this.relationship.getChildAttribute(k);
         indexes[k] = -1;

         for(int i = 0; i < owner.getColumnCount(); ++i) {
            // Columns are matched by identity, not by name.
            if (owner.getColumn(i) == key) {
               indexes[k] = i;
               break;
            }
         }

         if (indexes[k] == -1) {
            // the owner reads the key column too, so its value can be handed on
            indexes[k] = owner.getColumnCount();
            owner.addColumn(key);
         }
      }

      // Set only once every key part has an index.
      this.argIndexes = indexes;
   }

   /**
    * A tuple condition on this block's column at index, for a parameter whose ordinal falls in
    * this block.
    */
   public TupleCondition buildRef(DistinctAggregate p, int index) {
      // index counts this block's own columns, not the flat index of the owner.
      return new TupleCondition(new ColumnOperand(this.getColumn(index)), p);
   }

   /**
    * Writes the parent row the source describes into this table, with keyValues (the owner's
    * key values, in key-part order) in the parent key columns.
    */
   public void propagateValues(EngineSession connection, Describable source, Object[] keyValues) throws SqlException {
      // Laid out like the mapped table; columns this block does not read stay null.
      Object[] values = new Object[super.mapping.getColumnCount()];
      this.copyRow(values, source);

      // The owner's key values overwrite whatever the source put in the parent key columns.
      for(int k = 0; k < keyValues.length; ++k) {
         ColumnMeta key = this.relationship.getParentAttribute(k);
         values[super.mapping.getColumnIndex(key.getName())] = keyValues[k];
      }

      super.table.execute(connection, values, false);
   }

   /**
    * Drops the parent rows written for the previous owner row, before the next one is read.
    */
   public void restore(Describable source) throws SqlException {
      super.table.reset();
   }
}
