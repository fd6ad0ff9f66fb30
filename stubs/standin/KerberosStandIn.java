/*
 * Stand-in for a Kerberos KDC, for tests: not part of the driver.
 *
 * It runs Apache Kerby's SimpleKdcServer in-process on a free loopback TCP port for the realm
 * EXAMPLE.COM, writes a krb5.conf that sends the JDK's Kerberos there (java.security.krb5.conf),
 * and logs principals in: each gets a random key in a keytab of its own and is logged in from it
 * through the JDK's Krb5LoginModule, as a client (initiator) or as a service (acceptor).
 *
 *     KerberosStandIn kdc = new KerberosStandIn(dir);
 *     Subject client = kdc.login("alice@EXAMPLE.COM", true);
 */
package standin;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class KerberosStandIn {

    public static final String REALM = "EXAMPLE.COM";

    private final File dir;
    private final SimpleKdcServer kdc;

    public KerberosStandIn(File dir) throws Exception {
        this.dir = dir;
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        // A KDC normally listens on UDP as well. This one listens on TCP only, so the krb5.conf
        // below sets udp_preference_limit = 1 to make the JDK always use TCP.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        File conf = new File(dir, "jdk-krb5.conf");
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
            + "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    /** Creates the principal ("name@REALM" or "service/host@REALM") and logs it in from its keytab. */
    public Subject login(String principal, boolean initiator) throws Exception {
        File keytab = new File(dir, principal.replaceAll("[/@]", "_") + ".keytab");
        kdc.createAndExportPrincipals(keytab, principal);
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", principal,
            "storeKey", "true", "doNotPrompt", "true", "isInitiator", String.valueOf(initiator), "refreshKrb5Config", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        Subject subject = new Subject();
        new LoginContext("standin", subject, null, configuration).login();
        return subject;
    }

    public void stop() throws Exception {
        kdc.stop();
    }
}
