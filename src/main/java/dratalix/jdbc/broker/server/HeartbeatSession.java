/*
 * Reports this process's load to the Broker over one socket and shuts the process down once the
 * Broker asks for it or the link fails. The constructor splits the host:port address and stores
 * the reflective usage method. run() then loops: each pass sends a heartbeat with usage, CPU and
 * GC figures and waits up to one interval for a reply. After the loop it waits for active
 * connections to drain and exits the JVM.
 */
package dratalix.jdbc.broker.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import dratalix.jdbc.broker.utilities.LogMessageBuilder;
import dratalix.jdbc.broker.utilities.ProtocolBuffer;
import dratalix.jdbc.broker.utilities.SocketStreams;

public class HeartbeatSession implements Runnable
{
	String host;
	int port, serverId, timeoutMillis, serverKind;
	Logger logger;
	private LogMessageBuilder log;

	/** Method to call to get the current driver usage */
	Method usageMethod = null;

	public HeartbeatSession(String hostPort, int serverId, int heartbeatIntervalSeconds, int serverKind, Method usageMethod)
	{
		// An address with no colon makes colonPos -1, so substring throws and no session is built.
		int colonPos = hostPort.indexOf(':');
		this.host = hostPort.substring(0, colonPos);
		this.port = Integer.parseInt(hostPort.substring(colonPos + 1));
		this.serverId = serverId;
		// The interval doubles as the socket read timeout, e.g. 30 seconds gives 30000 ms.
		this.timeoutMillis = heartbeatIntervalSeconds * 1000;
		this.serverKind = serverKind;
		this.usageMethod = usageMethod;
		logger = Logger.getLogger("datadirect.cloud.broker");
		logger.setUseParentHandlers(false);
		log = new LogMessageBuilder(Logger.getLogger("datadirect.cloud.broker"));
	}

	@Override
	public void run()
	{
		Socket socket = null;
		InputStream is = null;
		OutputStream os = null;

		boolean shutdownReceived = false;
		ProtocolBuffer buffer = new ProtocolBuffer();

		try {
			socket = new Socket(host, port);
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				log.setText("Unable to connect to Broker.  ");
				log.append(e.getMessage());
				log.log(Level.SEVERE, "Session.connect");
			}
			// Returning here skips the finally block below, so a failed connect ends only this
			// thread and never calls System.exit.
			return;
		}

		// Execution goes on with a null method; getDatabaseUsage then logs an error and reports 0
		// on every call.
		if (usageMethod == null && logger.isLoggable(Level.SEVERE)) {
			log.setText("Server Shutdown.  ");
			log.append("Unable to get database usage information.  ");
			log.log(Level.SEVERE, "Session.connect");
		}

		try {

			while (is != null && os != null && !shutdownReceived) {

				int dbUsage = getDatabaseUsage();

				// The field order written here (kind, id, usage, wall clock, CPU, a zero, GC time)
				// is the layout the Broker reads.
				buffer.writeHeader(1, 2);
				buffer.writeInt(serverKind);
				buffer.writeInt(serverId);
				buffer.writeInt(dbUsage);
				buffer.writeLong(System.currentTimeMillis());
				buffer.writeLong(getCpuTime());
				buffer.writeLong(0);
				buffer.writeLong(getGcTime());
				buffer.send(os);

				boolean messageReceived = false;
				try {
					socket.setSoTimeout(timeoutMillis);
					buffer.receive(is);
					messageReceived = true;
				} catch (java.net.SocketTimeoutException e) {
					// No message from the Broker within the heartbeat interval
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						log.setText("Error receiving message from Broker.  ");
						log.append(e.getMessage());
						log.log(Level.SEVERE, "Server.Heartbeat");
					}
					break;
				}

				if (messageReceived) {

					// Only flag 3 ends the loop; any other reply is logged and the heartbeats go
					// on.
					if (buffer.getFlags() == 3) {
						if (logger.isLoggable(Level.INFO)) {
							log.setText("Server Shutdown message from Broker.  ");
							log.log(Level.INFO, "Server.Shutdown");
						}
						shutdownReceived = true;
					} else {
						if (logger.isLoggable(Level.INFO)) {
							log.setText("Unknown message from Broker.  ");
							log.append("This message will be ignored.  ");
							log.log(Level.INFO, "Server.Heartbeat");
						}
					}
				}
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				log.setText("Error communicating with Broker.  ");
				log.append(e.getMessage());
				log.log(Level.SEVERE, "Server.Heartbeat");
			}
		} finally {
			SocketStreams.closeAll(socket, is, os);

			// Sleep until there are no active connections
			while (0 < getDatabaseUsage()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// Ends the whole JVM, not just this thread.
			System.exit(0);
		}
	}

	/**
	 * Get total CPU time used by this process.  Not all JREs support this operation.
	 * 
	 * @return 	CPU time in nanoseconds.
	 */
	private static long getCpuTime()
	{
		// Stays 1 when the platform bean lacks the com.sun extension.
		long nanosec = 1;
		java.lang.management.OperatingSystemMXBean osMXBean = java.lang.management.ManagementFactory.getOperatingSystemMXBean();

		if (osMXBean instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sunXBean = 
					(com.sun.management.OperatingSystemMXBean)osMXBean;
			nanosec = sunXBean.getProcessCpuTime();
		}
		return nanosec;
	}

	/**
	 * Get total time spent by the garbage collector in this process.
	 * 
	 * @return 	Time in milliseconds.
	 */
	private static long getGcTime()
	{
		long gcTime = 0;
		java.util.List<java.lang.management.GarbageCollectorMXBean> gcMXBeans = 
				java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
		for (java.lang.management.GarbageCollectorMXBean gcMXBean : gcMXBeans) {
			// A collector with an undefined time reports -1, which lowers the sum.
			gcTime += gcMXBean.getCollectionTime();
		}
		return gcTime;
	}

	private final int getDatabaseUsage() {
		int usage = 0;
		try {
			// Static call with a null receiver, once per URL prefix, summed; if the second call
			// throws, the first count is still returned, e.g. 2 plus a failure gives 2.
			usage += ((Integer)usageMethod.invoke(null, "file:")).intValue();
			usage += ((Integer)usageMethod.invoke(null,	"jdbc:")).intValue();
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				log.setText("Error getting database usage information.  ");
				log.append(e.getMessage());
				log.log(Level.SEVERE, "Server.Heartbeat");
			}
		}
		return usage;
	}
}
