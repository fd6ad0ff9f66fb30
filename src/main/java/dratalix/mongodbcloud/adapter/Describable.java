/*
 * Extends Accessor with getInfo, which returns a ParentRelation.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.adapter.metadata.ParentRelation;

public interface Describable extends Accessor
{
	final static String revision = "$Revision: #1 $";

	ParentRelation getInfo();
}
