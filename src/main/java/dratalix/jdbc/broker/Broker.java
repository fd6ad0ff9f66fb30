package dratalix.jdbc.broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.broker.utilities.ProtocolBuffer;
import dratalix.jdbc.broker.utilities.SocketStreams;

/**
 * The Broker hands the drivers whose sqlenginemode is broker an engine server on this machine.
 * It reads its broker.config (ClientListenerPort, BrokerJarPath, and in seconds HeartbeatInterval
 * and ServerIdleTimeout) and listens on ClientListenerPort at localhost.
 * <p>
 * A connection request (type 1, flags 1: uuid, driver build, driver path) is answered (flags
 * 0x81: uuid, server host, server port) with the server of that build and path, started when
 * there is none as java -cp &lt;driver path&gt;&lt;path separator&gt;&lt;BrokerJarPath&gt;
 * dratalix.mongodbcloud.sql.EngineServer, its output appended to engineserver.log next to
 * broker.config. The servers' heartbeats (type 1, flags 2) come to the same port; a server whose
 * heartbeats report no open connection for ServerIdleTimeout is told to shut down (flags 3), as
 * every server is when the broker closes.
 */
public class Broker implements Runnable
{
	static String revision = "$Revision: #1 $";

	/** The engine server program. */
	static final String SERVER_CLASS = "dratalix.mongodbcloud.sql.EngineServer";

	/** How long a request waits for the first heartbeat of a server it started. */
	static final long START_TIMEOUT_MILLIS = 60000;

	/** The host of the broker and of its servers. */
	static final String HOST = "localhost";

	/**
	 * Bound to localhost only, so only processes on this machine can send requests or heartbeats.
	 */
	private final ServerSocket listener;

	private final String brokerJarPath;

	/** The file the servers' output is appended to, next to broker.config. */
	private final File serverLog;

	private final int heartbeatSeconds;

	private final long idleMillis;

	/** The servers handed out, by driver build and path; a server told to shut down leaves it. */
	private final HashMap<String, Server> servers = new HashMap<String, Server>();

	/** The servers started and not yet gone, by id. */
	private final HashMap<Integer, Server> started = new HashMap<Integer, Server>();

	/**
	 * Raised only in start, which runs under the Broker's lock, so ids are unique and start at 1.
	 */
	private int lastServerId;

	private final Logger logger = Logger.getLogger(Broker.class.getName());

	/**
	 * An engine server the broker started: where it listens, its heartbeat connection once it has
	 * reported, and when it was last in use or handed out.
	 */
	static class Server
	{
		final int id;
		final String key;
		final int port;
		Process process;
		OutputStream heartbeat;
		/**
		 * A new server counts as used when it is created, so it is not shut down before its first
		 * heartbeat.
		 */
		long lastUse = System.currentTimeMillis();
		/**
		 * Set only by shutdown, which then skips the server on every later call.
		 */
		boolean shutdown;

		Server(int id, String key, int port)
		{
			this.id = id;
			this.key = key;
			this.port = port;
		}
	}

