package dratalix.jdbc.broker.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.broker.utilities.LogMessageBuilder;
import dratalix.jdbc.broker.utilities.ProtocolBuffer;
import dratalix.jdbc.broker.utilities.SocketStreams;
import dratalix.mongodbutil.FileLocator;

/**
 * BrokerClient is the external interface used by the drivers
 * to request a connection from the Broker.
 * 
 */
public class BrokerClient
{
	static final String BROKER_DIR_ENV = "DDBROKER_DIR";
	static final String fileSeparator = java.io.File.separator;

	/** Installation directory of the Broker */
	private String brokerDir;

	/** TCP port number to accept client requests */
	private int clientListenerPort = -1;

	/** Path to the Broker jar file */
	private String brokerJarPath;

	/** Type of Broker request */
	private int requestType;
	
	/** Broker message to send */
	private ProtocolBuffer message = new ProtocolBuffer();

	/** Logger instance */
	private Logger logger;

	/** Helper class to build messages to write to the log */
	private LogMessageBuilder log;

	/**
	 * Construct a new BrokerClient object.
	 * 
	 * @param src	The driver type which will appear in the log file
	 * @param requestType	Type of request; 1 requests a connection
	 */
	public BrokerClient(String src, int requestType) 
	{
		this.requestType = requestType;
		this.logger = Logger.getLogger("datadirect.cloud.broker." + src);
		this.log = new LogMessageBuilder(Logger.getLogger("datadirect.cloud.broker"));
	}

