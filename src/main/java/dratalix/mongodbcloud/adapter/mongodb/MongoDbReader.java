/*
 * Reads rows of a query result from a MongoDB wire connection and serves them through the Cursor
 * interface, using a tree of readers that mirrors the query's nested queries. A top-level reader
 * pulls documents from the shared WireConnection batch by batch. Nested readers receive the
 * parent's BsonReader and walk array elements inside the parent's current document through chains
 * of ElementCursor. start must run before next, and it starts every child reader in turn. In alias
 * mode, an aggregation reply that lacks resultKey or okKey rolls back connection offset counters
 * and throws unexpectedReply so the query can be run another way.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.mongodbcloud.adapter.Cursor;
import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.metadata.MetaObject;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonReader;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ByteArraySlice;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ElementCursor;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireConnection;
import dratalix.mongodbcloud.adapter.query.NestedQuery;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.LogUtil;

/**
* The generic table reader implementation.
*/
public class MongoDbReader extends BaseResultSet implements Cursor
{
    private static String revision="$Revision: #20 $";
    /**
     * Null when the session has no logger; logBuffer is allocated only alongside it, so logState
     * and logPageNext may only run when logger is set.
     */
    private Logger logger = null;
	private StringBuilder logBuffer;
	/**
	 * One reader per nested query, built in query order by the constructor; openCursor(index)
	 * returns these.
	 */
	private MongoDbReader[] children;
	private NestedQuery query;
	private int pageNumber;
	/**
	 * Set when a top-level reader's server cursor yields no more rows, or when a nested reader
	 * reaches skipTo; start clears it, and reset uses it to avoid a second killCursor.
	 */
	private boolean exhausted;
	/**
	 * -1 means nothing has been read yet, so the first loop pass in next makes it 0, which selects
	 * readBatchRow rather than readRow.
	 */
	private int rowIndex=-1;
	/**
	 * Top level: the row index at which the request must be asked for more rows. Nested: a row
	 * limit; children are started with 1, so they end when rowIndex reaches 1.
	 */
	private int skipTo;
	/**
	 * True when a BsonReader was passed in, i.e. this reader reads the parent's document buffer
	 * instead of the request.
	 */
	private boolean nested;
	WireConnection request;
	/**
	 * Path of the element whose value identifies a row; once chosen it is kept for every later
	 * row.
	 */
	private ByteArraySlice keyPath;
	private MongoField keyField;
	/**
	 * Default key path used when no column supplies one and the reader is not in alias mode.
	 */
	static final byte[] idBytes=new byte[] {
        (byte)0x5f,(byte)0x69,(byte)0x64
    };
	static final ByteArraySlice idKey=new ByteArraySlice(idBytes,0,idBytes.length);
	private static final byte[] okBytes=new byte[] {
	    (byte)0x6f,(byte)0x6b
	};
	/**
	 * Keys located in a command reply; errmsgKey and codeKey are read here only to build a log
	 * message.
	 */
	public static final ByteArraySlice okKey=new ByteArraySlice(okBytes,0,okBytes.length);
	private static final byte[] resultBytes=new byte[] {
	    (byte)0x72,(byte)0x65,(byte)0x73,
	    (byte)0x75,(byte)0x6c,(byte)0x74
	};
	private static final ByteArraySlice resultKey=new ByteArraySlice(resultBytes,0,resultBytes.length);
	private static final byte[] errmsgBytes=new byte[] {
	    (byte)0x65,(byte)0x72,(byte)0x72,
	    (byte)0x6d,(byte)0x73,
	    (byte)0x67
	};
	public static final ByteArraySlice errmsgKey=new ByteArraySlice(errmsgBytes,0,errmsgBytes.length);
	private static final byte[] codeBytes=new byte[] {
	    (byte)0x63,(byte)0x6f,(byte)0x64,(byte)0x65
	};
	public static final ByteArraySlice codeKey=new ByteArraySlice(codeBytes,0,codeBytes.length);
	/**
	 * Null until first needed; a nested reader copies its parent's prefix instead of building its
	 * own.
	 */
	private String idPrefix;
	private static final String EMPTY_STRING = "";
	/**
	 * Taken from the request and may be null; incremented once for each row that next returns.
	 */
	StatsCollector statistics;
	/**
	 * Null for a top-level reader; nested readers use it for the parent's element indexes and
	 * session.
	 */
	public MongoDbReader parent;
	/**
	 * Counts rows returned since start or reset; a nested single-object column stops after the
	 * first.
	 */
	private int rowsEmitted;