	/**
	 * Reads the configuration file and starts listening.
	 */
	public Broker(File config) throws IOException
	{
		Properties settings = new Properties();
		BufferedReader reader = new BufferedReader(new FileReader(config));
		try {
			String line;
			// Lines with no '=', or with '=' first, are skipped. Keys are trimmed and upper-cased,
			// so their case in the file does not matter; the value is everything after the first
			// '=', so it may itself hold '='.
			while (null != (line = reader.readLine())) {
				int eq = line.indexOf('=');
				if (eq > 0)
					settings.setProperty(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
			}
		} finally {
			reader.close();
		}
		brokerJarPath = settings.getProperty("BROKERJARPATH", "");
		serverLog = new File(config.getAbsoluteFile().getParentFile(), "engineserver.log");
		// Both are in seconds: 10 and 300 by default, and 300 becomes 300000 ms; 1000L keeps the
		// product in long arithmetic.
		heartbeatSeconds = Integer.parseInt(settings.getProperty("HEARTBEATINTERVAL", "10"));
		idleMillis = 1000L * Integer.parseInt(settings.getProperty("SERVERIDLETIMEOUT", "300"));
		// ClientListenerPort has no default: without it, Integer.parseInt(null) throws
		// NumberFormatException. The backlog is 50.
		listener = new ServerSocket(Integer.parseInt(settings.getProperty("CLIENTLISTENERPORT")), 50,
				InetAddress.getByName(HOST));
	}

	/**
	 * Accepts connections until the broker is closed; each is served on its own thread.
	 */
	@Override
	public void run()
	{
		while (true) {
			final Socket socket;
			try {
				// accept fails once close has closed the listener, and that ends the loop; any
				// other accept failure also ends it.
				socket = listener.accept();
			} catch (IOException e) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					serve(socket);
				}
			}, "broker-" + socket.getPort()).start();
		}
	}

	/**
	 * Stops listening and tells every server to shut down; each exits once its connections are
	 * closed.
	 */
	public void close() throws IOException
	{
		// Closed first, so no connection is accepted while the servers are told to go.
		listener.close();
		ArrayList<Server> all;
		synchronized (this) {
			// Copied under the lock because serve threads remove servers from started while the
			// loop below runs.
			all = new ArrayList<Server>(started.values());
		}
		for (Server server : all)
			shutdown(server);
	}

	/**
	 * The first message of a connection says what it is: a connection request, answered and
	 * closed, or the heartbeats of a server, read until the server goes.
	 */
	void serve(Socket socket)
	{
		InputStream is = null;
		OutputStream os = null;
		Server server = null;
		ProtocolBuffer message = new ProtocolBuffer();
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
			message.receive(is);
			// Flags 1 is a connection request. A first message with flags other than 1 or 2 closes
			// the connection unanswered.
			if (message.getFlags() == 1) {
				String uuid = message.readString();
				String build = message.readString();
				String path = message.readString();
				// May block for up to START_TIMEOUT_MILLIS while a new server starts.
				int port = serverFor(build, path).port;
				message.writeHeader(1, 0x81);
				message.writeString(uuid);
				message.writeString(HOST);
				message.writeInt(port);
				message.send(os);
				return;
			}
			while (message.getFlags() == 2) {
				// The first int of a heartbeat is read and not used.
				message.readInt();
				int id = message.readInt();
				int usage = message.readInt();
				synchronized (this) {
					server = started.get(id);
				}
				if (server == null) {
					// not started by this broker: it is told to go once unused
					message.writeHeader(1, 3);
					message.send(os);
					return;
				}
				// Any shutdown message goes out on this same stream. The loop ends when a message
				// has other flags or receive fails, for example when the server closes the
				// connection.
				heartbeat(server, os, usage);
				message.receive(is);
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.CONFIG))
				logger.logp(Level.CONFIG, logger.getName(), "Broker.serve", String.valueOf(e.getMessage()), e);
		} finally {
			SocketStreams.closeAll(socket, is, os);
			// Once its heartbeat connection ends, the server is forgotten. The key is removed only
			// if it still maps to this server, so a newer server for the same key stays.
			if (server != null)
				synchronized (this) {
					started.remove(server.id);
					if (servers.get(server.key) == server)
						servers.remove(server.key);
				}
		}
	}

	/**
	 * Records a heartbeat; the first one says the server is listening. A server with no open
	 * connection since ServerIdleTimeout is told to shut down.
	 */
	private synchronized void heartbeat(Server server, OutputStream os, int usage)
	{
		long now = System.currentTimeMillis();
		// The first heartbeat stores the stream and wakes serverFor, which waits for it.
		if (server.heartbeat == null) {
			server.heartbeat = os;
			notifyAll();
		}
		if (usage > 0)
			server.lastUse = now;
		// With a 300 s timeout, a server unused for 300 s is told to go at its next heartbeat that
		// reports zero, so the real idle time is rounded up to a heartbeat interval.
		if (usage == 0 && now - server.lastUse >= idleMillis)
			shutdown(server);
	}

	/**
	 * The server for a driver build and path: the one handed out before, else a new one, once it
	 * has reported.
	 */
	private Server serverFor(String build, String path) throws Exception
	{
		// One server per build and path pair, joined by the path separator.
		String key = build + File.pathSeparator + path;
		Server server;
		synchronized (this) {
			server = servers.get(key);
			// A server whose process has exited is replaced.
			if (server == null || !server.process.isAlive()) {
				server = start(key, path);
				servers.put(key, server);
			}
			long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
			// wait releases the lock so heartbeats can arrive; waking every second rechecks
			// whether the process is still alive even if no notifyAll comes.
			while (server.heartbeat == null && server.process.isAlive() && System.currentTimeMillis() < end)
				wait(1000);
			if (server.heartbeat == null) {
				servers.remove(key);
				started.remove(server.id);
				server.process.destroy();
				throw new IOException("The engine server " + server.id + " did not start");
			}
			// Handing the server out counts as use, so an idle timeout does not shut it down right
			// away.
			server.lastUse = System.currentTimeMillis();
		}
		return server;
	}

	/**
	 * Starts an engine server on a free port, with the java of this broker's Java installation.
	 */
	private Server start(String key, String path) throws IOException
	{
		// Port 0 makes the system pick a free port; the probe is closed so the new server can bind
		// it.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST));
		int port = probe.getLocalPort();
		probe.close();
		Server server = new Server(++lastServerId, key, port);
		String javaExec = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The driver path comes before BrokerJarPath on the class path.
		ProcessBuilder pb = new ProcessBuilder(javaExec, "-cp", path + File.pathSeparator + brokerJarPath, SERVER_CLASS,
				"serverHostName=" + HOST, "serverportnumber=" + port,
				"broker=" + HOST + ":" + listener.getLocalPort(), "serverId=" + server.id,
				"heartbeatInterval=" + heartbeatSeconds);
		// Standard output and error go to one file, appended to by every server the broker starts.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(serverLog));
		server.process = pb.start();
		// Registered before its first heartbeat so serve can find it by the id on the command
		// line.
		started.put(server.id, server);
		if (logger.isLoggable(Level.CONFIG))
			logger.logp(Level.CONFIG, logger.getName(), "Broker.start", "server " + server.id + " on port " + port);
		return server;
	}

	/**
	 * Tells a server to shut down, once; it is handed out no more.
	 */
	private synchronized void shutdown(Server server)
	{
		// A server that has not reported has no connection to send on; it is not marked, so a
		// later call can still tell it.
		if (server.shutdown || server.heartbeat == null)
			return;
		server.shutdown = true;
		// Removed only if it is still the one handed out for its key.
		if (servers.get(server.key) == server)
			servers.remove(server.key);
		ProtocolBuffer message = new ProtocolBuffer();
		message.writeHeader(1, 3);
		try {
			message.send(server.heartbeat);
		} catch (IOException e) {
			// the server is gone already
		}
	}

	/**
	 * Starts the broker with the broker.config of the working directory.
	 */
	public static void main(String[] args) throws IOException
	{
		// run blocks the main thread until the listener is closed.
		new Broker(new File("broker.config")).run();
	}
}
