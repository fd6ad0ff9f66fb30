package dratalix.mongodbcloud.sql.lib;

import java.util.ArrayList;

/**
 * Reuses byte buffers: acquire takes a free buffer or makes one of the first size, release empties
 * a buffer and keeps it while fewer than the pool size are free.
 */
public class BufferPool {

   static String revision = "$Revision: #1 $";

   private final int poolSize;
   private final int bufferSize;
   private final ArrayList<PooledBuffer> free = new ArrayList<PooledBuffer>();

   public BufferPool(int poolSize, int bufferSize) {
      this.poolSize = poolSize;
      this.bufferSize = bufferSize;
   }

   public synchronized PooledBuffer acquire() {
      if (free.isEmpty()) {
         return new PooledBuffer(bufferSize);
      }
      // Takes from the end, so no elements move.
      return free.remove(free.size() - 1);
   }

   public synchronized void release(PooledBuffer buffer) {
      // Emptied before the capacity check, so a buffer that is dropped is emptied too and no
      // content reaches a later acquire.
      buffer.reset();
      // Past poolSize free buffers, the buffer is not kept.
      if (free.size() < poolSize) {
         free.add(buffer);
      }
   }
}
