package dratalix.mongodbutil;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The client side of a SASL GSSAPI (Kerberos V5) exchange, RFC 4752, over the JDK's GSS-API: it
 * establishes a security context with the service from the default credentials (the Kerberos
 * ticket cache or the JAAS login of the JDK's configuration), then answers the server's wrapped
 * security-layer offer with the chosen layer and the authorization identity.
 */
public class GssapiClient {
static String revision = "$Revision: #1 $";
/**
 * The Kerberos V5 mechanism.
 */
static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
/**
 * The Kerberos V5 principal name type, "service/host@REALM".
 */
static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";
/**
 * The security layer bit of "no security layer"; 2 is integrity and 4 confidentiality.
 */
static final int NO_SECURITY_LAYER = 1;
/**
 * The code of GSS-API failures.
 */
static final int GSS_ERROR = 1050;
private final String servicePrincipal;
private GSSManager manager;
private GSSCredential credential;
private GSSContext context;
private String clientName;
private String principal;
/**
 * @param servicePrincipal - the Kerberos name of the service, e.g. "mongodb/host@REALM".
 */
GssapiClient (String servicePrincipal) {
this.servicePrincipal = servicePrincipal;
}
/**
 * Acquires the default initiator credentials and creates the context with the service,
 * requesting mutual authentication, integrity and confidentiality.
 */
public void initialize () throws BsonException {
try {
Oid mechanism = new Oid(KRB5_MECHANISM);
manager = GSSManager.getInstance();
GSSName service = manager.createName(servicePrincipal, new Oid(KRB5_PRINCIPAL_NAME));
// A null name takes the default principal from the ticket cache or login.
credential = manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, mechanism, GSSCredential.INITIATE_ONLY);
// Kept for getUserName and getRealm, which need initialize to have run.
clientName = credential.getName().toString();
context = manager.createContext(service, mechanism, credential, GSSContext.DEFAULT_LIFETIME);
context.requestMutualAuth(true);
context.requestConf(true);
context.requestInteg(true);
// The client's Kerberos credentials are not forwarded to the service.
context.requestCredDeleg(false);
} catch (GSSException e) {
throw error(e);
}
}
/**
 * The next context token for the server's token, or the first one when challenge is null; an
 * empty array when the context needs no more token.
 */
public byte[] step (byte[] challenge) throws BsonException {
// step always accepts only "no security layer".
return stepWithFlags(challenge, null == challenge ? 0 : challenge.length, NO_SECURITY_LAYER);
}
/**
 * Answers the first length bytes of the server's challenge. Until the context is established
 * they are context tokens; after that they are the wrapped security-layer offer: one octet of
 * layer bits and three of maximum message size. The answer then selects the lowest layer that
 * both the offer and flags (the layers the caller accepts) contain, a maximum size of 0 for no
 * layer, and the principal as authorization identity, wrapped without confidentiality.
 */
public byte[] stepWithFlags (byte[] challenge, int length, int flags) throws BsonException {
try {
if (!context.isEstablished()) {
// The first call, with no challenge, passes an empty token and length 0.
byte[] token = context.initSecContext(null == challenge ? new byte[0] : challenge, 0, length);
// GSS-API gives null when it has no token to send. An empty array keeps callers free of null.
return null == token ? new byte[0] : token;
}
// QOP 0 asks for the default protection. Once the context is established, the challenge is the
// wrapped offer.
byte[] offer = context.unwrap(challenge, 0, length, new MessageProp(0, false));
if (4 != offer.length) {
throw new BsonException(GSS_ERROR, "invalid security layer offer of " + offer.length + " bytes");
}
// Masking with 7 keeps the three layer bits, e.g. an offer of 0x07 with flags 1 gives 1.
int common = offer[0] & flags & 7;
// Fails when the server offers none of the layers the caller accepts.
if (0 == common) {
throw new BsonException(GSS_ERROR, "no common security layer (server offers " + (offer[0] & 0xFF) + ")");
}
// The lowest bit is the weakest layer, e.g. common 6 gives 2 (integrity).
int layer = Integer.lowestOneBit(common);
// With no principal set, the authorization identity is empty.
byte[] authzid = null == principal ? new byte[0] : principal.getBytes(StandardCharsets.UTF_8);
byte[] answer = new byte[4 + authzid.length];
answer[0] = (byte) layer;
// With no layer the size bytes stay 0. Otherwise the server's maximum size is sent back.
if (NO_SECURITY_LAYER != layer) {
answer[1] = offer[1];
answer[2] = offer[2];
answer[3] = offer[3];
}
System.arraycopy(authzid, 0, answer, 4, authzid.length);
// privacy false: the answer is integrity-protected but not encrypted.
return context.wrap(answer, 0, answer.length, new MessageProp(0, false));
} catch (GSSException e) {
throw error(e);
}
}
/**
 * The user part of the credentials' principal, before the '@'.
 */
public String getUserName () {
int at = clientName.lastIndexOf('@');
// A name without '@' is returned whole. lastIndexOf splits at the last '@'.
return 0 > at ? clientName : clientName.substring(0, at);
}
/**
 * The realm of the credentials' principal, after the '@', or "" when it has none.
 */
public String getRealm () {
int at = clientName.lastIndexOf('@');
return 0 > at ? "" : clientName.substring(at + 1);
}
/**
 * The authorization identity sent with the security layer answer.
 */
public void setPrincipal (String principal) {
this.principal = principal;
}
/**
 * Releases the context and the credentials.
 */
public void dispose () throws BsonException {
try {
if (null != context) {
context.dispose();
// Setting the field to null means a second dispose call does nothing.
context = null;
}
if (null != credential) {
credential.dispose();
credential = null;
}
} catch (GSSException e) {
throw error(e);
}
}
static BsonException error (GSSException e) {
return new BsonException(GSS_ERROR, e.getMessage());
}
}
