package dratalix.jdbc.broker.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SocketStreams closes a socket together with its streams.
 */
public class SocketStreams
{
  static String revision = "$Revision: #1 $";

  /**
   * Closes the streams, then the socket; a null argument is skipped and close errors are ignored,
   * so it can run in a finally block after any failure.
   */
  public static void closeAll(Socket socket, InputStream is, OutputStream os)
  {
    // Each close is tried on its own, so one failing does not keep the others from running.
    if (is != null)
      {
        try { is.close(); } catch (IOException e) { }
      }
    if (os != null)
      {
        try { os.close(); } catch (IOException e) { }
      }
    if (socket != null)
      {
        try { socket.close(); } catch (IOException e) { }
      }
  }
}
