package dratalix.mongodbcloud.sql.navigator;

import java.util.ArrayList;

/**
 * A block of rows in memory: the rows of a request (batch rows, data rows) or of a reply. A block
 * of a larger result kept on the server knows where it starts (offset) and the size of the whole
 * result (total).
 */
public class RowNavigator extends CursorState {
  static String revision = "$Revision: #1 $";

  private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

  /** The position of the block's first row in the whole result. */
  public int offset;

  /** The rows of the whole result. */
  public int total;

  /**
   * Each row also counts toward total, so a block filled here counts as its whole result unless
   * total is set afterwards.
   */
  public void add(Object[] row) {
    rows.add(row);
    rowCount++;
    total++;
  }

  @Override
  public Object[] getCurrent() {
    // Null before the first row (position -1) and past the last row.
    return position < 0 || position >= rowCount ? null : rows.get(position);
  }

  /**
   * Drops the rows, so a reused request starts empty.
   */
  @Override
  public void reset() {
    rows.clear();
    rowCount = 0;
    total = 0;
    // Before the first row, so getCurrent gives null until the position moves.
    position = -1;
  }
}
