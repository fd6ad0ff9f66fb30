package dratalix.mongodbcloud.sql.navigator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Stack;

import dratalix.mongodbcloud.sql.Plan;
import dratalix.mongodbcloud.sql.SortedPlan;
import dratalix.mongodbcloud.sql.EngineSession;
import dratalix.mongodbcloud.sql.SortInfo;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.types.SqlType;
import dratalix.mongodbcloud.sql.typesUtil.BinaryCodec;
import dratalix.mongodbcloud.sql.typesUtil.BitCodec;
import dratalix.mongodbcloud.sql.typesUtil.DateCodec;
import dratalix.mongodbcloud.sql.typesUtil.ByteCodec;
import dratalix.mongodbcloud.sql.typesUtil.DecimalCodec;
import dratalix.mongodbcloud.sql.typesUtil.DoubleCodec;
import dratalix.mongodbcloud.sql.typesUtil.IntCodec;
import dratalix.mongodbcloud.sql.typesUtil.LongCodec;
import dratalix.mongodbcloud.sql.typesUtil.ShortCodec;
import dratalix.mongodbcloud.sql.typesUtil.StringCodec;
import dratalix.mongodbcloud.sql.typesUtil.TimeCodec;
import dratalix.mongodbcloud.sql.typesUtil.ValueCodec;

/**
 * <p>A simple cursor that sort rows in-memory
 * or using the tempDirectory to spill rows
 * when maxMemory is over.

 * <p>Limit/Offset of rows is supported.
 */
public class SortedCursor extends NavigatorBatch {

  /**
   * Default buffer and memory allocation blocks.
   */
  private static final int BLOCK_SIZE = 1 << 4;
  private static final int BLOCK_LAST_INDEX = BLOCK_SIZE - 1;

  static final int SORT_MODE_NONE = 0;
  static final int SORT_MODE_ONE = 1;
  static final int SORT_MODE_TWO = 2;
  static final int SORT_MODE_THREE = 3;

  /**
   * primary, secondary & active buffers
   */
  private final Object[][] primaryBuffer;
  private final Object[][] secondaryBuffer;

  /**
   * Value codecs
   */
  private final ValueCodec[] columnCodecs;

  /**
   * live row state
   */
  private final File tempDir;
  private File spillFile;
  private Object[][] activeBuffer;
  private int bufferRows;
  private int readIndex;
  private Stack<Object[][]> bufferStack;

  /**
   * Output row, peeked row and end-of-stream
   */
  private Object[] currentRow;
  private BufferedInputStream spillInput;
  private Object[] peekedRow;
  private boolean exhausted;

  /**
   * Limits, stats and indexes
   */
  private long memoryLimit;
  private long memoryUsed;
  private int flushThreshold;
  private int pendingRows;
  private int rowsReturned;

  /**
   * Keys and distinct
   */
  private boolean duplicateFound;
  private boolean [] descendingFlags;
  private boolean [] nullsLastFlags;
  private int [] keyColumns;
  private int keyCount;

  private boolean distinct;

  /**
   * Limit/Offset
   */
  private int spilledRows;
  public boolean skipOffset;
  private final int columnCount;
  private final int offsetRows;
  private final int limitRows;
  private final int maxRows;

