package dratalix.mongodbcloud.sql.navigator;

import dratalix.mongodbcloud.sql.CloudSession;

/**
 * The client side of a result kept on the server: it starts with the block the reply carried and
 * asks the session for the next block of the same size when its rows run out.
 */
public class BufferedCursor extends CursorState {
  static String revision = "$Revision: #1 $";

  private final CloudSession session;

  private RowNavigator block;

  private final int blockSize;

  public BufferedCursor(CloudSession session, CursorState first) {
    this.session = session;
    this.block = (RowNavigator) first;
    // Later fetches ask for the same result on the server by this id.
    this.id = first.getId();
    // The total of the whole result, not the size of the block in hand.
    this.rowCount = block.total;
    // At least 1, so a first block of no rows still leads to fetches of one row.
    this.blockSize = Math.max(1, block.getRowCount());
  }

  @Override
  public boolean next() {
    if (!super.next()) {
      return false;
    }
    // Fetches when position leaves [offset, offset + block rows): with offset 100 and 50 rows,
    // position 150 fetches a block starting at 150.
    if (position >= block.offset + block.getRowCount() || position < block.offset) {
      block = session.fetchNavigator(id, position, blockSize, metaData);
    }
    return true;
  }

  @Override
  public Object[] getCurrent() {
    if (position < 0 || position >= rowCount) {
      return null;
    }
    // The block counts its position from its own first row.
    block.position = position - block.offset;
    return block.getCurrent();
  }

  /**
   * Rewinds; the block in hand is kept and the first block is fetched again when needed.
   */
  @Override
  public void reset() {
    position = -1;
  }
}
