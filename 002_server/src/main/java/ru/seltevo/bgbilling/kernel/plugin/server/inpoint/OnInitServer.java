package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Called when the plugin starts on the server.
 */
public interface OnInitServer {
    /**
     * Found via getInvokeables, so plugin.xml must name this interface's full name as the point.
     */
    void onInitServer(Setup setup);
}
