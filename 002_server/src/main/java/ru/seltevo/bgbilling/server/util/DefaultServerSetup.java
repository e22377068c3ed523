package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.Preferences;

/**
 * The server's settings, read from data/data.properties.
 */
public class DefaultServerSetup extends Preferences {
    public DefaultServerSetup(String source) {
        super(source);
    }
}
