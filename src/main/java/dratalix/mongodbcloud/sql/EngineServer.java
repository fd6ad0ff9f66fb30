package dratalix.mongodbcloud.sql;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.broker.server.HeartbeatSession;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.PacketOutput;
import dratalix.mongodbcloud.sql.result.Result;
import dratalix.mongodbcloud.sql.rowio.RowReader;
import dratalix.mongodbcloud.sql.rowio.RowWriter;

/**
 * The engine server: the program that answers clients whose sqlenginemode is server or broker.
 * It listens at serverHostName on serverportnumber; each accepted connection is one client
 * session, whose connect request opens a server session (EngineSession) as in direct mode and whose
 * later requests run on it. Requests and replies are serialised results (Result.write and
 * Result.read), as CloudSession's socket transport sends them.
 * <p>
 * Started by the broker (a broker=host:port argument), it runs a HeartbeatSession that reports
 * its open connections (usage) to the broker, and exits once the broker tells it to and no
 * connection is open.
 */
public class EngineServer implements Runnable
{
    static String revision = "$Revision: #1 $";

    /** The server kind the heartbeats report. */
    static final int SERVER_KIND = 1;

    private final ServerSocket listener;

    private final Logger logger = Logger.getLogger(EngineServer.class.getName());

    /** The open connections of the servers in this process, by the URL prefix of their store. */
    private static final HashMap<String, Integer> open = new HashMap<String, Integer>();

    /**
     * Listens at host on port (0 for a free port).
     */
    public EngineServer(String host, int port) throws IOException
    {
        // A backlog of 50 bounds the connections that wait for accept. The port is bound here, so
        // a port in use makes the constructor fail.
        listener = new ServerSocket(port, 50, InetAddress.getByName(host));
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    /**
     * Accepts connections until the server is closed; each connection runs on its own thread.
     */
    @Override
    public void run()
    {
        while (true)
        {
            final Socket socket;
            try
            {
                socket = listener.accept();
            }
            catch (IOException e)
            {
                // close() makes accept throw, and that is how the loop ends. Any other accept
                // failure ends it too.
                return;
            }
            // There is one thread per connection, named by the client's port. It is not a daemon
            // thread, so open connections keep the process running after the listener closes.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    serve(socket);
                }
            }, "engine-connection-" + socket.getPort()).start();
        }
    }

    /**
     * Stops accepting connections; the open ones go on.
     */
    public void close() throws IOException
    {
        listener.close();
    }

    /**
     * The open connections that keep their store's files under the URL prefix ("file:" on disk,
     * "jdbc:" in a database table), from the connect request to the end of the connection: the
     * usage, summed over both, that a server started by the broker reports in its heartbeats
     * (HeartbeatSession).
     */
    public static synchronized int usage(String urlPrefix)
    {
        Integer count = open.get(urlPrefix);
        return count == null ? 0 : count.intValue();
    }

    private static synchronized void count(String urlPrefix, int change)
    {
        // usage takes the same lock again, which works because the lock is reentrant. The read and
        // the write happen as one step.
        open.put(urlPrefix, Integer.valueOf(usage(urlPrefix) + change));
    }

    /**
     * One client connection: its first request connects, the later ones run on the session, and
     * the reply to a disconnect, or to a failed connect, ends the connection. A connection that
     * ends otherwise closes its session. An error that the session does not turn into an error
     * reply is sent as one, so the client sees it as in direct mode.
     */
    void serve(Socket socket)
    {
        // There is one calendar per connection, shared by its reader and writer, so no calendar
        // crosses threads.
        GregorianCalendar calendar = new GregorianCalendar();
        EngineSession session = null;
        String urlPrefix = null;
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            PacketOutput out = new PacketOutput(socket.getOutputStream());
            RowWriter writer = new RowWriter(new byte[4096], calendar);
            RowReader reader = new RowReader(writer, calendar);
            while (true)
            {
                // When the client closes the stream, the read throws EOFException, and the outer
                // catch treats that as a normal end.
                Result request = Result.read(null, in, reader);
                Result reply;
                try
                {
                    if (session == null)
                    {
                        // counted from the connect request on, under the URL prefix that the
                        // request's persistence setting gives
                        String info = request.getProperties().getProperty(CloudSession.PERSISTENCE_INFO_KEY);
                        urlPrefix = info == null || info.length() == 0 ? "file:" : "jdbc:";
                        // The count is taken before the connect runs. urlPrefix is then set, so
                        // the finally block takes the count back even when the connect fails.
                        count(urlPrefix, 1);
                        reply = EngineSession.connect(logger, new dratalix.mongodbcloud.adapter.ErrorFactory(logger), request);
                        if (!reply.isError())
                            session = ConnectionFactory.create(reply.getConnectionId(), reply.getConnectionInfo());
                    }
                    else
                        reply = session.execute(request);
                }
                catch (RuntimeException e)
                {
                    // Any other runtime error becomes error 458, so every request gets a reply.
                    reply = Result.newError(e instanceof EngineException ? (EngineException) e : ErrorFactory.wrap(e, 458, null));
                }
                reply.write(null, out, writer);
                // A failed connect leaves session null: the error reply goes out and the
                // connection ends.
                if (session == null)
                    return;
                if (request.getType() == Result.DISCONNECT)
                {
                    // dispatch has already closed the session for DISCONNECT. Clearing it here
                    // keeps the finally block from closing it a second time.
                    session = null;
                    return;
                }
            }
        }
        catch (EOFException e)
        {
            // the client went away
        }
        catch (IOException e)
        {
            logger.logp(Level.CONFIG, logger.getName(), "EngineServer.serve", e.getMessage(), e);
        }
        finally
        {
            if (urlPrefix != null)
                count(urlPrefix, -1);
            if (session != null)
                try
                {
                    session.close();
                }
                catch (SQLException e)
                {
                }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Starts the server. The arguments are name=value settings, the names in any case:
     * serverHostName (localhost by default) and serverportnumber (9001) say where it listens;
     * broker (host:port), serverId and heartbeatInterval (seconds, 10 by default) are given by
     * the broker that starts it.
     */
    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            // The split is at the first '=', so a value may contain '='. Every argument must have
            // one, or substring throws and the server does not start.
            settings.setProperty(arg.substring(0, eq).trim().toLowerCase(), arg.substring(eq + 1).trim());
        }
        EngineServer server = new EngineServer(settings.getProperty("serverhostname", "localhost"),
            Integer.parseInt(settings.getProperty("serverportnumber", "9001")));
        String broker = settings.getProperty("broker");
        if (broker != null)
            new Thread(new HeartbeatSession(broker, Integer.parseInt(settings.getProperty("serverid")),
                Integer.parseInt(settings.getProperty("heartbeatinterval", "10")), SERVER_KIND,
                EngineServer.class.getMethod("usage", String.class)), "heartbeat").start();
        // This blocks the main thread until the listener is closed.
        server.run();
    }
}