	public MongoDbReader(MongoDbSession connection,WireConnection request,
	                 NestedQuery query)
	{
		// A null driver and parent make this a top-level reader that reads from request.
		this(connection,request,query,null,null);
	}

	public MongoDbReader(MongoDbSession connection,WireConnection request,
	                 NestedQuery query,
	                 BsonReader driver,
	                 MongoDbReader parent)
	{
		super(connection,query,false,driver);
		nested=null!=driver;
		this.request=request;  
		this.query=query;
		this.statistics=request.getStatistics();
	    if(connection.getLogger()!=null){
			logger = connection.getLogger();
	        logBuffer=new StringBuilder();
	    }
		int size=query.getNestedQueryCount();
		children=new MongoDbReader[size];
		for(int i=0;i<children.length;i++)
		{
			NestedQuery child=query.getNestedQuery(i); 
			// Each child gets this reader's session as its driver, so the child is nested and
			// reads the same document buffer.
			children[i]=new MongoDbReader(connection,
			                          request,child,
			                          super.session,this);
		}
		if(logger!=null&&logger.isLoggable(Level.FINER)&&
		     !query.hasMetadata())
		{
			logState();
			logger.logp(Level.FINER,logger.getName(),"reader","Reader contains "+size+" nested readers.");
			int nestedRefCount=query.getReferenceCount();
			logger.logp(Level.FINER,logger.getName(),"reader","Query contains "+nestedRefCount+" nested references");
		}
		// useIdOnly needs alias mode and a server version number of at least 20600L; when set,
		// next skips the aggregation reply check and start skips the fixed-array path.
		super.aliasMode=request.useCommand;
		super.useIdOnly=
			super.aliasMode&&
			 connection.getServerStatus().getVersionNumber()>=20600L;
	    this.parent=parent;
	}

	/**
	 * Starts reading: fetchLimit is the number of rows the first reply carries, at which the next
	 * batch is fetched.
	 */
	public void setFetchLimit(int fetchLimit) throws SqlException
	{
		// Delegates to start with the limit as startRow, so it also resets all row state and
		// restarts the children.
		start(fetchLimit);
	}

	final void setCurrentElement(MongoField current)
	{
		super.currentColumn=current;
	}

	/**
	 * Chooses the column that drives row iteration, then restarts the child readers.
	 */
	public void start(int startRow) throws SqlException
	{
		this.rowsEmitted=0;
		this.rowIndex=-1;
		skipTo=startRow;
		MongoField solo=null;
		String alias=null;
		super.useQueryFields=false;
		super.currentColumn=null;
		// solo ends as the last column, or as the owner's row-id field when that column is a
		// parent reference; an array member of a fixed table switches to query-field mode, and a
		// later such column overrides an earlier one.
		for(int i=0;i<super.columns.length;i++)
		{
			MongoField current=super.columns[i]; 
			solo=current;
			if(current.getArrayMember()&& 
			     ((TableMeta)current.getOwner()).isFixed()&&
			     !super.useIdOnly)
			{
			    super.useQueryFields=true;
			    setCurrentElement(current);
			}
			else if(current.isParentReference())
			{
			    MetaObject owner=current.getOwner();
				int size=owner.getFieldCount();
				for(int index=0;index<size;index++)
				{
					MongoField field=
					    (MongoField)owner.getField(index);
					if(field.isRowIdField()){
						solo=field;
						break;
					}
				}
			}
		}
		// alias is still null here, so it always comes from solo's alias.
		if(null==alias&&solo!=null)
			alias=solo.getAlias();
		// With no fixed array member chosen, the column named by the alias becomes the current
		// column, looked up in the metadata.
		if(null!=alias&&!super.useQueryFields)
		{
			super.useQueryFields=true;
			super.currentColumn=
			    (MongoField)super.metadata.getFieldByName(alias);
		}
		for(int i=0;i<children.length;i++)
			children[i].start(1);
		clearIdCache();
		exhausted=false;
	}

