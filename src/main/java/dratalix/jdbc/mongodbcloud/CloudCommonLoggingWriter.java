package dratalix.jdbc.mongodbcloud;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The writer of a connection's spy log that CloudConnection.buildLoggerSpec names: each line
 * written is a FINER record of the logger it is made with.
 */
public class CloudCommonLoggingWriter extends Writer
{
    static String revision = "$Revision: #1 $";

    private final Logger logger;

    private final StringBuilder line = new StringBuilder();

    public CloudCommonLoggingWriter(String loggerName)
    {
        logger = Logger.getLogger(loggerName);
    }

    @Override
    public synchronized void write(char[] buffer, int offset, int length)
    {
        // A '\r' is dropped so that CRLF line ends log like '\n'. Each '\n' logs one record, so a
        // blank line logs an empty record.
        for (int i = offset; i < offset + length; i++)
        {
            char c = buffer[i];
            if (c == '\n')
                publish();
            else if (c != '\r')
                line.append(c);
        }
    }

    /** A line not yet ended is logged as it is. */
    @Override
    public synchronized void flush()
    {
        // Unlike a '\n', flush never logs an empty line.
        if (line.length() > 0)
            publish();
    }

    @Override
    public void close()
    {
        // close needs no lock of its own because flush takes it. The writer stays usable after
        // close.
        flush();
    }

    private void publish()
    {
        // FINER records appear only when the logger's level allows them.
        logger.log(Level.FINER, line.toString());
        line.setLength(0);
    }
}
