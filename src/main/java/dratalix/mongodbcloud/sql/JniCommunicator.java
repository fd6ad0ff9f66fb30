/*
 * Passes each request message to the engine in this process and returns the engine's reply as
 * bytes. The first byte of a message is handed to the reader as its kind, and the big-endian int
 * after it sets how many bytes the reader covers. The first request that connects successfully
 * creates the session, and every later request runs on that session.
 */
package dratalix.mongodbcloud.sql;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.rowio.RowReader;
import dratalix.mongodbcloud.sql.rowio.RowWriter;

/**
 * Hands serialised requests to the engine in this process and returns its serialised replies:
 * the first request connects a server session, the later ones run on it.
 */
public class JniCommunicator
{
    static String revision = "$Revision: #1 $";

    private final Logger logger;
    private final GregorianCalendar calendar = new GregorianCalendar();
    private EngineSession session;

    public JniCommunicator(String database, Object unused)
    {
        this.logger = Logger.getLogger("datadirect.cloud.drivercommunication." + EngineSession.toLoggerSuffix(database));
    }

    public byte[] execute(byte[] message)
    {
        try
        {
            int length = extractInt(message, 1);
            Result request = Result.readFrom(null, null, message[0], null,
                new RowReader(message, 1, length - 1, calendar), true);
            Result reply;
            if (session == null)
            {
                reply = EngineSession.connect(logger, new dratalix.mongodbcloud.adapter.ErrorFactory(logger), request);
                // The session is kept only if the connect succeeded, so after an error it stays
                // null and the next request tries to connect again.
                if (!reply.isError())
                    session = ConnectionFactory.create(reply.getConnectionId(), reply.getConnectionInfo());
            }
            else
                reply = session.execute(request);
            RowWriter out = new RowWriter(new byte[4096], calendar);
            reply.serialize(out, false);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            // An IOException from reading the request or writing the reply is wrapped with error
            // code 458.
            throw ErrorFactory.wrap(e, 458, null);
        }
    }

    /** The big-endian int at offset of buf. */
    public static int extractInt(byte[] buf, int offset)
    {
        // Masking with 0xff stops negative bytes from spreading their sign; the bytes 00 00 01 02
        // give 258.
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8)
            | (buf[offset + 3] & 0xff);
    }
}
