package dratalix.mongodbcloud.sql.navigator;

import java.util.Map;

import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.Plan;
import dratalix.mongodbcloud.sql.SortInfo;

/**
 * The base of the engine's local row sets: the rows of a plan, added one at a time and then read
 * in order, again after a rewind. A session keeps one open by its id until it is closed, which
 * releases its rows; reset() rewinds it.
 */
public abstract class NavigatorBatch extends CursorState implements NavigatorSlot {
  static String revision = "$Revision: #1 $";

  /** A block of no rows. */
  static final Object[][] EMPTY = new Object[0][];

  /** The plan whose rows this holds. */
  final Plan plan;

  /** When set, each added row is also put here, under itself. */
  Map<Object[], Object[]> lookup;

  /** The size (Plan.rowSize) of the largest row added. */
  int maxSize;

  /**
   * The columns compare(r1, r2) looks at: the hidden sort columns that follow the visible ones
   * (keyStart is the visible column count, keyLength the hidden one), or the visible columns when
   * there are none.
   */
  boolean hasSortKeys;
  int keyStart;
  int keyLength;

  protected NavigatorBatch(EngineSession connection, Plan plan) {
    this.plan = plan;
    // Visible columns come first and hidden sort columns follow: 5 columns with columnCount 3 give
    // keyStart 3 and keyLength 2.
    keyStart = plan.columnCount;
    keyLength = plan.columns.length - plan.columnCount;
    // With no hidden columns, compare uses the visible ones.
    hasSortKeys = keyLength > 0;
  }

  @Override
  public Object[] getCurrent() {
    // CursorState.getCurrentRow calls getCurrent, so a subclass must implement getCurrentRow
    // without calling getCurrent, or the two recurse.
    return getCurrentRow();
  }

  /** The row the last next() moved to, or null. */
  @Override
  public abstract Object[] getCurrentRow();

  /** Puts a row in its place among the rows held. */
  public abstract void insertRow(Object[] row);

  /** Adds a row of the plan. */
  public abstract void addRow(Object[] row);

  public abstract boolean isSorted();

  /** The size (Plan.rowSize) of the row last added. */
  public abstract int currentRowSize();

  /** Ends the adding of rows; returns the rows that will be read. */
  abstract int finishBuild();

  public abstract boolean hasMore();

  /** Ends the adding of rows. */
  public abstract void complete(EngineSession connection);

  /** Keeps the rows that other does not have; both are sorted on the same keys. */
  public abstract void except(EngineSession connection, NavigatorBatch other);

  public abstract void minus(EngineSession connection, NavigatorBatch other);

  /** Keeps the rows that other has too; both are sorted on the same keys. */
  public abstract void intersect(EngineSession connection, NavigatorBatch other);

  public abstract void retain(EngineSession connection, NavigatorBatch other);

  /** Adds the rows of other. */
  public abstract void union(EngineSession connection, NavigatorBatch other);

  public abstract void appendAll(EngineSession connection, NavigatorBatch other);

  public abstract void applySort(EngineSession connection, SortInfo sortInfo);

  public abstract void setRange(int from, int to);

  public abstract void prepareKeys(EngineSession connection);

  /** Orders two rows by the columns keyStart and keyLength name. */
  public abstract int compare(Object r1, Object r2);

  /** Drops the rows, and any file that holds them. */
  public abstract void release();

  /** Moves before the first row, to read the rows again. */
  public void rewind() {
    // Calls super.reset(), not reset(), because reset() here calls rewind() and the two would
    // recurse.
    super.reset();
  }

  @Override
  public void reset() {
    // A rewind keeps the rows; only close() releases them.
    rewind();
  }

  @Override
  public void close() {
    // Unlike CursorState.close, this drops the rows instead of only rewinding.
    release();
  }
}
