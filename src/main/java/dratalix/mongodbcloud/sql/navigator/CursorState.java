package dratalix.mongodbcloud.sql.navigator;

import java.io.Serializable;

import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.result.ResultMetadata;

/**
 * The base of the row navigators: a position over the rows of a result and their count. The
 * position is -1 before the first row and rowCount after the last one.
 */
public abstract class CursorState implements Serializable {
  static String revision = "$Revision: #1 $";

  /** The id of the result on the server, 0 for one that is not kept there. */
  public int id;

  public int position = -1;

  public int rowCount;

  protected ResultMetadata metaData;

  public abstract Object[] getCurrent();

  public Object[] getCurrentRow() {
    return getCurrent();
  }

  public boolean next() {
    // Stops at rowCount, so later calls keep returning false: with 3 rows the position goes 0, 1,
    // 2, then 3 and false.
    if (position < rowCount) {
      position++;
    }
    return position < rowCount;
  }

  /**
   * The next row, or null after the last.
   */
  public Object[] fetchNext() {
    // getCurrent is only called after next() succeeded.
    return next() ? getCurrent() : null;
  }

  public int size() {
    return rowCount;
  }

  public int getRowCount() {
    return rowCount;
  }

  public int getId() {
    return id;
  }

  public void reset() {
    position = -1;
  }

  public void setMetaData(ResultMetadata metaData) {
    this.metaData = metaData;
  }

  /**
   * The request that closes this result on the server.
   */
  public Result getCloseRequest() {
    // Built from id alone; an id of 0 is sent as it is.
    Result request = new Result(Result.CLOSE_RESULT);
    request.setCursorId(id);
    return request;
  }

  public void close() {
    // Only rewinds here; subclasses that hold rows override it.
    reset();
  }
}
