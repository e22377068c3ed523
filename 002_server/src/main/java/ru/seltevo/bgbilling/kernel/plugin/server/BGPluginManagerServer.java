/*
 * Holds the process-wide set of running plugins. init reads installed modules of type plugin,
 * skips disabled ones, loads each one's settings from plugin_config and builds a BGPluginServer.
 * It then replaces the whole map at once, so readers keep using whichever map was current when
 * they began. The lookup methods walk that map and gather points and extensions from each plugin
 * in load order.
 */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * The running plugins, keyed by name.
 */
public class BGPluginManagerServer {
    private static final BGPluginManagerServer manager = new BGPluginManagerServer();

    /**
     * Volatile and replaced as a whole by init rather than changed in place, so lookups need no
     * lock while a reload runs.
     */
    private volatile Map<String, BGPluginServer> plugins = new LinkedHashMap<String, BGPluginServer>();

    public static BGPluginManagerServer getManager() {
        return manager;
    }

    /**
     * Loads the enabled plugins and their settings.
     */
    public synchronized void init(Connection con) throws SQLException {
        Map<String, BGPluginServer> result = new LinkedHashMap<String, BGPluginServer>();
        for (BGInstalledModule module : new ModuleManager(con).getInstalledModules(new String[]{"plugin"})) {
            if (module.isEnabled()) {
                String config = null;
                try (PreparedStatement ps = con.prepareStatement("SELECT config FROM plugin_config WHERE pid=?")) {
                    ps.setInt(1, module.getId());
                    try (ResultSet rs = ps.executeQuery()) {
                        // Only the first plugin_config row is used; no row gives null settings.
                        config = rs.next() ? rs.getString(1) : null;
                    }
                }
                // Keyed by installed module name, so a later plugin with the same name replaces an
                // earlier one.
                result.put(module.getName(), new BGPluginServer(module, config));
            }
        }
        plugins = result;
    }

    public Map<String, BGPluginServer> getPluginsMap() {
        return plugins;
    }

    /**
     * uid is the installed_modules id; null when no running plugin has it.
     */
    public BGPluginServer getPluginByUID(int uid) {
        for (BGPluginServer plugin : plugins.values()) {
            if (plugin.getInstalledModule().getId() == uid) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * The implementations of the point that the running plugins give.
     */
    public <T> Collection<T> getInvokeables(Class<T> type, boolean enabledOnly) {
        List<T> result = new ArrayList<T>();
        for (BGPluginServer plugin : plugins.values()) {
            Object point = plugin.getInvokeablePoint(type);
            if (point != null) {
                // A plugin contributes only if its plugin.xml mapped this interface's full name to
                // an instance; type.cast throws ClassCastException if that instance does not
                // implement it.
                result.add(type.cast(point));
            }
        }
        return result;
    }

    /**
     * Concatenates each plugin's extensions for the point, in plugin order; an empty result means
     * no plugin declares the point.
     */
    public Iterable<BGPlugInElement> getExtensions(String point, boolean enabledOnly) {
        List<BGPlugInElement> result = new ArrayList<BGPlugInElement>();
        for (BGPluginServer plugin : plugins.values()) {
            result.addAll(plugin.getExtensions(point));
        }
        return result;
    }
}
