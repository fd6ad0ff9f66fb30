package dratalix.mongodbcloud.sql.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends whole messages on a connection's output stream: each message leaves in one write,
 * flushed.
 */
public class PacketOutput {
   static String revision = "$Revision: #1 $";

   private final OutputStream out;

   public PacketOutput(OutputStream out) {
      this.out = out;
   }

   /**
    * Only the first length bytes are sent; the rest of bytes is ignored.
    */
   public void send(byte[] bytes, int length) throws IOException {
      // The whole message goes in one write, then a flush, so no part of it waits in a buffering
      // stream.
      out.write(bytes, 0, length);
      out.flush();
   }
}