  /**
   * SortedCursor constructor
   *
   * Initializes new <code>SortedCursor</code> to hold a list of objects
   *
   * @param connection the JDBC-connection class
   * @param plan the execution plan node to navigate
   * @param limitOffset the offset at index 0 and the limit at index 1
   */
  public SortedCursor(EngineSession connection, Plan plan, int [] limitOffset) {

    super(connection,plan);
    skipOffset = true;

    tempDir = new File(connection.store.config.getTempDirectory());
    distinct = plan.distinctRequested;

    offsetRows = limitOffset[0];
    limitRows = limitOffset[1];
    maxRows = (int) Math.min((long) limitRows + offsetRows, Integer.MAX_VALUE);

    // With no keys on this plan, ordering falls back to the context plan's keys followed by every
    // other column, so whole rows compare and distinct can detect duplicates.
    keyCount = ((SortedPlan)plan).keys.count();
    if (0 == keyCount) {
      // no own keys: use the sort keys of the current context plan, then the remaining columns
      SortInfo s = ((SortedPlan)connection.context.command.plan).keys;
      if (null !=s && (0 < s.size)) {
        final int c = plan.columnCount;
        final int cc = s.size;
        keyColumns = new int[c + cc];
        descendingFlags = new boolean[c + cc];
        nullsLastFlags = new boolean[c + cc];
        // Marks columns already used as sort keys, so the second loop appends each remaining
        // column only once.
        final boolean [] keyedColumns = new boolean[c];
        for(int i=0; i < cc; i++) {
          if (s.columns[i] < c) {
            keyedColumns[s.columns[i]] =true;
          }
          keyColumns[i] = s.columns[i];
          descendingFlags[i] = s.descending[i];
          nullsLastFlags[i] = s.nullsLast[i];
        }
        int k = cc;
        for(int i=0; i < c; i++) {
          if (!keyedColumns[i]) {
            keyColumns[k++] = i;
          }
        }
        keyCount = k;
      } else {
        keyCount = plan.columnCount;
        descendingFlags = new boolean[keyCount];
        // Both arrays share one all-false array: every column sorts ascending with nulls first.
        nullsLastFlags = descendingFlags;
        keyColumns = new int[keyCount];
        for(int i = 0; i < keyCount; i++) {
          keyColumns[i] = i;
        }
      }
    } else {
      descendingFlags = ((SortedPlan)plan).keys.descending;
      nullsLastFlags = ((SortedPlan)plan).keys.nullsLast;
      keyColumns = ((SortedPlan)plan).keys.columns;
    }

    primaryBuffer = new Object[BLOCK_SIZE][];
    secondaryBuffer = new Object[BLOCK_SIZE][];
    activeBuffer=primaryBuffer;
    columnCount=plan.columns.length;
    columnCodecs = new ValueCodec[columnCount];
    for(int i = 0; i < columnCount; i++) {
      final SqlType type = plan.columns[i].getType();
      switch (type.sqlType) {
        case Types.BOOLEAN :
          columnCodecs[i] = new BitCodec();
          break;
        case Types.TINYINT :
          columnCodecs[i] = new ByteCodec();
          break;
        case Types.SMALLINT :
          columnCodecs[i] = new ShortCodec();
          break;
        case Types.INTEGER :
          columnCodecs[i] = new IntCodec();
          break;
        case Types.BIGINT :
          columnCodecs[i] = new LongCodec();
          break;
        case Types.FLOAT :
        case Types.REAL :
        case Types.DOUBLE :
          columnCodecs[i] = new DoubleCodec();
          break;
        case Types.NUMERIC :
        case Types.DECIMAL :
          columnCodecs[i] = new DecimalCodec();
          break;
        case Types.DATE :
        case Types.TIMESTAMP :
          columnCodecs[i] = new DateCodec();
          break;
        case Types.TIME :
          columnCodecs[i] = new TimeCodec();
          break;
        case Types.LONGVARCHAR :
        case Types.CHAR :
        case Types.VARCHAR :
          columnCodecs[i] = new StringCodec(type);
          break;
        case Types.BINARY :
        case Types.VARBINARY :
        case Types.LONGVARBINARY :
          columnCodecs[i] = new BinaryCodec();
          break;
        default :
          break;
      }
    }

    memoryLimit = connection.getMaxMemory();
    // Zero means no configured limit; both cases raise the limit to Integer.MAX_VALUE so the
    // memory check never triggers a spill.
    if ((memoryLimit==0) || plan.unlimited) {
      memoryLimit = Integer.MAX_VALUE;
    }
    flushThreshold = plan.unlimited ? Integer.MAX_VALUE : connection.getFlushRows();
    // Nothing is spilled yet, so the file side starts exhausted and only the in-memory rows are
    // read.
    exhausted=true;
    // -1 marks the cursor as not yet positioned; the first next() merges the blocks and skips the
    // offset.
    readIndex=-1;

  }