	private final void logState()
	{
		logBuffer.setLength(0);
		appendState(logBuffer);
		logger.logp(Level.FINER,logger.getName(),"reader",logBuffer.toString());
	}

    /**
     * Recursive, so children nest inside the parent's group, e.g. RESULT(a:...RESULT(b:...)).
     */
    final void appendState(StringBuilder buffer)
    {
        buffer.append("RESULT(");
        buffer.append(super.metadata.getName());
        buffer.append(":");
        appendTo(buffer);
        for(int i=0;i<children.length;i++)
            children[i].appendState(buffer);
        buffer.append(")");
    }

    private final void logPageNext()
	{
		logBuffer.setLength(0);
		logBuffer.append("PAGENEXT(");
		logBuffer.append(super.metadata.getName());
		logBuffer.append(":");
		logBuffer.append(pageNumber);
		logBuffer.append(")");
		logger.logp(Level.FINER,logger.getName(),"reader",logBuffer.toString());
	}

	public boolean isDone()
	{
		return exhausted;
	}

    /**
     * Returns the number of child readers, not columns; valid openCursor indexes run from 0 to
     * this value minus one.
     */
    public int getFieldCount()
    {
        return children.length; 
    }

    /**
     * An index outside the children array raises ArrayIndexOutOfBoundsException.
     */
    public Cursor openCursor(int index) throws SqlException
    {
        return children[index];
	}

	/**
	 * Builds the JSON-like prefix "{id:{type:...,value:...},elements:[" that row values are
	 * appended to. The key path is chosen once and kept; in alias mode with no parent-reference column
	 * the prefix stays empty.
	 */
	private final void buildIdPrefix()
	{
		if(null==keyPath)
		{
		    // The first non-excluded parent-reference column wins; with none, idKey is the
		    // fallback, except in alias mode.
		    for(MongoField field:super.columns)
		    {
		        if(field.isParentReference()&&!field.isExcluded())
		        {
			        this.keyPath=field.getBuffer();
		            this.keyField=field;
		            break;
		        }
		    }
		    if(null==this.keyPath)
		    {
		        if(super.aliasMode)
		        {
		            this.idPrefix=EMPTY_STRING;
		            return;
		        }
		        this.keyPath=idKey;
		    }
		}
		// The element is searched again on every call, so the prefix follows the current document;
		// a missing element yields an empty prefix.
		int[] positions=super.session.locateElement(this.keyPath,keyField);
		if(null!=positions)
		{
			byte[] readBuffer=super.session.getBuffer();
			StringBuilder sb=new StringBuilder();
			sb.append("{id:{type:\"");
			// positions[0] indexes the element's BSON type byte, which is turned into a type name.
			sb.append(BsonType.typeNameOf((byte)(readBuffer[positions[0]]&0xff)));
			sb.append("\",value:\""); 
			sb.append(StringAccessor.instance.getValue(
			   readBuffer, positions, super.context, super.connection, null, null)); 
			sb.append("\"},elements:[");
			this.idPrefix=sb.toString();
		} else
			this.idPrefix=EMPTY_STRING;
	}

	/**
	 * Builds lazily: a nested reader inherits the parent's prefix, a top-level reader builds one;
	 * next may overwrite it by calling buildIdPrefix directly.
	 */
	private final String getIdPrefix()
	{
	    if(null==this.idPrefix)
	    {
		    if(null!=this.parent)
			    this.idPrefix=parent.getIdPrefix();
		    else
			    this.buildIdPrefix();
		}
	    return this.idPrefix;
	}

