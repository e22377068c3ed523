/*
 * Runs the real server in a separate JVM, its LDAP login switched on and pointed at an in-memory
 * directory, then checks that logins are checked against that directory. The class setup starts
 * the directory and then the server, writes a settings file for the server, and waits until the
 * server's port accepts connections. The test and the teardown use the two handles that the setup
 * keeps.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import seltevo.billing.server.ServerTestBase;

/**
 * The server started as a user starts it, with bgsecure.jaas.ldap=1, against an in-memory LDAP server.
 */
public class LdapLoginTest extends ServerTestBase {
    /**
     * Created and filled in the class setup and shut down in the teardown; the settings file takes
     * its listen port.
     */
    private static InMemoryDirectoryServer ldap;
    private static Process server;

    @BeforeClass
    public static void startLdapServer() throws Exception {
        // Port 0 on the loopback address lets the directory pick a free port, which is read back
        // later with getListenPort.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        // Parents are added before children: the people unit needs the domain entry, and the user
        // needs the unit.
        ldap.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=org", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=admin,ou=people,dc=example,dc=org", "objectClass: top", "objectClass: inetOrgPerson",
            "uid: admin", "cn: admin", "sn: admin", "userPassword: ldapsecret");
        ldap.startListening();

        int port;
        // Binding port 0 picks a free port; the socket is closed at once so the server process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File settings = File.createTempFile("data", ".properties");
        settings.deleteOnExit();
        // The settings are the shared data.properties with keys appended after it; db.url is
        // passed on only when this JVM has it as a system property.
        String base = new String(Files.readAllBytes(Paths.get("data/data.properties")), StandardCharsets.UTF_8);
        Files.write(settings.toPath(), (base + "\nserver.port=" + port + "\nbgsecure.jaas.ldap=1\n"
            + (System.getProperty("db.url") != null ? "db.url=" + System.getProperty("db.url") + "\n" : "")
            + "bgsecure.jaas.ldap.userProvider=ldap://127.0.0.1:" + ldap.getListenPort() + "/ou=people,dc=example,dc=org\n"
            + "bgsecure.jaas.ldap.userFilter=(uid={USERNAME})\n").getBytes(StandardCharsets.UTF_8));
        // Same java binary and classpath as the test, so the child loads the same server classes;
        // inheritIO puts its output into the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "seltevo.billing.server.Server", settings.getPath()).inheritIO().start();
        // url stays null until a TCP connect succeeds; with 100 tries and 200 ms sleeps the wait
        // ends after about 20 seconds.
        url = null;
        String serverUrl = "http://127.0.0.1:" + port;
        for (int i = 0; i < 100 && url == null; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                url = serverUrl;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stop() {
        server.destroy();
        // The true argument also closes connections that are still open.
        ldap.shutDown(true);
    }

    @Test
    public void logsInThroughLdapThenChecksTheUserTable() throws Exception {
        assertEquals("admin", text(ok(callAs("admin", "ldapsecret", "admin", "UserList")), "/data/users/user[@id='1']/@login"));
        // The same login with a password other than the directory's is refused with an error
        // status.
        assertEquals("error", status(callAs("admin", "admin", "admin", "UserList")));
    }
}
