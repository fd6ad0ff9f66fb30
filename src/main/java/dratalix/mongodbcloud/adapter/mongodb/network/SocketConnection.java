/*
 * Opens a plain or SSL TCP socket to one server and bundles it with what the wire readers and
 * writers share: the decoders, the owner's error factory, a 64 KB output buffer and a 24 KB
 * socket-backed input buffer. The buffers take their streams from the socket in their
 * constructors, so they are created after it. close tears all of this down, and afterwards the
 * buffer getters return null.
 */
package dratalix.mongodbcloud.adapter.mongodb.network;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import dratalix.mongodbcloud.adapter.mongodb.ExceptionFactory;
import dratalix.mongodbcloud.adapter.mongodb.MongoDbProperties;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireMessage;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbutil.BsonDecoder;
import dratalix.mongodbutil.BsonException;
import dratalix.mongodbutil.CharDecoder;
import dratalix.mongodbutil.DefaultSession;
import dratalix.mongodbutil.SocketFactory;

public class SocketConnection {
	private static String revision = "$Revision: #5 $";

	public static final int OUTPUT_BUFFER_SIZE_KB = 64;
	public static final int INPUT_BUFFER_SIZE_KB = 24;

	Socket socket;
	public BsonDecoder driver;
	public CharDecoder protocol;
	public ExceptionFactory errors;
	public boolean useSsl;
	public int maxWireVersion;

	InputBuffer inputBuffer;
	OutputBuffer outputBuffer;

	public int requestCounter = 0;

	ConnectionOwner owner;

	public WireMessage lastReply = null;

	/**
	 * timeout goes to setSoTimeout in milliseconds; -1 keeps the socket's default.
	 */
	public SocketConnection(ConnectionOwner owner, String host, int port, int timeout) throws SqlException {
		this.owner = owner;
		MongoDbProperties options = owner.getOptions();
		this.errors = owner.getErrors();

		try {
			Properties properties = new Properties();
			// SocketFactory receives its settings as named string properties.
			properties.setProperty("TCPSOCKETLINGER", "" + options.getTcpSocketLinger());
			properties.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
			properties.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));
			// SSL is used only when the encryption method equals "ssl", ignoring case; any other
			// value gives a plain socket.
			this.useSsl = options.getEncryptionMethod().toLowerCase().compareTo("ssl") == 0;
			if (this.useSsl) {
				if (options.isValidateServerCertificate()) {
					properties.setProperty("VALIDATESERVERCERTIFICATE", "true");
				} else {
					properties.setProperty("VALIDATESERVERCERTIFICATE", "false");
				}

				properties.setProperty("KEYSTORE", options.getKeyStore());
				properties.setProperty("KEYSTOREPASSWORD", options.getKeyStorePassword());
				properties.setProperty("KEYPASSWORD", options.getKeyPassword());
				properties.setProperty("TRUSTSTORE", options.getTrustStore());
				properties.setProperty("TRUSTSTOREPASSWORD", options.getTrustStorePassword());
				properties.setProperty("HOSTNAMEINCERTIFICATE", options.getHostNameInCertificate());
				this.socket = SocketFactory.createSsl(host, port, properties);
			} else {
				this.socket = SocketFactory.createPlain(host, port, properties);
			}

			if (-1 != timeout) {
				try {
					// If the read timeout cannot be set, the error is ignored and the connection
					// still opens.
					this.socket.setSoTimeout(timeout);
				} catch (SocketException e) {
				}
			}

			// The session also supplies the char decoder that readString uses.
			this.driver = new DefaultSession();
			this.protocol = this.driver.getCharDecoder();
			this.maxWireVersion = this.driver.getWireVersion();
			this.outputBuffer = new OutputBuffer(this, OUTPUT_BUFFER_SIZE_KB);
			this.inputBuffer = new SocketInput(this, INPUT_BUFFER_SIZE_KB);
		} catch (BsonException e) {
			// Socket factory and session failures reach the caller as the owner's SQL error type.
			throw this.errors.fromBson(e);
		}
	}

	public void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void close() {
		try {
			this.socket.close();
		} catch (Exception e) {
		}

		// Errors from closing the socket are ignored, and the buffers and driver are dropped along
		// with it.
		this.inputBuffer = null;
		this.outputBuffer = null;
		this.driver = null;
	}

    public Socket getSocket() {
	    return socket;
    }

    public InputBuffer getInputBuffer() {
	    return inputBuffer;
    }

    public OutputBuffer getOutputBuffer() {
	    return outputBuffer;
    }

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Leaves every field null; setSocket can add a socket later, but no buffers or decoders are
	 * ever created.
	 */
	public SocketConnection() {
	}
}
