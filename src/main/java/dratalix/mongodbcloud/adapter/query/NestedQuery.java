/*
 * Query block for one table that also holds nested blocks for tables embedded under it, each
 * linked by a RelationshipInfo whose first parent and child attributes form the join key. Result
 * columns are numbered with this block's own columns first, then each nested block's columns in
 * list order; countColumns, findColumnIndex and getExpressionAt all follow that layout. Rows are
 * read either all at once with fetchRows or one parent row at a time. For the stepwise path,
 * fetchNext with a null cursor stores the query's cursor in iterator, which advance and resetRows
 * then require.
 */
package dratalix.mongodbcloud.adapter.query;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.Cursor;
import dratalix.mongodbcloud.adapter.Describable;
import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.ResultColumn;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.TableNesting;
import dratalix.mongodbcloud.sql.TableReference;
import dratalix.mongodbcloud.sql.types.SqlType;

public class NestedQuery extends QueryBlock {
   static String revision = "$Revision: #9 $";

   /**
    * Null for a top-level block; otherwise its first child attribute is the key column that the
    * fetch methods fill with the parent's key.
    */
   private final RelationshipInfo relationship;
   /**
    * Nested blocks, kept apart from the TableQueryNode children reached through getChild and
    * getChildCount.
    */
   private final ArrayList<NestedQuery> children = new ArrayList();
   public Expression[] columns2;
   public String[] labels;
   public SqlType[] dataTypes;
   public Expression[] conditions;
   public Expression joinCondition;
   /**
    * Deep-copied by the copy constructor; otherwise only stored and returned.
    */
   private ColumnSpec rowState;
   public boolean outer;
   public boolean distinct;
   public boolean grouped;
   public boolean ordered;
   public boolean nullable;
   /**
    * Cursor for stepwise reading; set when fetchNext starts the query and on every fetchRowsOuter
    * call, and read by advance and resetRows.
    */
   private Cursor iterator;
   /**
    * Cleared by fetchNext and fetchRowsOuter when their cursor runs out; advance returns it.
    */
   boolean iterating;

   public NestedQuery(TableReference table, RelationshipInfo metadata) {
      super(table);
      this.relationship = metadata;
   }

   /**
    * Deep-copies the nested blocks, the condition and rowState, because conjoin modifies condition
    * lists in place; the relationship object is shared.
    */
   private NestedQuery(NestedQuery nq) {
      super(nq);
      this.relationship = nq.relationship;

      for(int i = 0; i < nq.children.size(); ++i) {
         NestedQuery child = nq.children.get(i);
         this.children.add(child.clone());
      }

      if (nq.condition != null) {
         super.condition = nq.condition.clone();
      }

      if (nq.rowState != null) {
         this.rowState = nq.rowState.clone();
      }

   }

   public NestedQuery clone() {
      return new NestedQuery(this);
   }

   public void addChildren(ArrayList<TableNesting> nestings) {
      // Creates one nested block for each nesting that findNext returns for this table, stopping
      // at the first null.
      for(TableNesting n = TableNesting.findNext(nestings, super.table, true); n != null; n = TableNesting.findNext(nestings, super.table, true)) {
         NestedQuery child = new NestedQuery(n.childTable, n.relationship);
         this.children.add(child);
      }

   }

   public void addChild(NestedQuery child) {
      this.children.add(child);
   }

   /**
    * Levels of nested blocks below this one: 0 without nested children.
    */
   public int getDepth() {
      int depth = 0;

      for(int i = 0; i < this.children.size(); ++i) {
         // Example: children of depth 0 and 1 give max(1, 2) = 2.
         depth = Math.max(depth, 1 + this.children.get(i).getDepth());
      }

      return depth;
   }

   public NestedQuery getNestedQuery(int i) {
      return this.children.get(i);
   }

   public int getNestedQueryCount() {
      return this.children.size();
   }