  /* copy used as the source cursor for except & intersect */
  private SortedCursor(EngineSession connection,SortedCursor t) {

    super(connection,t.plan);

    this.spillFile=t.spillFile;
    // A copy with no spill file reads only the buffered rows; its first next() opens the file.
    exhausted= null==spillFile;
    readIndex=-1;

    tempDir=t.tempDir;
    activeBuffer=t.activeBuffer;
    bufferRows=t.bufferRows;

    columnCount=t.columnCount;

    // limit/offset support
    limitRows=t.limitRows;
    maxRows=t.maxRows;
    offsetRows=t.offsetRows;

    // primary, secondary & active buffers
    primaryBuffer=null;
    secondaryBuffer=null;

    columnCodecs=t.columnCodecs;

  }

  @Override
  public void insertRow(Object[] add) {

    duplicateFound=false;

    // A full 16-row block must be swapped out before inserting, otherwise the shift below would
    // lose a row.
    if (BLOCK_SIZE == bufferRows) {
      // the active block is full: switch blocks and merge the full ones
      consolidate();
    }

    if (null != super.lookup) {
      super.lookup.put(add,add);
    }

    if ( 0 != bufferRows ) {

      // binary search of the position where the new row fits
      int patch=0;
      int lo=0,hi = bufferRows - 1;
      while(hi >= lo) {
        patch = (lo + hi) / 2;
        final int z = compareKeys(add, activeBuffer[patch],0);
        if (0 > z) {
          hi=patch-1;
        } else if (0 < z || !distinct) {
          // The loop always ends with patch at the insertion point: on a greater or (distinct off)
          // equal key it moves past the probed row, so equal rows keep their arrival order.
          lo=(patch++)+1;
        } else {
          // Note distinct support
          if (distinct) {
            duplicateFound=true;
            return;
          }
          break;
        }
      }

      // insert the row at block position
      final int count=BLOCK_LAST_INDEX-patch;
      if ( 0 < (bufferRows - patch) ) {
        System.arraycopy(activeBuffer,patch,activeBuffer,patch+1,count);
      }
      activeBuffer[patch]=add;

      // Rows past offset plus limit can never be returned, so the block is cut back to maxRows;
      // e.g. offset 2 and limit 3 keep at most 5 sorted rows.
      if (maxRows < ++bufferRows) {
        bufferRows=pendingRows=maxRows;
        activeBuffer[bufferRows]=null;
      }

    } else {
      // quickly insert the first
      activeBuffer[bufferRows++]=add;
    }

  }

  @Override
  public void addRow(Object[] add) {
    insertRow(add);
    if (!duplicateFound) {
      currentRow =add;
      final int size = currentRowSize();
      memoryUsed += size;
      // A spill happens once either the row-count threshold or the memory limit is passed; both
      // are reset by spill().
      if ((++pendingRows >= flushThreshold) || (memoryUsed > memoryLimit)) {
        spill();
      }
    }
    rowCount = pendingRows + spilledRows - offsetRows;
    if (rowCount < 0) {
      rowCount=0;
    } else if (rowCount > limitRows) {
      rowCount=limitRows;
    }
  }

  @Override
  public boolean isSorted() {
    return true;
  }

  @Override
  public int currentRowSize() {
      return sizeOf(currentRow);
  }

