package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Called when the settings of the running plugin were saved.
 */
public interface OnUpdateConfig {
    /**
     * Found via getInvokeables, so plugin.xml must name this interface's full name as the point.
     */
    void onUpdateConfig(Setup setup);
}