	// call before getting the current value
	private final void buildCurrentRow()
	{
		// Needs a non-null fetcher; the row value is the id prefix, then the fetcher's index path,
		// then "]}" closing the elements list and the object.
		StringBuilder sb=new StringBuilder();
		this.emptyValue=sb.append(getIdPrefix()).
			append(super.fetcher.getIndexPath()).
			append("]}").
			toString();
	}

	/**
	 * Same shape as buildCurrentRow but uses the child index path and stores the result in
	 * nullValue.
	 */
	public void getSettings()
	{
		StringBuilder sb=new StringBuilder();
		this.nullValue=sb.append(getIdPrefix()).
			append(super.fetcher.getChildIndexPath()).
			append("]}").
			toString();
	}

	public boolean next() throws SqlException
	{
		clearIdCache();
		// Fast path: keep stepping the current element cursor before reading another document.
		if(super.useQueryFields&&null!=super.fetcher)
		{
			// This BsonType is the adapter's mongodb class, not the imported wireprotocol one; a
			// nested reader on a single nested object yields only one row per parent row.
			if(nested&&
			     (super.currentColumn.getValueType()!=dratalix.mongodbcloud.adapter.mongodb.BsonType.ARRAY)&&
			     super.currentColumn.isNestedObject()&&rowsEmitted>0)
				return false;
			if(super.fetcher.hasMore())
			{
				if(super.fetcher.next())
				{
					buildCurrentRow();
					getSettings();
					if(null!=statistics)
						statistics.rowsReturnedToHsql++;
					rowsEmitted++;
					return true;
				}
			}
		}
		boolean found=false;
		while(!found)
		{
			// Each pass examines one more document, or, when nested, one more attempt on the
			// parent's document.
			rowIndex++;
			if(nested)
			{
				if(this.skipTo==rowIndex)
				{
					exhausted=true;
					return false;
				}
			}
			else if(this.skipTo==rowIndex)
			{
				if(request.hasNext())
					this.skipTo++;
				else
				{
					int increment=request.getMore();
					if(0==increment)
					{
						request.killCursor();
						exhausted=true;
						return false;
					}
					this.skipTo+=increment;
				}
			}
			// Nested readers read nothing; they only rebuild the prefix from the shared buffer.
			if(nested)
				buildIdPrefix();		
			else
			{
				boolean ok;
				if(0==rowIndex)
					ok=request.readBatchRow(super.session);
				else
					ok=request.readRow(super.session);
				// A failed read ends iteration without setting exhausted.
				if(!ok)
					return false;
				// An aggregation reply carrying both a result and an ok element is iterated;
				// any other reply is an error, and the query is re-executed
				// using a different strategy.
				if(super.aliasMode&&!super.useIdOnly)
				{
                    int[] resultPos=super.session.
                            locateElement(resultKey,(MongoField)null);
                    int[] okPos=super.session.
							locateElement(okKey,(MongoField)null);
					if(null!=resultPos&&null!=okPos)
					{
						// Iterate over the result array.
						super.fetcher=new ElementCursor(this);
						super.fetcher.resetTo(super.session.getBuffer(),resultPos);
						super.useQueryFields=true;
						// Only the first array element is returned here; later ones come from the
						// fast path at the top of next, since useQueryFields is now set.
						if(super.fetcher.next())
						{
							buildCurrentRow();
							getSettings();
							if(null!=statistics)
								statistics.rowsReturnedToHsql++;
							rowsEmitted++;
							return true;
						}
						if(((WireConnection)request).hasResultSpec)
						{
						    // No row(s) returned because of a HAVING clause.
						    if(logger!=null&&logger.isLoggable(Level.FINE))
						    {
						    	logger.logp(Level.FINE,logger.getName(),
						                  "MongoDBReader.read()",
						                  "The aggregation framework request sent to the server resulted in " +
						                   "no rows returned. The query DID include a HAVING clause, so " +
						                   "an empty result set is valid.");
						    }
						    return false;
						}
						// Throw an exception in order to re-execute the query 
						// using a different strategy.
					    if(logger!=null&&logger.isLoggable(Level.FINE))
					    {
					    	logger.logp(Level.FINE,logger.getName(),
					                  "MongoDBReader.read()",
					                  "The aggregation framework request sent to the server resulted in " +
					                   "no rows returned. The query did NOT include a HAVING clause, so " +
					                   "an empty result set is unexpected. Re-executing the query using " +
					                   "a different strategy...");
					    }
					    throw ErrorFactory.unexpectedReply(9548);
					}
					// errmsg and code are extracted only when FINE logging is enabled; idPrefix
					// may still be null here.
					if(logger!=null&&logger.isLoggable(Level.FINE))
					{
						// First, get the value of errmsg and code
						String errmsg = "";
	                    int[] errmsgPos = super.session.
								locateElement(errmsgKey,(MongoField)null);
						if(null!=errmsgPos)
							errmsg = StringAccessor.instance.
								getValue(super.session.getBuffer(),
									errmsgPos,super.context,super.connection,
									null,this.idPrefix);
						int code = 0;
	                    int[] codePos = super.session.
								locateElement(codeKey,(MongoField)null);
						if(null!=codePos)
							code = IntegerAccessor.instance.
                                getValue(super.session.getBuffer(),
									codePos,super.context,super.connection,
									null,this.idPrefix);
						// Log it
					    LogUtil.log(Level.FINE,logger,
					                "MongoDBReader.read()",
					                "The aggregation framework request sent to the server resulted in " +
					                 "a reply containing the following error: \"" + errmsg + ", " + "code:" + code + "\". Re-executing " +
						             "the query using a different strategy...");
					}

					// Reset the state before re-executing the query.

					if(this.query.outer)
					{
					    int outerOffset = super.connection.getOuterOffset();
					    super.connection.setOuterOffset(outerOffset - 1);
					}
                    if(this.query.distinct)
                    {
                    	int distinctOffset = super.connection.getDistinctOffset();
                    	super.connection.setDistinctOffset(distinctOffset - 1);
                    }
                    if(this.query.grouped)
					{
					    int groupedOffset = super.connection.getGroupedOffset();
					    super.connection.setGroupedOffset(groupedOffset - 1);
					}
					throw ErrorFactory.unexpectedReply(9548);
				}
				// Scalar mode: each document is one row, identified by the value at keyPath.
				if(!super.useQueryFields)
				{
					if(null==keyPath)
					{
						if(super.aliasMode)
						{
						    for(MongoField field:super.columns)
						    { 
						        if(field.isIdCandidate()&&!field.isExcluded())
						        {
						            // Example: an id-candidate column displayed as "a" gives the
						            // UTF-8 key path "_id.a".
						            String idName="_id."+field.getDisplayName();
						            byte[] idBytes=null;
									try
									{
										idBytes=idName.getBytes("UTF-8");
									}
									catch (UnsupportedEncodingException e){}
						            this.keyPath=new ByteArraySlice(idBytes,0,idBytes.length);
						            this.keyField=field;
						            break;
						        }
						    }
						} else
						{
						    for(MongoField field:super.columns)
						    { 
						        if(field.isIdCandidate()&&!field.isExcluded())
						        {
						            this.keyPath=field.getBuffer();
						            this.keyField=field;
						            break;
						        }
						    }
						}
					}
					// In alias mode keyPath stays null, so the search repeats on the next row;
					// otherwise idKey is fixed as the key path from now on.
					if(null==keyPath){
					    if(super.aliasMode)
					        super.emptyValue=EMPTY_STRING;
						else
					        keyPath=idKey;
					}
					if(null!=keyPath)
					{
						int[] positions;
						// In alias mode with a key field, ids are found by the column's display
						// name through findIds, not by the key path.
						if(super.aliasMode&&null!=keyField)
							positions=findIds(keyField.getDisplayName());
						else
							positions=super.session.locateElement(keyPath,keyField);
						if(null!=positions)
						{
							byte[] readBuffer=super.session.getBuffer();

							super.emptyValue=
								StringAccessor.instance.
								getValue(readBuffer,positions,super.context,super.connection,null,null);
						} else
							super.emptyValue=EMPTY_STRING;
					}
				} else
					buildIdPrefix();
			}
			// Scalar mode ends after one document; query-field mode continues only when an array
			// element is found.
			if(!super.useQueryFields)
				break;
            MongoField current=super.currentColumn;
            if(current.getArrayMember())
            {
            	if(nested){
                    // A nested reader passes the parent's element indexes so its cursors land on
                    // the parent's current elements.
                    super.fetcher=locateElement(current,0,parent.getIndexes());
            	}
            	else
                    super.fetcher=locateElement(current,0,null);
                if(null!=super.fetcher)
                {
                    this.buildCurrentRow();
    				this.getSettings();
            		found=true;
            	}
          		// Every filter is given the new fetcher and current column, including when no
          		// element was found.
          		for(int filterIndex=0;
          		    filterIndex<super.filters.length;
          		    filterIndex++)
                     super.filters[filterIndex].
                             setCurrentRow(super.fetcher,super.currentColumn);
            }
		}
		if(null!=statistics)
		    statistics.rowsReturnedToHsql++;
		rowsEmitted++;
		return true;
	}

