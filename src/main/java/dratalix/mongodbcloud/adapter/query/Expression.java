/*
 * Root of the filter expression tree: each node carries an integer type code from the constants
 * below, accepts a visitor, clones itself and reports a weight through countColumns. The static
 * conjoin and disjoin helpers combine two filters into AND and OR lists, treating null as no
 * filter. They reuse and modify an existing list argument in place instead of copying it.
 * isEquivalent and isEmptyFor supply defaults that subclasses override, and conjoin consults
 * isEquivalent to skip duplicate terms.
 */
package dratalix.mongodbcloud.adapter.query;

import java.util.Iterator;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.metadata.ColumnMeta;
import dratalix.mongodbcloud.sql.SqlException;

public abstract class Expression {
   static String revision = "$Revision: #6 $";
   public static final int TYPE_PREDICATE = 20;
   /** Comparison operators: =, >=, >, <, <=, <>; the MongoDB generator and MetaField.isFilterableBy read them so. */
   public static final int TYPE_EQUAL = 21;
   public static final int TYPE_GREATER_EQUAL = 22;
   public static final int TYPE_GREATER = 23;
   public static final int TYPE_LESS = 24;
   public static final int TYPE_LESS_EQUAL = 25;
   public static final int TYPE_NOT_EQUAL = 26;
   public static final int TYPE_IS_NULL = 27;
   public static final int TYPE_AND_LIST = 28;
   public static final int TYPE_OR_LIST = 29;
   public static final int TYPE_TUPLE_CONDITION = 30;
   public static final int TYPE_EXISTS = 31;
   public static final int TYPE_NOT = 32;
   public static final int TYPE_METADATA_FILTER = 33;
   public static final int TYPE_COLUMN_VALUE = 34;
   public static final int TYPE_COLUMN_REF = 35;
   public static final int TYPE_CONSTANT = 36;
   /**
    * Set once by the constructor; visitors and the combining helpers dispatch on it, and
    * subclasses read it directly.
    */
   protected int type;

   public abstract void accept(ExpressionVisitor visitor) throws SqlException;

   protected Expression(int type) {
      this.type = type;
   }

   public int getType() {
      return this.type;
   }

   public abstract Expression clone();

   public abstract boolean isLeaf();

   public abstract int countColumns();

   public abstract ColumnMeta getMetadata();

   /**
    * Example: conjoin(a, null) returns a, and conjoin(a, b) with neither being an AND list returns
    * a new list [a, b]. conjoin([a, b], c) appends c to the left list and returns that same
    * object, so any holder of the left list sees it change. When the left side is already an AND
    * list, operands are appended without an equivalence check.
    */
   public static Expression conjoin(Expression left, Expression right) {
      if (left == null) {
         return right == null ? null : right;
      } else if (right == null) {
         return left;
      } else if (left.getType() == TYPE_AND_LIST) {
         ExpressionList result = (ExpressionList)left;
         if (right.getType() == TYPE_AND_LIST) {
            ExpressionList list = (ExpressionList)right;

            for(int i = 0; i < list.getOperandCount(); ++i) {
               result.addOperand(list.getOperand(i));
            }
         } else {
            result.addOperand(right);
         }

         return result;
      } else if (right.getType() == TYPE_AND_LIST) {
         ExpressionList l = (ExpressionList)right;
         // Only this branch compares the incoming term against the existing operands before adding
         // it.
         Iterator iterator = l.operands.iterator();

         // the left operand is only added if the list holds no equivalent one
         Expression child;
         do {
            if (!iterator.hasNext()) {
               l.addOperand(left);
               return l;
            }

            child = (Expression)iterator.next();
         } while(!child.isEquivalent(left));

         return l;
      } else {
         return new ExpressionList(left, right);
      }
   }

   /**
    * Mirrors conjoin for OR lists, except that a left operand is appended to a right OR list
    * without any equivalence check; an existing OR list argument is modified in place.
    */
   public static Expression disjoin(Expression left, Expression right) {
      if (left == null) {
         return right == null ? null : right;
      } else if (right == null) {
         return left;
      } else if (left.getType() == TYPE_OR_LIST) {
         CompoundExpression result = (CompoundExpression)left;
         if (right.getType() == TYPE_OR_LIST) {
            CompoundExpression list = (CompoundExpression)right;

            for(int i = 0; i < list.getOperandCount(); ++i) {
               result.addOperand(list.getOperand(i));
            }
         } else {
            result.addOperand(right);
         }

         return result;
      } else if (right.getType() == TYPE_OR_LIST) {
         CompoundExpression list = (CompoundExpression)right;
         list.addOperand(left);
         return list;
      } else {
         return new CompoundExpression(left, right);
      }
   }

   /**
    * Default for every node that does not override it, so conjoin never treats such a node as a
    * duplicate.
    */
   boolean isEquivalent(Expression expr) {
      return false;
   }

   public boolean isEmptyFor(DataAdapter adapter) {
      return false;
   }
}
