package dratalix.mongodbcloud.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growing byte buffer handed out by a BufferPool: written through outputStream() or filled from
 * a stream by wrap(), and read back through inputStream() or bytes().
 */
public class PooledBuffer {

   static String revision = "$Revision: #1 $";

   private byte[] data;
   private int count;

   PooledBuffer(int size) {
      // At least 16 bytes, so the doubling in ensure starts from 16 or more.
      data = new byte[Math.max(size, 16)];
   }

   public int size() {
      return count;
   }

   /**
    * The buffer's array; its first size() bytes are the content.
    */
   public byte[] bytes() {
      // Returns the array itself, not a copy; later writes can change it or replace it with a
      // larger one.
      return data;
   }

   /**
    * Appends to the content.
    */
   public OutputStream outputStream() {
      return new OutputStream() {
         @Override
         public void write(int b) {
            ensure(1);
            data[count++] = (byte) b;
         }

         @Override
         public void write(byte[] b, int off, int len) {
            // Grows first, so arraycopy never runs past the end of data.
            ensure(len);
            System.arraycopy(b, off, data, count, len);
            count += len;
         }
      };
   }

   public InputStream inputStream() {
      // Shares the array and reads the count bytes present now.
      return new ByteArrayInputStream(data, 0, count);
   }

   /**
    * Replaces the content with everything that in holds until its end, and returns a stream over it.
    */
   public InputStream wrap(InputStream in) throws IOException {
      // The old content is dropped; the array is kept.
      count = 0;
      int n;
      do {
         // Keeps at least one free byte, because a read asked for 0 bytes returns 0 and the loop
         // would never end.
         ensure(1);
         n = in.read(data, count, data.length - count);
         if (n > 0) {
            count += n;
         }
      } while (n >= 0);
      return inputStream();
   }

   void reset() {
      count = 0;
   }

   private void ensure(int more) {
      if (count + more > data.length) {
         // Doubles, or grows to exactly what is needed when more: 16 bytes holding 10 with 100
         // more grows to 110.
         data = Arrays.copyOf(data, Math.max(data.length * 2, count + more));
      }
   }
}
