package dratalix.mongodbcloud.sql;

/**
 * A group of ranges (StatementTemplates) that a statement's names resolve against together, such
 * as the session's variables.
 */
public interface ParameterGroup
{
    String revision = "$Revision: #1 $";

    /**
     * A fixed group of ranges.
     */
    class ParameterGroupImpl implements ParameterGroup
    {
        final StatementTemplate[] templates;
        final boolean variables;

        /**
         * @param variables true when the ranges are of variables
         */
        public ParameterGroupImpl(StatementTemplate[] templates, boolean variables)
        {
            // The caller's array is kept, not copied, so later changes to it show in the group.
            this.templates = templates;
            this.variables = variables;
        }
    }
}