	/**
	 * If the location of the Broker is specified by the DDBROKER_DIR environment variable,
	 * get the values of ClientListenerPort and BrokerJarPath from the Broker configuration file.
	 */
	private final void loadConfig() throws Exception
	{
		// A system property of the same name stands before the environment variable. Throws
		// NullPointerException when neither is set; callers see it as a plain Exception.
		brokerDir = System.getProperty(BROKER_DIR_ENV, System.getenv(BROKER_DIR_ENV)).trim();
		if (!brokerDir.endsWith(fileSeparator)) {
			brokerDir += fileSeparator;
		}
		File brokerFile = FileLocator.locate(brokerDir + "broker.config");
		BufferedReader brokerConfigReader = null;
		try {
			brokerConfigReader = new BufferedReader(new FileReader(brokerFile));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("The file " + brokerFile.getAbsoluteFile() +
					" specified by the environment variable " + BROKER_DIR_ENV + " does not exist");
		}
		String line;

		try {
			while (null != (line = brokerConfigReader.readLine())) {
				line = line.trim();
				String upperLine = line.toUpperCase();
				if (upperLine.startsWith("CLIENTLISTENERPORT")) {
					// Only CLIENTLISTENERPORT needs the upper-cased copy; a line without '='
					// parses the whole line and fails with NumberFormatException.
					clientListenerPort = Integer.parseInt(upperLine.substring(upperLine.indexOf("=") + 1).trim());
					if (clientListenerPort < 0 || clientListenerPort > 65535) {
						throw new RuntimeException("The broker.config file does not specify a valid port number for ClientListenerPort");
					}
				} else if (upperLine.startsWith("BROKERJARPATH")) {
					// Reads from the original line, not upperLine, so the path keeps its case.
					brokerJarPath = line.substring(line.indexOf('=') + 1).trim();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("I/O Error trying to read the broker.config", e);
		} finally {
			try {
				brokerConfigReader.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Attempts to start the Broker.  The broker.config file is expected to
	 * contain the path to the Broker jar file and the java executable program 
	 * is assumed to be in the bin directory of the running Java installation.
	 * 
	 * @throws Exception If the Broker process cannot be started
	 */
	private final void startBroker() throws Exception
	{
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Process>() {

				@Override
				public Process run() throws Exception
				{
					Properties props = System.getProperties();
					String fileSeparator = props.getProperty("file.separator");
					String executable = fileSeparator.equals("/") ? "java" : "java.exe";
					String javaExec = props.getProperty("java.home") + fileSeparator + "bin" + fileSeparator + executable;
					File javaExecFile = new File(javaExec);
					// Comparing with the canonical path runs java only when java.home resolves to
					// itself with no links or relative parts.
					if (javaExecFile.getCanonicalPath().equals(javaExec) && javaExecFile.exists()) {
						ProcessBuilder pb = new ProcessBuilder(javaExec, "-cp", brokerJarPath, "dratalix.jdbc.broker.Broker");
						pb.directory(new File(brokerDir));
						return pb.start();
					} else {
						// Returns null without error when java cannot be found, so the caller just
						// retries the connection.
						return null;
					}
				}
			});
		} catch (PrivilegedActionException e) {

			// Rethrow the exception thrown by run() so the caller's retry
			// logic sees the original failure.
			throw (Exception)e.getException();
		}
	}

	/**
	 * Connect to the Broker.  If it fails to connect, attempt to start the
	 * Broker and try again for five times.
	 * 
	 * @return  a reference to the socket over which communications occur
	 * @throws Exception If the Broker cannot be reached
	 */
	private final Socket connectToBroker() throws Exception
	{
		int retries = 0;
		Socket socket = null;
		while (true)
		{
			try{
				socket = new Socket("localhost", clientListenerPort);
				break;
			} catch (Exception e){
				// Six connection attempts in total: the first plus five retries, each preceded by
				// a start attempt.
				if (retries++ < 5) {

					// If unable to connect, try starting the Broker
					if (log.isInfo()) {
						log.setText("Starting Broker - Attempt " + retries);
						log.log(Level.INFO, "BrokerClientPlugin.connectToBroker");
					}
					startBroker();

					// Wait an increasing amount of time before retrying
					try { Thread.sleep(1000 * (retries - 1)); } catch (InterruptedException ex) { }
				} else {
					if (logger.isLoggable(Level.SEVERE)) {
						log.setText("Unable to start Broker.  ");
						log.append(e.getMessage());
						log.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
					}
					throw e;
				}
			}
		}
		return socket;
	}

	/**
	 * Execute the connection request by sending a connection request message to the Broker,
	 * waiting for a reply and returning the host and port of the server created to handle
	 * the connection.
	 * 
	 * @return  the String representation of host:port.
	 * @throws Exception If communication with the Broker fails
	 */
	private final String executeConnectionRequest(Socket socket, String driverBuild,
			String driverPath) throws Exception
	{
		String serverHost = null, heartbeatClientHostPort = null;
		// Random id sent with the request and expected back in the reply.
		String uuid = UUID.randomUUID().toString();

		// Create a request message to send to the server and log it
		switch (requestType)
		{
		case 1:
			// Only request type 1 writes a body; any other type sends just the previous buffer
			// contents.
			message.writeHeader(requestType, 1);
			message.writeString(uuid);
			message.writeString(driverBuild);
			message.writeString(driverPath);
			if (log.isInfo()) {
				log.setText("Connection Request");
				log.appendField("UUID", uuid);
				log.appendField("Driver Build", driverBuild);
				log.appendField("Driver Path", driverPath);
				log.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
			}
			break;
		default:
			break;
		}

		OutputStream os = null;
		InputStream is = null;
		try
		{
			// Send the request to the broker and wait for reply
			os = socket.getOutputStream();
			is = socket.getInputStream();
			message.send(os);
			message.receive(is);

			// The reply type and flags are read but a mismatch is not treated as an error
			if (requestType != message.getType()) {
			}

			if (129 != message.getFlags()) {
			}

			switch (requestType)
			{
			case 1:

				// Process the request reply message and log it
				String msgUuid = message.readString();
				serverHost = message.readString();
				int msgPort = message.readInt();

				if (log.isInfo())
				{
					log.setText("Connection Reply");
					log.appendField("UUID", msgUuid);
					log.appendField("Server Host", serverHost);
					log.appendField("Server Listener Port", msgPort);
					log.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
				}

				// A mismatched unique identifier is not treated as an error
				if (!uuid.equals(msgUuid)){
				}

				// Example: host "localhost" and port 5001 give "localhost:5001"; stays null for
				// request types other than 1.
				heartbeatClientHostPort = serverHost + ":" + msgPort;
				break;

			default:
				break;
			}

		}  catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				log.setText("Error communicating with Broker.  ");
				log.append(e.getMessage());
				log.log(Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
			}
			throw e;
		} finally {

			// The socket is closed here, so each request needs a fresh socket from
			// connectToBroker.
			SocketStreams.closeAll(socket, is, os);
		}
		return heartbeatClientHostPort;
	}

	/**
	 * Request a connection from the Broker.
	 * 
	 * @return  the String representation of <host>:<port>.
	 * @throws Exception If the connection request fails
	 */
	public String requestConnection(String driverName, String build) throws Exception
	{
		Socket socket = null;

		String driverClass = "dratalix" + "/jdbc/" + driverName.toLowerCase() + 
				"/" + driverName + "Driver.class";
		// Finds the driver through the class loader that loaded this client, which need not be the
		// system one; a driver missing from it causes a NullPointerException.
		String driverPath = BrokerClient.class.getClassLoader().getResource(driverClass).getPath();
		driverPath = URLDecoder.decode(driverPath, "UTF-8");

		if (driverPath.indexOf('!') != -1) {
			// Driver class is in a jar file
			// "file:/C:/..." on Windows loses the slash before the drive, "file:/home/..." keeps it
			driverPath = driverPath.substring(0, driverPath.indexOf("!/")).
					substring(fileSeparator.equals("\\") ? "file:/".length() : "file:".length());
		} else {
			// Driver class is in a class file
			driverPath = driverPath.replace('/' + driverClass, "").substring(fileSeparator.equals("\\") ? 1 : 0);
		}

		if (fileSeparator.equals("\\")) {
			driverPath = driverPath.replace('/', '\\');
		}

		// -1 means the config has not been read, so broker.config is parsed only on the first
		// request.
		if (-1 == clientListenerPort) {
			loadConfig();
		}

		// Start the broker (if not running) and connect to it
		socket = connectToBroker();

		return executeConnectionRequest(socket, build, driverPath);
	}

	/**
	 * Parse the port number from a host:port string.
	 * 
	 * @param hostAndPort	Host and port expected to be in host:port format.
	 * @return	port number
	 */
	public static int parsePort(String hostAndPort)
	{
		int port = -1;
		if (null != hostAndPort)
			port = Integer.parseInt(hostAndPort.substring(hostAndPort.indexOf(':') + 1));
		return port;
	}

	/**
	 * Parse the host name from a host:port string.
	 * 
	 * @param hostAndPort  Host and port expected to be in host:port format.
	 * @return host name
	 */
	public static String parseHost(String hostAndPort)
	{
		String host = null;
		if (null != hostAndPort)
			host = hostAndPort.substring(0, hostAndPort.indexOf(':'));
		return host;
	}

}
