package dratalix.mongodbutil;

/**
 * Makes the GSSAPI client for a Kerberos service.
 */
public class GssapiClientFactory {
static String revision = "$Revision: #1 $";
/**
 * A client of the service, e.g. "mongodb/host", in the given realm; a name that carries its own
 * realm ("service/host@REALM") or an empty realm keeps the name as it is, and Kerberos then uses
 * the default realm for a name without one.
 */
public static GssapiClient createClient (String service, String realm) throws BsonException {
String name = service;
// e.g. "mongodb/h" with realm "R" gives "mongodb/h@R". A null realm keeps the name unchanged.
if (0 > service.indexOf('@') && null != realm && 0 != realm.length()) {
name = service + "@" + realm;
}
return new GssapiClient(name);
}
}
