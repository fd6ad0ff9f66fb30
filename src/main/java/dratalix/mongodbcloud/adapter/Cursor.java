/*
 * Extends Accessor with stepping methods (next, reset, isAtEnd) and a long getCount, each able to
 * throw SqlException.
 */
package dratalix.mongodbcloud.adapter;

import dratalix.mongodbcloud.sql.SqlException;

public interface Cursor extends Accessor
{
	final static String revision = "$Revision: #1 $";

	boolean next() throws SqlException;

	void reset() throws SqlException;

	boolean isAtEnd() throws SqlException;

	long getCount() throws SqlException;
	
}
