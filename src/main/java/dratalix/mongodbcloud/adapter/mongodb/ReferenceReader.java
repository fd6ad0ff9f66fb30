/*
 * Reports the columns of a parent relation and reads values from an element cursor handed in by
 * another reader, instead of reading documents itself. The constructor prefixes every column name
 * with the relation's qualifier. The reader has no child cursors, and setCurrentRow must be called
 * before values are read.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.adapter.Cursor;
import dratalix.mongodbcloud.adapter.Describable;
import dratalix.mongodbcloud.adapter.metadata.ParentRelation;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonReader;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementCursor;
import dratalix.mongodbcloud.adapter.query.TableQueryNode;
import dratalix.mongodbcloud.sql.SqlException;

/**
* This is where foreign key column names are reported.
*/
public class ReferenceReader extends BaseResultSet
    implements Describable
{
    /**
     * Taken from the query node's metadata; supplies the name qualifier and the parent object name
     * used in log lines.
     */
    final ParentRelation table;

	ReferenceReader(MongoDbSession connection,
	                       TableQueryNode qNode,
	                       BsonReader driver)
    {
        // already nested
        super(connection,qNode,true,driver);
		table=qNode.getMetadata().getParentRelation();
		int size=getColumnCount();
		for(int i=0;i<size;i++)
		    columnNames[i]=
		        table.getQualifier()+"."+columnNames[i];
	}

    public Cursor openCursor(int index) throws SqlException
    {
        // Always throws, matching getFieldCount's zero children.
        throw new IndexOutOfBoundsException();
    }

    public int getFieldCount()
    {
        return 0; 
	}

	public ParentRelation getInfo()
	{ 
		return table; 
	}

    /**
     * Number of columns this reader reports.
     */
    int getColumnCount()
    {
        return columns.length;
    }

    /**
     * Appends this reference reader's state to a parent reader's log line.
     */
    final void appendReferenceTo(StringBuilder buffer)
    {
        buffer.append("(REFERENCE:");
        buffer.append(table.getParentObject().getName());
        appendTo(buffer);
        buffer.append(")");
    }

    /**
     * Shares the caller's cursor and switches to query-field mode, then forwards both to each
     * filter, as MongoDbReader.next does for its own filters.
     */
    public void setCurrentRow(ElementCursor cursor,MongoField field)
    {
        super.fetcher=cursor;
		super.useQueryFields=true;
        super.currentColumn=field;
	    for(int i=0;i<super.filters.length;i++)
	        super.filters[i].setCurrentRow(cursor,super.currentColumn);
	}
}
