package dratalix.jdbc.mongodbcloud;

import java.sql.SQLException;

/**
 * What takes the engine value of a column for each row of a result: the value holder of the column.
 */
public interface ValueSetter
{
	String footprint = "$Revision: #1 $";

	/**
	 * In the holders shown, null marks the row's value as SQL NULL.
	 */
	void setValue(Object engineValue) throws SQLException;
}