	/**
	 * Builds "cursor path.index"; a nested reader takes the index from the end of parentIndexes,
	 * e.g. {2,5} gives 5 at depth 0 and 2 at depth 1.
	 */
	final String registerPath(ByteArraySlice slice,ElementCursor cursor,int[] parentIndexes,int depth)
	{
		String elementPath;
		if(nested) {
			// use index passed by parent query to construct path
			elementPath=cursor.getPath()+"."+parentIndexes[parentIndexes.length-(depth + 1)];
		} else
			elementPath=cursor.getPath()+"."+cursor.getIndex();
		slice.setString(elementPath);
		return elementPath;
	}

	/**
	 * Climbs to the nearest array field, recursing on that field's parent first with depth+1 so
	 * outer cursors exist before inner ones; returns the outermost cursor of the chain.
	 */
	private final ElementCursor locateElement(MongoField parentField,int depth,int[] parentIndexes)
	throws SqlException
	{
		// find a parent field that is an array
		while(null!=parentField&&!parentField.getNormArray()){
			if(null!=parentField.parentField&&null==parentField.getParent()) {
				throw super.connection.getErrors().createError("Missing parent reference");
			}
            parentField=parentField.getParent();
		}
		if(null==parentField) return null;
		ElementCursor ec=null,inner,newCursor;
		int[] pos=null;
		String line,path,oIndexes,oChildIndexPath;
		int slashpos;
		if(null!=parentField.getParent())
				ec=locateElement(parentField.getParent(),depth + 1,parentIndexes);
		for(;;)
		{
            // get position of parent cursor
			pos=null;
			if(null!=ec)
			{
				MongoField foo=parentField.getParent();                
				if(null!=foo&&foo.getNormArray()) {
					pos=ec.getPositions();
				} else 
				{
					inner=ec.getInnermost();
						line=parentField.getFullPath();
						path=inner.getField().getFullPath();
						// Example: full path "a.b.c.d" under inner path "a" gives "b.c.d", then
						// "c.d" after the first dot; with no dot, indexOf is -1 and the whole text
						// is kept.
						line=line.substring(path.length()+1);
						slashpos=line.indexOf('.');
						line=line.substring(slashpos+1);
						ByteArraySlice slice=new ByteArraySlice();
						String prefixPath=registerPath(slice,inner,parentIndexes,depth);
						// Top level searches its own session, advancing the inner cursor and then
						// the outer one until a match; a nested reader gives up when the inner
						// cursor ends.
						if(parent==null) {					
						pos=super.session.locateDotted(inner.getPositions(),slice,prefixPath,line);
						while(null==pos)
						{
							if(!inner.next()){
								if(nested) {
									return null;
								}
								if(!ec.next()) return null;
							}
							prefixPath=registerPath(slice,inner,getIndexes(),depth);
							pos=super.session.locateDotted(inner.getPositions(),slice,prefixPath,line);
						}       
						} else  {
							// A reader with a parent looks up in the parent's session, starting
							// from the parent fetcher's positions at the matching depth.
							int[] replPos=parent.getIndexAt(parentIndexes.length-(depth + 1));                            
							pos=((BaseResultSet)parent).session.locateDotted(replPos ,slice,prefixPath,line);
						}
				}                		
			} else
				pos=super.session.locateElement(parentField.buffer,parentField);
			if(null==pos)
				return null;
			// the located element must be an array
			if(super.session.getBuffer()[pos[0]]!=4)
                return null;
			newCursor=new ElementCursor(this);
			if(null==ec)
				newCursor.positionOn(super.session.getBuffer(),pos,parentField);
			else
				newCursor.advanceNested(super.session.getBuffer(),pos,parentField,ec.getInnermost());
			 // scroll to initial point
			if(nested){			
				if(!newCursor.next())
					return null;
				// Below the top, skip ahead by the parent's index; loops=1 when both readers share
				// a field path. Example: indexes {3,1} at depth 1 skip 1 element, or 3 with
				// loops=1.
				if(0!=depth) {							
					int loops=0;
					oIndexes=getElementName();            	               
					oChildIndexPath=parent.getElementName();				
					if(oIndexes.equals(oChildIndexPath)) {
						loops=1;
					}					
					for(int i=0;i<parentIndexes[parentIndexes.length-(depth + loops)];i++) {
						if(!newCursor.next())
							return null;
					}
				}
			} else
			if(!newCursor.next())
			{
				// An empty array at top level moves the outer cursor on and retries.
				if(null!=ec&&ec.next())
					continue;
				return null;
			}           
			break;
		}
		if(null!=ec)
		{
			// The new cursor is chained under ec, so the caller's fetcher is the chain's root.
			ec.appendChild(newCursor);
			return ec;
		}
		return newCursor;
	}

