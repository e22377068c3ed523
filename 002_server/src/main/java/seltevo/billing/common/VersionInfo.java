package seltevo.billing.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version of a part of the program (server, client), read from the resource version.properties.
 */
public class VersionInfo {
    private final String version;

    private VersionInfo(String version) {
        this.version = version;
    }

    public static VersionInfo getVersionInfo(String name) {
        Properties props = new Properties();
        // The name is relative to this class's package. A missing resource, a read error or a
        // missing key all give "".
        try (InputStream in = VersionInfo.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // no version known
        }
        return new VersionInfo(props.getProperty(name, ""));
    }

    public String getVersion() {
        return version;
    }
}
