package seltevo.billing.server.util;

import seltevo.billing.server.admin.licview.Temp;

/**
 * Data of the server's files that the client is shown.
 */
public class FileUtils {
    /**
     * One instance, created when the class loads; getFileUtils always returns this same one.
     */
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getFileUtils() {
        return instance;
    }

    /**
     * The firm's title from the licence; null without one.
     */
    public String getFirmTitle() {
        return Temp.getTemp().getFirmTitle();
    }
}
