/*
 * Sets up process-wide JAAS configuration once. It points java.security.auth.login.config at
 * jaas.config from the classpath and copies LDAP and encoding settings from Setup into system
 * properties.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.net.URL;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class JAAS {

    private static Logger log = Logger.getLogger(JAAS.class);
    /**
     * Static, so the first init call decides these properties for the whole JVM; later calls do
     * nothing, even with another Setup.
     */
    private static boolean inited = false;

    public static void init(Setup setup) {
        if (!inited) {
            // настраиваем jaas
            URL jaasConf = JAAS.class.getClassLoader().
                    getResource("jaas.config");
            // A missing jaas.config is logged and printed, but the other properties are still set
            // and inited still becomes true.
            if (jaasConf == null) {
                log.error("Can't find jaas.config in classpath!");
                System.err.println("Can't find jaas.config in classpath!");
            } else {
                System.setProperty("java.security.auth.login.config",
                        jaasConf.toString());
            }

            // Defaults when a key is absent: a single space for userProvider and authIdentity,
            // "()" for userFilter, "false" for useSSL and debug, "" for authzIdentity, and UTF-8
            // for encoding.
            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.userProvider",
                    setup.get("bgsecure.jaas.ldap.userProvider", " "));

            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.authIdentity",
                    setup.get("bgsecure.jaas.ldap.authIdentity", " "));

            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.userFilter",
                    setup.get("bgsecure.jaas.ldap.userFilter", "()"));

            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.useSSL",
                    setup.get("bgsecure.jaas.ldap.useSSL", "false"));

            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.authzIdentity",
                    setup.get("bgsecure.jaas.ldap.authzIdentity", ""));

            System.setProperty("seltevo.billing.server.admin.bgsecure.jaas.ldap.debug",
                    setup.get("bgsecure.jaas.ldap.debug", "false"));

            System.setProperty("seltevo.billing.server.encoding",
                    setup.get("encoding", "UTF-8"));

            inited = true;
        }
    }
}