   /**
    * Selects this block's columns, builds its condition from the table's initial condition and
    * from each inner-joined reference, then resolves the nested blocks. Because of that last step,
    * one call on the top block resolves the whole tree.
    */
   public void resolve() throws SqlException {
      int count = super.mapping.getColumnCount();
      ColumnMeta k = null;
      if (this.relationship != null) {
         k = this.relationship.getFirstChildAttribute();
      }

      // Indexed by mapping column position, so the flags must cover every mapped column.
      boolean[] inherent = super.table.getFlags();

      int i;
      ColumnMeta column;
      for(i = 0; i < count; ++i) {
         column = super.mapping.getColumn(i);
         // A column with a size or a known position is always selected. Any other column is
         // selected only when its flag is set and it is not the relationship's child key, which
         // the fetch methods fill from the parent instead.
         if (column.hasSize() || column.getPosition() != -1) {
            this.addColumn(column);
         } else if (k != column && inherent[i]) {
            this.addColumn(column);
         }
      }

      Expression cond = super.table.getInitialCondition();

      TableQueryNode child;
      for(i = 0; i < this.getChildCount(); ++i) {
         child = this.getChild(i);
         // An inner-joined reference adds its filter terms, since its rows come from the same
         // documents; an outer-joined one must not narrow this table's rows, so it only receives
         // its key indexes and adds nothing to the condition.
         if (!child.getTable().isOuterJoin()) {
            cond = Expression.conjoin(cond, child.buildExpression(this));
         } else {
            child.propagateUpdate(this);
         }
      }

      this.setCondition(cond);

      for(i = 0; i < this.children.size(); ++i) {
         this.children.get(i).resolve();
      }

   }

   public void setRowState(ColumnSpec state) {
      this.rowState = state;
   }

   public ColumnSpec getRowState() {
      return this.rowState;
   }

   public boolean hasMetadata() {
      return this.relationship != null;
   }

   public RelationshipInfo getMetadata() {
      return this.relationship;
   }

   /**
    * Counts this block's columns plus every nested block's total, recursively; findColumnIndex and
    * getExpressionAt use the same sums as offsets.
    */
   public int countColumns() {
      int count = this.getTotalColumnCount();

      for(int i = 0; i < this.children.size(); ++i) {
         NestedQuery child = this.children.get(i);
         count += child.countColumns();
      }

      return count;
   }

   /**
    * Looks in this block first, then in each nested block with the index shifted by all columns
    * before it. Example: with 3 own columns and a first child of 2 columns, index 1 inside the
    * second child is returned as 1 + 3 + 2 = 6.
    */
   public int findColumnIndex(String tname, String alias, String cname) {
      int i = super.findColumnIndex(tname, alias, cname);
      if (i != -1) {
         return i;
      } else {
         int offset = this.getTotalColumnCount();

         for(i = 0; i < this.children.size(); ++i) {
            NestedQuery child = this.children.get(i);
            int j = child.findColumnIndex(tname, alias, cname);
            if (j != -1) {
               return j + offset;
            }

            // a child's join key resolves to the parent's key column
            if (child.getTable().findTable(tname, alias) != null) {
               RelationshipInfo metadata = child.getMetadata();
               if (cname.equals(metadata.getFirstChildAttribute().getName())) {
                  return super.findColumnIndex(null, null, metadata.getFirstParentAttribute().getName());
               }
            }

            offset += child.countColumns();
         }

         return -1;
      }
   }

   public TableReference findTable(String cat, String name) {
      TableReference t = super.findTable(cat, name);
      if (t != null) {
         return t;
      } else {
         for(int i = 0; i < this.children.size(); ++i) {
            NestedQuery child = this.children.get(i);
            t = child.findTable(cat, name);
            if (t != null) {
               return t;
            }
         }

         return null;
      }
   }

   /**
    * Example: with 3 own columns and a first child of 2 columns, i = 4 becomes 1 and that child
    * answers it. An index past every child returns null.
    */
   public ResultColumn getExpressionAt(int i) {
      int count = this.getTotalColumnCount();
      if (i < count) {
         return super.getExpressionAt(i);
      } else {
         i -= count;

         for(int j = 0; j < this.children.size(); ++j) {
            NestedQuery child = this.children.get(j);
            int k = child.countColumns();
            if (i < k) {
               return child.getExpressionAt(i);
            }

            i -= k;
         }

         return null;
      }
   }

   public void collectTables(ArrayList<TableReference> tables) {
      super.collectTables(tables);

      for(int i = 0; i < this.children.size(); ++i) {
         NestedQuery q = this.children.get(i);
         q.collectTables(tables);
      }

   }

   /**
    * Returns the weight that countColumns sums over the condition, e.g. an equality plus a tuple
    * condition gives 100 + 20 = 120, or 0 when there is no condition.
    */
   public int getConditionCount() {
      return super.condition == null ? 0 : super.condition.countColumns();
   }

