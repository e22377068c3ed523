package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Settings of a module read once into fields; subclasses take the constructor's arguments.
 */
public class Config {
    /**
     * The module's id, kept for subclasses to read.
     */
    protected final int mid;

    public Config(int mid, ParameterMap moduleSetup, Setup setup) {
        this.mid = mid;
    }
}