  @Override
  public void except(EngineSession connection, NavigatorBatch navi) {

    // Before reading back, all rows must be in one sorted sequence: either the merged buffer or a
    // spill file that also holds the buffered rows.
    if (null == spillFile) {
      flushBuffers();
    } else {
      spill();
    }

    // copy of the current rows, read back as the source
    final SortedCursor srcCursor = new SortedCursor(connection, this);

    // reset this instance, it receives the source rows missing in the other batch
    exhausted = true;
    spillInput = null;
    spillFile = null;
    spilledRows = 0;
    rowCount = 0;
    activeBuffer = primaryBuffer;
    bufferRows = 0;
    memoryUsed = 0;
    pendingRows = 0;

    boolean srcNext = srcCursor.next();

    // Both inputs are sorted on the same keys, so a single merge walk finds source rows missing
    // from the other batch.
    if (navi.next()) {
      for(;srcNext;) {
        final Object[] srcRow = srcCursor.getCurrentRow();
        final int z = compareKeys(srcRow,navi.getCurrentRow(),0);
        if (0 == z) {
          srcNext = srcCursor.next();
          if (!navi.next()) {
            break;
          }
        } else if (0 > z) {
          // keep the source row, absent from the other batch
          addRow(srcRow);
          srcNext = srcCursor.next();
        } else {
          if (!navi.next()) {
            break;
          }
        }
      }
    }

    // keep the remaining source rows
    while(srcNext) {
      addRow(srcCursor.getCurrentRow());
      srcNext = srcCursor.next();
    }
    // the source copy holds the old spill file; release deletes it
    srcCursor.release();

  }

  @Override
  public void minus(EngineSession connection, NavigatorBatch other) {
      except(connection,other);
  }

  @Override
  public Object[] getCurrentRow() {
    return currentRow;
  }

  @Override
  final int finishBuild() {

    if (null == spillFile) {
      flushBuffers();
    } else {
      spill();
    }

    return rowCount;

  }

  @Override
  public boolean hasMore() {
    // Rows remain while a file row is pending, the file is not finished, or buffered rows are left
    // unread.
    return (null != peekedRow) || !exhausted || ((readIndex == -1 ? 0 : readIndex ) < bufferRows);
  }

  @Override
  public void intersect(EngineSession connection, NavigatorBatch puller) {

    if (null == spillFile) {
      flushBuffers();
    } else {
      spill();
    }

    // copy of the current rows, read back as the source
    final SortedCursor srcCursor = new SortedCursor(connection, this);

    // reset this instance, it receives the rows found in both
    exhausted = true;
    spillInput = null;
    spillFile = null;
    spilledRows = 0;
    rowCount = 0;
    activeBuffer = primaryBuffer;
    bufferRows = 0;
    memoryUsed = 0;
    pendingRows = 0;

    // The non-short-circuit & advances both inputs even if the first reports no more rows.
    boolean more = srcCursor.next() & puller.next();
    for(; more ;) {
      final Object[] curRow = srcCursor.getCurrentRow();
      final int z = compareKeys(curRow,puller.getCurrentRow(),0);
      if (0 == z) {
        // keep the row found in both
        addRow(curRow);
        more = srcCursor.next() & puller.next();
      } else if (0 > z) {
        more = srcCursor.next();
      } else {
          more = puller.next();
      }
    }
    // the source copy holds the old spill file; release deletes it
    srcCursor.release();

  }


  @Override
  public void retain(EngineSession connection, NavigatorBatch puller) {

    intersect(connection,puller);

  }

