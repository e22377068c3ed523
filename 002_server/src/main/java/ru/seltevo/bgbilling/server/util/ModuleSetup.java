package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.io.StringReader;

import ru.seltevo.common.Preferences;

/**
 * Settings of one module instance: the config text of its module_config row.
 */
public class ModuleSetup extends Preferences {
    public ModuleSetup(String config) {
        try {
            // A null config gives empty settings, so every read falls back to its default.
            load(new StringReader(config == null ? "" : config));
        } catch (IOException e) {
            // A StringReader does not fail on I/O. This only turns the checked exception into an
            // unchecked one.
            throw new IllegalArgumentException(e);
        }
    }
}