   /**
    * Own columns are checked for the tuple-condition flag (30); later indexes are passed to the
    * superclass.
    */
   public boolean isFlagged(int i) {
      return i < this.getColumnCount() ? this.getColumn(i).hasFlag(Expression.TYPE_TUPLE_CONDITION) : super.isFlagged(i);
   }

   /**
    * Adds a tuple condition on the parameter's ordinal column to this block's condition; ordinals
    * past the own columns are mapped onto the TableQueryNode children. Example: with 4 own columns
    * and a first child of 3, ordinal 5 becomes index 1 and child 0 builds the reference. An
    * ordinal past all children leaves expr null, and conjoin then keeps the condition unchanged.
    */
   public void addParameter(DistinctAggregate p) throws SqlException {
      TupleCondition expr = null;
      int index = p.ordinal;
      if (index >= this.getColumnCount()) {
         index -= this.getColumnCount();

         for(int i = 0; i < this.getChildCount(); ++i) {
            TableQueryNode q = this.getChild(i);
            int cc = q.getColumnCount();
            if (index < cc) {
               expr = q.buildRef(p, index);
               break;
            }

            index -= cc;
         }
      } else {
         ColumnMeta column = this.getColumn(index);
         expr = new TupleCondition(new ColumnOperand(column), p);
      }

      super.condition = Expression.conjoin(super.condition, expr);
   }

   /**
    * Applied to this block first, then to each nested block, depth first.
    */
   public void setParameters(EngineSession connection) {
      super.setParameters(connection);

      for(int i = 0; i < this.children.size(); ++i) {
         NestedQuery q = this.children.get(i);
         q.setParameters(connection);
      }

   }

   /**
    * Undone in the same order as setParameters.
    */
   public void unsetParameters(EngineSession connection) {
      super.unsetParameters(connection);

      for(int i = 0; i < this.children.size(); ++i) {
         NestedQuery q = this.children.get(i);
         q.unsetParameters(connection);
      }

   }

   /**
    * Reads every row from the cursor, or from a new query on this block when cursor is null, and
    * passes each row to the table. It then feeds the reference children and the nested blocks from
    * that row. A non-null id is the parent's key and overwrites the child key column of each row.
    * The cursor is reset after the last row.
    */
   public void fetchRows(EngineSession connection, Cursor cursor, Object id) {
      DataAdapter adapter = connection.getAdapter(super.mapping);
      if (cursor == null) {
         cursor = adapter.executeQuery(this, 0L, false);
      }

      while(cursor.next()) {
         Object[] values = new Object[super.mapping.getColumnCount()];
         this.fillRow(values, cursor);
         ColumnMeta k;
         if (id != null) {
            k = this.relationship.getFirstChildAttribute();
            values[super.mapping.getColumnIndex(k.getName())] = id;
         }

         super.table.execute(connection, values, false);

         int i;
         for(i = 0; i < this.getChildCount(); ++i) {
            // describe is indexed like getChild, while openCursor below is indexed like the nested
            // block list.
            Describable propertySource = cursor.describe(i);
            if (propertySource != null) {
               TableQueryNode childq = this.getChild(i);
               int[] colz = childq.getArgIndexes();
               Object[] vals = new Object[colz.length];

               // Each arg index names a column of this block; its value is taken from the row
               // through that column's mapping position.
               for(int j = 0; j < vals.length; ++j) {
                  k = this.getColumn(colz[j]);
                  vals[j] = values[super.mapping.getColumnIndex(k.getName())];
               }

               childq.propagateValues(connection, propertySource, vals);
            }
         }

         for(i = 0; i < this.children.size(); ++i) {
            Cursor nested = cursor.openCursor(i);
            if (nested != null) {
               NestedQuery q = this.children.get(i);
               // The relationship's parent column is this row's key for nested children.
               k = q.getMetadata().getFirstParentAttribute();
               Object nestedId = values[super.mapping.getColumnIndex(k.getName())];
               q.fetchRows(connection, nested, nestedId);
               nested.reset();
            }
         }
      }

      cursor.reset();
   }

