package dratalix.mongodbcloud.adapter;

/***************************************************************************************************
 * DbError contains one error message from the database for a row of a batch operation.
 */
public class DbError
{
	static String revision = "$Revision: #1 $";

	private final int rowIndex;

	private final int batchIndex;

	private String message;

	private String sqlState;

	private int errorNo;

	public DbError(int batchIndex, int rowIndex)
	{
		this.batchIndex = batchIndex;
		this.rowIndex = rowIndex;
	}

	/**
	 * Flattens an entry of a split sub-batch into an index over the whole batch. With batchOffset
	 * 100 (the size of a sub-batch), an entry batchIndex of 2 (its sub-batch) and rowIndex 5 give
	 * row 205. The result has batchIndex 0.
	 */
	public DbError(int batchOffset, DbError entry)
	{
		this.batchIndex = 0;
		this.rowIndex = batchOffset * entry.batchIndex + entry.rowIndex;
		this.message = entry.message;
		this.sqlState = entry.sqlState;
		this.errorNo = entry.errorNo;
	}

	public int getBatchIndex()
	{
		return batchIndex;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
	public void setSqlState(String sqlState)
	{
		this.sqlState = sqlState;
	}

	public String getSqlState()
	{
		return sqlState;
	}

	public void setErrorNo(int errorNo)
	{
		this.errorNo = errorNo;
	}

	public int getErrorNo()
	{
		return errorNo;
	}

}
