package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Data of the server's files that the client is shown.
 */
public class FileUtils {
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getFileUtils() {
        return instance;
    }

    /**
     * The firm's title, setting firm.title; null when it is not set.
     */
    public String getFirmTitle() {
        return Setup.getSetup().get("firm.title", null);
    }
}