  @Override
  public boolean next() {

    // Offset rows also count as returned, so stopping at maxRows ends output after exactly limit
    // visible rows.
    if (rowsReturned == maxRows) {
      // limited & reached...
      return false;
    }

    if (-1 == readIndex) {

      // first move
      readIndex = 0;

      flushBuffers();
      if (null != spillFile) {
        // with distinct, merge the buffered rows into the spill file first
        if (distinct) {
          // With distinct, buffered rows go through the spill merge so duplicates across memory
          // and file are dropped before reading.
          spill();
        }
        try {
          spillInput = new BufferedInputStream(new FileInputStream(spillFile));
        } catch (IOException ex) {
          throw ErrorFactory.create(466, ex);
        }
      }
      // and jump to offset...
      if (skipOffset) {
        // Skipping reuses next(), so skipped rows advance rowsReturned and the merge state like
        // returned rows.
        for(int i = 0; i < offsetRows; i++) {
          if (!next()) {
            // fewer rows than the offset
            return false;
          }
        }
      }

    }

    currentRow = null;

    // read peeked row
    if ((null == peekedRow) && !exhausted) {
      peekedRow = readRow(spillInput);
    }

    // read buffered row
    final Object[] cached = (readIndex >= bufferRows) ? null : activeBuffer[readIndex];

    if ((null != cached) && (null != peekedRow)) {

      // merge compare; on equal keys the file row, added earlier, goes first
      if (0 <= compareKeys(cached, peekedRow,0)) {
        currentRow = peekedRow;
        peekedRow = readRow(spillInput);
      } else {
        currentRow = cached;
        readIndex++;
      }

    } else if (null != cached) {
      currentRow = cached;
      readIndex++;
    } else if (null != peekedRow) {
      currentRow = peekedRow;
      peekedRow = readRow(spillInput);
    }

    rowsReturned++;
    position++;

    // When both sources are empty currentRow stays null and false is returned, though the counters
    // still advance.
    return currentRow != null;

  }

  @Override
  public void release() {
    activeBuffer = EMPTY;
    bufferRows = 0;
    if (null != bufferStack) {
      bufferStack.clear();
    }
    if (null != spillInput) {
      // Close file before rewind if necessary
      try {
        spillInput.close();
      } catch (Exception ex) {;}
    }
    // the spilled rows go with their file
    if (null != spillFile) {
      spillFile.delete();
      spillFile = null;
      exhausted = true;
    }
    rewind();
  }

  @Override
  public void rewind() {

   super.rewind();
    rowsReturned=0;

    readIndex=-1;
    currentRow=null;
    peekedRow=null;

    // Only with a spill file is the file side reopened on the next first move; without one it
    // stays exhausted.
    if (null != spillFile) {
      // reset EOF on spill file, closing the stream a partial read left open
      if (null != spillInput) {
        try {
          spillInput.close();
        } catch (IOException ex) {;}
      }
      spillInput=null;
      exhausted=false;
    }

  }

  @Override
  public int compare(Object r1,Object r2) {
    int z=0;
    final int i, j;
    // With sort keys only the key range is compared; otherwise the columns before keyStart are.
    if (super.hasSortKeys) {
      i = super.keyStart;
      j = super.keyStart + super.keyLength;
    } else {
      i = 0;
      j = super.keyStart;
    }
    for( int col = i; col < j &&  (z==0); col++) {

      final Object leftValue = ((Object []) r1)[col];
      final Object rightValue = ((Object []) r2)[col];

      // same value, or both nulls
      if (leftValue == null){
        if (null != rightValue) {
          return 1;
        }
      } else if (rightValue == null) {
        return -1;
      } else  {
        // non null comparison
        z = columnCodecs[col].compare(leftValue,rightValue);
      }

    }

    return z;

  }



  @Override
  public void prepareKeys(EngineSession connection) {
  }


  @Override
  public void complete(EngineSession connection) {
    if (null == spillFile) {
      flushBuffers();
    } else {
      spill();
    }
  }

  @Override
  public void applySort(EngineSession connection, SortInfo sortInfo) {
  }

  @Override
  public void setRange(int from, int to) {
  }

  @Override
  public void appendAll(EngineSession connection, NavigatorBatch navigatorBatch) {

      while(navigatorBatch.next()) {
          addRow(navigatorBatch.getCurrentRow());
      }

  }

  @Override
  public void union(EngineSession connection, NavigatorBatch navigatorBatch) {
      while(navigatorBatch.next()) {
          addRow(navigatorBatch.getCurrentRow());
      }
  }

