/*
 * Gives code that walks a filter tree one callback per node class, so each kind of node is handled
 * in its own method without type checks.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.sql.SqlException;

/**
 * Visitor over a filter tree; each node's accept calls the overload for its class.
 */
public interface ExpressionVisitor {
   String revision = "$Revision: #1 $";

   void visit(ColumnOperand node) throws SqlException;

   void visit(ColumnRef node) throws SqlException;

   void visit(ConstantNode node) throws SqlException;

   void visit(Condition node) throws SqlException;

   void visit(TupleCondition node) throws SqlException;

   void visit(ExistsOperator node) throws SqlException;

   void visit(NotOperator node) throws SqlException;

   void visit(MetadataFilter node) throws SqlException;

   void visit(ExpressionList node) throws SqlException;

   /**
    * CompoundExpression, the OR list, has an overload separate from ExpressionList's, so a visitor
    * tells the two list kinds apart by which method runs.
    */
   void visit(CompoundExpression node) throws SqlException;
}