	public String getElementName(){
		if(null==super.currentColumn) return "";
		return super.currentColumn.getFieldPath();
	}
	
	/**
	 * Returns null when no element cursor is active.
	 */
	private final int[] getIndexAt(int pos){
		if(null==super.fetcher)
			return null;
		return super.fetcher.getPositionsAt(pos);	
	}
	
	/**
	 * One entry per fetcher level; children receive this as parentIndexes.
	 */
	public int[] getIndexes(){
		if(null==super.fetcher)
			return null;
		int[] indexes=new int[super.fetcher.getDepth()];
        super.fetcher.fillIndexes(indexes,0);
		 return indexes;
	}

	/**
	 * Repositions the fetcher at its field from the document root and steps to its first element;
	 * false when the array is empty.
	 */
	private final boolean advanceFrame() throws SqlException
	{
		super.fetcher.reset();
		MongoField field=super.fetcher.getField();
		int[] pos=super.session.locateElement(field.buffer,field);
		super.fetcher.positionOn(super.session.getBuffer(),pos,field);
		return super.fetcher.next();
	}

	/**
	 * Rewinds the row index. A live top-level reader also closes its server cursor, and its
	 * remaining rows are dropped; a nested reader drops its element cursor, which belongs to the
	 * parent's previous row.
	 */
	public void reset() throws SqlException
	{
		this.rowsEmitted=0;
		rowIndex=-1;
		if(nested)
			super.fetcher=null;
		else if(!exhausted)
			request.killCursor();
	}

	/**
	 * End of data is reported through next returning false and isDone, not here.
	 */
	public boolean isAtEnd() throws SqlException
	{ 
		return false; 
	}

	public long getCount()throws SqlException { return 0; }

}