  // switch to the other block, merging full blocks into the stack of sorted blocks
  private final void consolidate() {

    // The first full block is pushed and filling continues in the secondary block; when that fills
    // too, it is merged into the stack.
    if (activeBuffer == primaryBuffer) {
      // switch to secondary
      if (null == bufferStack) {
        bufferStack = new Stack<Object[][]>();
      }
      bufferStack.push(primaryBuffer);
      activeBuffer = secondaryBuffer;
      bufferRows = 0;
      return;
    }

    Object[][] mergedBuffer,cachedBuffer,poppedBuffer;
    cachedBuffer=secondaryBuffer;
    int cachedRowCnt=BLOCK_SIZE, poppedRowCnt;
    for(;;) {

      // Blocks are merged only while the top of the stack is at most 1.5 times as long, so stacked
      // sizes grow roughly geometrically and each row is merged a logarithmic number of times.
      if (cachedBuffer.length * 1.5 < bufferStack.peek().length) {
        bufferStack.push(cachedBuffer);
        break;
      }

      // pop the top block and trim its trailing empty slots
      poppedBuffer=bufferStack.pop();
      poppedRowCnt = poppedBuffer.length;
      // Under distinct, merging may drop duplicates and leave null slots at the end of a block, so
      // only the filled prefix is merged.
      if (distinct) {
         while(null == poppedBuffer[--poppedRowCnt]) {
          ;
        }
        poppedRowCnt++;
      }

      // save the merge in a bigger block, bounded by the max rows
      mergedBuffer = new Object[cachedRowCnt + poppedRowCnt > maxRows ? maxRows : cachedRowCnt + poppedRowCnt][];
      cachedRowCnt= mergeBlocks(mergedBuffer, poppedBuffer, poppedRowCnt, cachedBuffer, cachedRowCnt);
      cachedBuffer = mergedBuffer;
      if (bufferStack.isEmpty()) {
        bufferStack.push(cachedBuffer);
        break;
      }
    }
    activeBuffer = primaryBuffer;
    bufferRows = 0;


  }

  public int sizeOf(Object[] row) {
    int size = 0;
    if (row != null) {

      size = plan.rowSize(row);

      // track the largest row size
      if (size>maxSize) {
        super.maxSize=size;
      }

    }

    return size;
  }


  /**
   * Compares key by key, recursing to the next key only on a tie; nulls go first or last per key,
   * and descending flips only non-null comparisons.
   */
  private final int compareKeys(Object[] left, Object[] right, int key) {

    int cmp=0;

    final Object leftValue = left[keyColumns[key]];
    final Object rightValue = right[keyColumns[key]];

    if (null == leftValue) {
      if (null == rightValue) {
        cmp=0;
      } else {
        cmp = nullsLastFlags[key] ? 1 : -1;
      }
    } else if (rightValue == null) {
      cmp = nullsLastFlags[key] ? -1 : 1;
    } else  {
      cmp = columnCodecs[keyColumns[key]].compare(leftValue,rightValue);
      // Flip for descending
      if (descendingFlags[key]) {
        cmp = 0 - cmp;
      }
    }

    if (0 == cmp) {
      if (++key == keyCount) {
        return 0;
      } else {
        return compareKeys(left, right, key);
      }
    } else {
        return cmp;
    }

  }


