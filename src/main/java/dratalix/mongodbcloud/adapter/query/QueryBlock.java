package dratalix.mongodbcloud.adapter.query;

import java.util.ArrayList;

import dratalix.mongodbcloud.adapter.Accessor;
import dratalix.mongodbcloud.adapter.Cursor;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.adapter.metadata.TableMetadata;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.ResultColumn;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.TableReference;

/**
 * A query over one mapped table for the adapter: the engine's table reference, the columns to
 * read, the filter, and the reference blocks (TableQueryNode) of parent tables whose columns are
 * read from the same rows. Flat column indexes count the own columns first, then each reference
 * block's in order. The adapter keeps its own translation of the block in the query-info slot.
 */
public abstract class QueryBlock {
   static String revision = "$Revision: #1 $";
   protected final TableReference table;
   protected final TableMetadata mapping;
   protected Expression condition;
   /**
    * Own columns in this list come first in the flat column order.
    */
   public ArrayList<ColumnMeta> columns = new ArrayList();
   private final ArrayList<TableQueryNode> references = new ArrayList();
   /**
    * Not copied by the copy constructor, and neither is the session.
    */
   private Object queryInfo;
   private EngineSession session;

   protected QueryBlock(TableReference table) {
      this.table = table;
      this.mapping = table.getMapping();
   }

   /**
    * Copies the columns and clones the reference blocks; the condition is shared and the
    * adapter's query info is not taken over, so the copy is offered to the adapter afresh.
    */
   protected QueryBlock(QueryBlock source) {
      this.table = source.table;
      this.mapping = source.mapping;
      // The condition tree is shared, so changes to its nodes show in both blocks.
      this.condition = source.condition;
      // A new list, but the ColumnMeta objects in it are shared.
      this.columns = new ArrayList(source.columns);

      for(int i = 0; i < source.references.size(); ++i) {
         // The reference blocks are cloned, so their key indexes and columns can change apart from
         // the source.
         this.references.add(source.references.get(i).clone());
      }

   }

   public abstract QueryBlock clone();

   public TableReference getTable() {
      return this.table;
   }

   /**
    * The table reference, whose flags tell which columns of the mapped table the statement uses.
    */
   public TableReference getSelection() {
      return this.table;
   }

   public TableMetadata getMapping() {
      return this.mapping;
   }

   public void addColumn(ColumnMeta column) {
      this.columns.add(column);
   }

   public ColumnMeta getColumn(int i) {
      return this.columns.get(i);
   }

   public int getColumnCount() {
      return this.columns.size();
   }

   /**
    * Own columns plus every reference block's.
    */
   public int getTotalColumnCount() {
      // A block with 3 own columns and reference blocks of 2 and 4 columns counts 9.
      int count = this.columns.size();

      for(int i = 0; i < this.references.size(); ++i) {
         count += this.references.get(i).getTotalColumnCount();
      }

      return count;
   }

   public void addChild(TableQueryNode child) {
      this.references.add(child);
   }

   public TableQueryNode getChild(int i) {
      return this.references.get(i);
   }

   public int getChildCount() {
      return this.references.size();
   }

   public int getReferenceCount() {
      return this.references.size();
   }

   public Expression getCondition() {
      return this.condition;
   }

   public void setCondition(Expression condition) {
      this.condition = condition;
   }

   public Object getQueryInfo() {
      return this.queryInfo;
   }

   public void setQueryInfo(Object info) {
      this.queryInfo = info;
   }

   /**
    * The adapter's query info under the name the wire code reads it by.
    */
   public Object getUserData() {
      return this.queryInfo;
   }

   /**
    * The flat index of the column named cname of the table named tname or aliased alias (null
    * matches any), or -1.
    */
   public int findColumnIndex(String tname, String alias, String cname) {
      // Own columns are searched only when this block's table matches; the first column with the
      // name wins.
      if (this.table.findTable(tname, alias) != null) {
         for(int i = 0; i < this.columns.size(); ++i) {
            if (cname.equals(this.getColumn(i).getName())) {
               return i;
            }
         }
      }

      // Each reference block's local index is shifted by all columns before it: with 3 own columns
      // and a first block of 2, column 1 of the second block is 6.
      int offset = this.columns.size();

      for(int i = 0; i < this.references.size(); ++i) {
         TableQueryNode child = this.references.get(i);
         int j = child.findColumnIndex(tname, alias, cname);
         if (j != -1) {
            return j + offset;
         }

         offset += child.getTotalColumnCount();
      }

      return -1;
   }

   public TableReference findTable(String name, String alias) {
      TableReference t = this.table.findTable(name, alias);

      // Own table first, then the reference blocks in order, each searched through its own
      // references.
      for(int i = 0; t == null && i < this.references.size(); ++i) {
         t = this.references.get(i).findTable(name, alias);
      }

      return t;
   }

   /**
    * The column at a flat index, or null past the last one.
    */
   public ResultColumn getExpressionAt(int i) {
      if (i < this.columns.size()) {
         return new ResultColumn(this.table, this.getColumn(i));
      } else {
         // i must not be negative; a negative index reaches columns.get and throws.
         i -= this.columns.size();

         for(int j = 0; j < this.references.size(); ++j) {
            TableQueryNode child = this.references.get(j);
            int k = child.getTotalColumnCount();
            if (i < k) {
               return child.getExpressionAt(i);
            }

            i -= k;
         }

         return null;
      }
   }

   public void collectTables(ArrayList<TableReference> tables) {
      tables.add(this.table);

      for(int i = 0; i < this.references.size(); ++i) {
         this.references.get(i).collectTables(tables);
      }

   }

   /**
    * Whether the column at a flat index has flag 30; false past the last one.
    */
   public boolean isFlagged(int i) {
      if (i < this.columns.size()) {
         return this.getColumn(i).hasFlag(Expression.TYPE_TUPLE_CONDITION);
      } else {
         i -= this.columns.size();

         for(int j = 0; j < this.references.size(); ++j) {
            TableQueryNode child = this.references.get(j);
            int k = child.getTotalColumnCount();
            if (i < k) {
               return child.isFlagged(i);
            }

            i -= k;
         }

         return false;
      }
   }

   /**
    * Binds the engine session that runs this block, and its reference blocks, for one execution.
    */
   public void setParameters(EngineSession connection) {
      // Every reference block is bound to the same session.
      this.session = connection;

      for(int i = 0; i < this.references.size(); ++i) {
         this.references.get(i).setParameters(connection);
      }

   }

   public void unsetParameters(EngineSession connection) {
      // Clears the binding here and in every reference block.
      this.session = null;

      for(int i = 0; i < this.references.size(); ++i) {
         this.references.get(i).unsetParameters(connection);
      }

   }

   /**
    * The session bound by setParameters, or null outside an execution.
    */
   public EngineSession getSession() {
      return this.session;
   }

   /**
    * Copies the current row's own columns from the cursor into values, which is laid out like the
    * mapped table.
    */
   public void fillRow(Object[] values, Cursor cursor) throws SqlException {
      this.copyRow(values, cursor);
   }

   protected void copyRow(Object[] values, Accessor source) throws SqlException {
      for(int i = 0; i < this.columns.size(); ++i) {
         // values is indexed by the mapped table's column positions, the source by this block's
         // own column order.
         values[this.mapping.getColumnIndex(this.getColumn(i).getName())] = source.getValue(i);
      }

   }
}