   /**
    * Reads at most one row per call; with a null cursor it first starts the query and stores the
    * cursor as iterator for advance. Nested blocks are filled through fetchRowsOuter. When the
    * cursor is exhausted it is reset and iterating is cleared.
    */
   public void fetchNext(EngineSession connection, Cursor cursor, Object id) {
      DataAdapter adapter = connection.getAdapter(super.mapping);
      if (cursor == null) {
         cursor = adapter.executeQuery(this, 0L, false);
         this.iterator = cursor;
         this.iterating = true;
      }

      int i;
      Object[] values;
      ColumnMeta k;
      if (cursor.next()) {
         values = new Object[super.mapping.getColumnCount()];
         this.fillRow(values, cursor);
         if (id != null) {
            k = this.relationship.getFirstChildAttribute();
            values[super.mapping.getColumnIndex(k.getName())] = id;
         }

         super.table.execute(connection, values, false);

         for(i = 0; i < this.getChildCount(); ++i) {
            Describable propertySource = cursor.describe(i);
            if (propertySource != null) {
               TableQueryNode childq = this.getChild(i);
               int[] colz = childq.getArgIndexes();
               Object[] vals = new Object[colz.length];

               for(int j = 0; j < vals.length; ++j) {
                  k = this.getColumn(colz[j]);
                  vals[j] = values[super.mapping.getColumnIndex(k.getName())];
               }

               childq.propagateValues(connection, propertySource, vals);
            }
         }

         for(i = 0; i < this.children.size(); ++i) {
            Cursor nested = cursor.openCursor(i);
            if (nested != null) {
               NestedQuery q = this.children.get(i);
               k = q.getMetadata().getFirstParentAttribute();
               Object key = values[super.mapping.getColumnIndex(k.getName())];
               q.fetchRowsOuter(connection, nested, key, super.table.isOuterJoin());
               nested.reset();
            }
         }
      } else {
         cursor.reset();
         this.iterating = false;
      }

   }

   /**
    * Reads every row for one parent key; count tracks whether any row matched. The cursor is kept
    * as the iterator that resetRows restores from.
    */
   public void fetchRowsOuter(EngineSession connection, Cursor cursor, Object id, boolean outerJoin) {
      DataAdapter adapter = connection.getAdapter(super.mapping);
      int count = 0;
      // Stays -1 when id is null, in which case no key is written.
      int key = -1;
      if (cursor == null) {
         cursor = adapter.executeQuery(this, 0L, false);
         this.iterating = true;
      }

      this.iterator = cursor;

      int values = super.mapping.getColumnCount();
      ColumnMeta k;
      if (id != null) {
         k = this.relationship.getFirstChildAttribute();
         key = super.mapping.getColumnIndex(k.getName());
      }

      boolean next;
      do {
         // A fresh array on each pass keeps only the key in the final pass, which becomes the
         // outer-join row. Example: no rows with outerJoin true gives one execute of a key-only
         // row, while two rows give two executes and no extra one.
         Object[] v = new Object[values];
         if (id != null) {
            v[key] = id;
         }

         next = cursor.next();
         if (next) {
            ++count;
            this.fillRow(v, cursor);
            super.table.execute(connection, v, false);
         } else if (count == 0 && outerJoin) {
            // an outer join without matches still yields one row holding only the key
            super.table.execute(connection, v, false);
         }
      } while(next);

      cursor.reset();
      this.iterating = false;
   }

   /**
    * Steps the stored iterator by one parent row. It clears the table, restores reference children
    * from the cursor's descriptions, rewinds nested blocks that have an open cursor, then reads
    * the next row. It returns iterating, which fetchNext clears once the cursor is exhausted, and
    * it needs an earlier fetchNext with a null cursor so that iterator is set.
    */
   public boolean advance(EngineSession connection) {
      super.table.reset();

      int i;
      Describable desc;
      for(i = 0; i < this.getChildCount(); ++i) {
         desc = this.iterator.describe(i);
         if (desc != null) {
            this.getChild(i).restore(desc);
         }
      }

      for(i = 0; i < this.children.size(); ++i) {
         NestedQuery nq = this.children.get(i);
         if (this.iterator.openCursor(i) != null) {
            nq.resetRows();
         }
      }

      this.fetchNext(connection, this.iterator, null);
      return this.iterating;
   }

   /**
    * Performs the same restore steps as advance without reading a row, recursively; iterator must
    * already be set, as fetchRowsOuter does for nested blocks.
    */
   public void resetRows() {
      super.table.reset();

      int i;
      Describable desc;
      for(i = 0; i < this.getChildCount(); ++i) {
         desc = this.iterator.describe(i);
         if (desc != null) {
            this.getChild(i).restore(desc);
         }
      }

      for(i = 0; i < this.children.size(); ++i) {
         NestedQuery nq = this.children.get(i);
         if (this.iterator.openCursor(i) != null) {
            nq.resetRows();
         }
      }

   }
}