  private final int mergeBlocks(Object[][] merge, Object[][] src, int srcCnt, Object[][] dst, int dstCnt){

    int mergedCnt=0;
    int srcPosition=0,dstPosition=0;
    int z,blockCount;
    final int mergedLen = merge.length;
    // pendingRows drops the input counts and adds back what is merged, so it ends equal to the
    // rows kept, e.g. 16 + 16 rows with 3 duplicates leave 29.
    pendingRows -= (srcCnt + dstCnt);
    for(mergedCnt=0; mergedCnt < mergedLen; ) {
       if (srcPosition >= srcCnt) {
        blockCount = dstCnt - dstPosition;
        blockCount = blockCount <= (merge.length - mergedCnt) ? blockCount : (merge.length - mergedCnt);
        System.arraycopy(dst, dstPosition, merge, mergedCnt, blockCount);
        mergedCnt += blockCount;
        pendingRows += blockCount;
        break;
      } else  if (dstPosition >= dstCnt) {
        blockCount = srcCnt - srcPosition;
        blockCount = blockCount <= (merge.length - mergedCnt) ? blockCount : (merge.length - mergedCnt);
        System.arraycopy(src, srcPosition, merge, mergedCnt, blockCount);
        mergedCnt+= blockCount;
        pendingRows+=blockCount;
        break;
      } else {
        // merge required
        z = compareKeys(src[srcPosition], dst[dstPosition],0);
        pendingRows++;
        if (z < 0) {
          merge[mergedCnt] = src[srcPosition++];
        } else if (z > 0) {
          merge[mergedCnt] = dst[dstPosition++];
        } else {
          // Equal keys under distinct keep the src row and drop the dst row, releasing its memory
          // and position.
          if (distinct) {
            // drop the duplicate row
            memoryUsed-=sizeOf(dst[dstPosition++]);
            rowCount--;
          }
          merge[mergedCnt] = src[srcPosition++];
        }
        mergedCnt++;
      }
    }

    return mergedCnt;

  }

  public void spill() {

    spilledRows=0;
    BufferedOutputStream srcOutput = null;
    Object[] fileRow=null, bufferedRow=null;
    try {

      flushBuffers();
      // With no pending rows no file is created and the existing spill file stays as it is.
      if (pendingRows == 0) {
        // nothing to write
        return;
      }

      final int codedLen=bufferRows;
      // Each spill writes a new file; the previous one is merged into it and then deleted.
      final File targetFile = File.createTempFile("sort", ".tmp", tempDir);
      targetFile.deleteOnExit();
      srcOutput = new BufferedOutputStream(new FileOutputStream(targetFile));

      if (spillFile == null) {
        spillFile = targetFile;
        for(int srcPosition = 0; srcPosition < codedLen; srcPosition++) {
            // Each row is preceded by a 255 marker; a 0 byte ends the stream, which readRow() uses
            // to detect end of file.
            srcOutput.write(255);
            final Object[] row = activeBuffer[srcPosition];
            for(int col = 0; col < columnCount; col++) {
              columnCodecs[col].write(srcOutput,row[col]);
            }
        }
        srcOutput.write(0); //eos
        srcOutput.flush();
        srcOutput.close();
        spilledRows = codedLen;
        return;
      }

      // merge the existing spill file with the buffered rows into the new file
      final File srcFile = spillFile;
      final BufferedInputStream srcInput = new BufferedInputStream(new FileInputStream(srcFile));
      spillFile = targetFile;
      int srcPosition = 0;
      try {

        fileRow = readRow(srcInput);
        // Buffered and spilled rows are both sorted, so a two-way merge writes one sorted file.
        bufferedRow = (0 == bufferRows ) ? null : activeBuffer[srcPosition];
        for(;;) {

          if ( (null == bufferedRow) || (null == fileRow)) {

            if (null != bufferedRow) {
              for(;bufferedRow != null;) {
                writeRow(srcOutput,bufferedRow);
                bufferedRow = ( codedLen == ++srcPosition) ? null : activeBuffer[srcPosition];
              }
              srcOutput.write(0); //eos
              if (spilledRows == maxRows) {
                srcOutput.write(0); //eos
              }
              break;
            }

            for(;fileRow != null;) {
              writeRow(srcOutput,fileRow);
              fileRow=readRow(srcInput);
            }
            srcOutput.write(0); //eos

            break;
          }

          final int z=compareKeys(bufferedRow,fileRow,0);
          if (0 < z) {
            writeRow(srcOutput,fileRow);
            fileRow = readRow(srcInput);
          } else if (0 > z) {
            writeRow(srcOutput,bufferedRow);
            bufferedRow = ( codedLen == ++srcPosition) ? null : activeBuffer[srcPosition];
          } else {
            // Under distinct a buffered row equal to a file row is dropped; otherwise both are
            // written, the file row first.
            if (distinct) {
              bufferedRow = ( codedLen == ++srcPosition) ? null : activeBuffer[srcPosition];
            }
            writeRow(srcOutput,fileRow);
            fileRow = readRow(srcInput);
          }
          // Once maxRows rows are written the rest can never be returned, so the file is ended
          // early.
          if (spilledRows == maxRows) {
            srcOutput.write(0); //eos
            break;
          }

        }

      } finally {
        srcInput.close();
        srcFile.delete();
      }

    } catch (Exception ex) {
      throw ErrorFactory.create(466, ex);
    } finally {
      try {
        if (null != srcOutput) {
          srcOutput.flush();
          srcOutput.close();
        }
      } catch (Exception ex) {
        ;
      }
      // Whether the spill succeeds or fails, the buffers are emptied and the file side is set for
      // reading from the start.
      activeBuffer = primaryBuffer;
      bufferRows = 0;
      exhausted = false;
      memoryUsed = 0;
      pendingRows = 0;
    }

  }

