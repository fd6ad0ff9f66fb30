/*
 * Wraps one operand together with the RelationshipInfo the filter applies to (type 33). The
 * metadata is kept as given and shared with clones, while clone copies the operand tree deeply.
 */
package dratalix.mongodbcloud.adapter.query;

import dratalix.mongodbcloud.adapter.metadata.RelationshipInfo;
import dratalix.mongodbcloud.sql.SqlException;

public class MetadataFilter extends DelegatingExpression {
   static String revision = "$Revision: #1 $";
   private final RelationshipInfo filterMetadata;

   public MetadataFilter(Expression op, RelationshipInfo metadata) {
      super(TYPE_METADATA_FILTER, op);
      this.filterMetadata = metadata;
   }

   public void accept(ExpressionVisitor visitor) throws SqlException {
      visitor.visit(this);
   }

   public RelationshipInfo getFilterMetadata() {
      return this.filterMetadata;
   }

   public Expression clone() {
      return new MetadataFilter(this.getOperand().clone(), this.filterMetadata);
   }
}
