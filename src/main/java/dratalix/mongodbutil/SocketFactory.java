package dratalix.mongodbutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens client sockets, plain or TLS through JSSE. The properties, all optional, are:
 * TCPSOCKETLINGER (seconds; above 0 turns SO_LINGER on), SOCKETDEFAULTSENDBUFFERSIZE and
 * SOCKETDEFAULTRECEIVEBUFFERSIZE (bytes; 0 keeps the system's), and for TLS
 * VALIDATESERVERCERTIFICATE ("false" trusts any certificate and skips the host name check),
 * TRUSTSTORE and TRUSTSTOREPASSWORD (default: the JVM's trust store), KEYSTORE, KEYSTOREPASSWORD
 * and KEYPASSWORD (default: the key store password) for a client certificate, and
 * HOSTNAMEINCERTIFICATE, the name the server certificate must carry (default: the host).
 */
public class SocketFactory {
static String revision = "$Revision: #1 $";
private final boolean secure;
private SocketFactory (boolean secure) {
this.secure = secure;
}
/**
 * The factory of TLS sockets that validate the server certificate when secure, else of plain
 * sockets.
 */
public static SocketFactory getInstance (boolean secure) {
return new SocketFactory(secure);
}
public Socket createSocket (String host, int port) throws BsonException {
// createSocket always passes empty properties, so every setting takes its default.
Properties properties = new Properties();
if (secure) {
return createSsl(host, port, properties);
}
return createPlain(host, port, properties);
}
public static Socket createPlain (String host, int port, Properties properties) throws BsonException {
Socket socket = new Socket();
try {
// Seconds. 0 or absent leaves SO_LINGER off and keeps the system's close behaviour.
int linger = intProperty(properties, "TCPSOCKETLINGER");
if (linger > 0) {
socket.setSoLinger(true, linger);
}
// Buffer sizes are set before connect, since the TCP window is settled when the connection is
// made.
int size = intProperty(properties, "SOCKETDEFAULTSENDBUFFERSIZE");
if (size > 0) {
socket.setSendBufferSize(size);
}
size = intProperty(properties, "SOCKETDEFAULTRECEIVEBUFFERSIZE");
if (size > 0) {
socket.setReceiveBufferSize(size);
}
// No timeout is given, so connect waits as long as the system allows.
socket.connect(new InetSocketAddress(host, port));
return socket;
} catch (IOException e) {
// Closing the unconnected socket releases its descriptor before the error is raised.
closeQuietly(socket);
// The detail names host:port, then the cause.
throw new BsonException(1002, host + ":" + port + ": " + e.getMessage());
}
}
/**
 * Connects, then completes the TLS handshake, so that an untrusted certificate or a wrong host
 * name fails here.
 */
public static Socket createSsl (String host, int port, Properties properties) throws BsonException {
// Only "false", in any case, turns validation off. An absent or other value keeps it on.
boolean validate = !"false".equalsIgnoreCase(properties.getProperty("VALIDATESERVERCERTIFICATE"));
SSLContext context;
try {
context = SSLContext.getInstance("TLS");
// Null key managers mean no client certificate. A null SecureRandom takes the default.
context.init(keyManagers(properties), validate ? trustManagers(properties) : new TrustManager[] {TRUST_ALL}, null);
} catch (GeneralSecurityException | IOException e) {
throw new BsonException(1003, e.toString());
}
// An empty value counts as absent, so the dialled host is used.
String certificateHost = stringProperty(properties, "HOSTNAMEINCERTIFICATE");
if (certificateHost == null) {
certificateHost = host;
}
// The TCP connection is opened first with the same socket options, then TLS is layered over it.
Socket plain = createPlain(host, port, properties);
try {
// The layered socket checks the certificate against certificateHost, not the host dialled.
SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, certificateHost, port, true);
// The HTTPS algorithm makes the handshake check the certificate's names against certificateHost.
// Without validation no name is checked.
if (validate) {
SSLParameters parameters = socket.getSSLParameters();
parameters.setEndpointIdentificationAlgorithm("HTTPS");
socket.setSSLParameters(parameters);
}
socket.startHandshake();
return socket;
} catch (IOException e) {
// Closing the TCP socket also ends the layered socket built on it.
closeQuietly(plain);
throw new BsonException(1003, e.getMessage());
}
}
private static KeyManager[] keyManagers (Properties properties) throws GeneralSecurityException, IOException {
String path = stringProperty(properties, "KEYSTORE");
if (path == null) {
// No key store means the handshake offers no client certificate.
return null;
}
String storePassword = stringProperty(properties, "KEYSTOREPASSWORD");
String keyPassword = stringProperty(properties, "KEYPASSWORD");
if (keyPassword == null) {
// e.g. only KEYSTOREPASSWORD set means the same password unlocks the keys.
keyPassword = storePassword;
}
KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
// An absent password becomes an empty char array.
factory.init(loadStore(path, storePassword), keyPassword == null ? new char[0] : keyPassword.toCharArray());
return factory.getKeyManagers();
}
private static TrustManager[] trustManagers (Properties properties) throws GeneralSecurityException, IOException {
String path = stringProperty(properties, "TRUSTSTORE");
TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
// init(null) uses the JVM's default trust store.
factory.init(path == null ? null : loadStore(path, stringProperty(properties, "TRUSTSTOREPASSWORD")));
return factory.getTrustManagers();
}
/**
 * Reads a key store file of the JVM's default type, which also reads JKS files.
 */
private static KeyStore loadStore (String path, String password) throws GeneralSecurityException, IOException {
KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
try (InputStream in = new FileInputStream(path)) {
// A null password loads the store without checking its integrity.
store.load(in, password == null ? null : password.toCharArray());
}
return store;
}
/**
 * Accepts every server certificate, for VALIDATESERVERCERTIFICATE=false.
 */
private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
@Override
public void checkClientTrusted (X509Certificate[] chain, String authType) {}
@Override
public void checkServerTrusted (X509Certificate[] chain, String authType) {}
@Override
public X509Certificate[] getAcceptedIssuers () {return new X509Certificate[0];}
};
/**
 * A property's value, null when it is absent or empty.
 */
private static String stringProperty (Properties properties, String key) {
String value = properties.getProperty(key);
// An empty value is treated as absent, e.g. "KEYSTORE=" means no key store.
return (value == null || value.length() == 0) ? null : value;
}
private static int intProperty (Properties properties, String key) {
String value = stringProperty(properties, key);
// Surrounding spaces are trimmed. A non-numeric value raises NumberFormatException, which passes
// out unchanged.
return value == null ? 0 : Integer.parseInt(value.trim());
}
private static void closeQuietly (Socket socket) {
try {
// A failed close is ignored, so the error the caller reports stays the first one.
socket.close();
} catch (IOException e) {
}
}
}