  private final void writeRow(BufferedOutputStream op, Object[] row) throws Exception {
    spilledRows++;
    op.write(255);
    for(int col = 0; col < columnCount; col++) {
      columnCodecs[col].write(op,row[col]);
    }
  }

  /**
   * Reaching the end marker closes the stream and sets exhausted, so later calls must not read
   * this stream again.
   */
  private final Object[] readRow(BufferedInputStream input) {
    try {
      if (0 == input.read()) {
        exhausted = true;
        input.close();
        return null;
      }
      final Object[] row = new Object[columnCount];
      for(int col = 0; col < columnCount; col++) {
          row[col] = columnCodecs[col].read(input);
      }
      return row;
    } catch (IOException ex) {
      throw ErrorFactory.create(466, ex);
    }
  }


  /**
   * Merges all buffered blocks into a single sorted active buffer.
   */
  private final void flushBuffers() {

    Object[][] secondCachedBuffer=activeBuffer, firstCachedBuffer;
    int secondCachedRowCnt=bufferRows;

    if (null == bufferStack) {
      // Simple Strategy: Just copy in activeBuffer
      if (bufferRows < BLOCK_SIZE) {
        activeBuffer = new Object[BLOCK_SIZE][];
      } else {
        activeBuffer = new Object[bufferRows][];
      }
      System.arraycopy(secondCachedBuffer, 0, activeBuffer, 0, bufferRows);
    } else {


      // merge every stacked block into the active rows
      while(!bufferStack.isEmpty()) {

        // pop the top block and trim its trailing empty slots
        firstCachedBuffer=bufferStack.pop();
        int firstCachedBufferRowCnt= firstCachedBuffer.length;
        if (distinct) {
          while( null == firstCachedBuffer[firstCachedBufferRowCnt-1]) {
            firstCachedBufferRowCnt--;
          }
        }

        // save the merge in a bigger block, bounded by the max rows
        final Object[][] mergedBuffer = new Object[firstCachedBufferRowCnt + secondCachedRowCnt > maxRows ? maxRows : firstCachedBufferRowCnt + secondCachedRowCnt][];
        secondCachedRowCnt = mergeBlocks(mergedBuffer, firstCachedBuffer, firstCachedBufferRowCnt, secondCachedBuffer, secondCachedRowCnt);
        secondCachedBuffer = mergedBuffer;

      }

      activeBuffer = secondCachedBuffer;
      // After merging, pendingRows equals the rows kept, which becomes the buffered row count.
      this.bufferRows=pendingRows;

    }

  }

}
