package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * Called when the plugin is switched off.
 */
public interface OnDestroyServer {
    /**
     * Found via getInvokeables, so plugin.xml must name this interface's full name as the point.
     */
    void onDestroyServer();
}
