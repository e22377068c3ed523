/*
 * Checks the plugin configuration actions against modules inserted straight into
 * installed_modules, backed by the test plugin package. The tests cover the plugin list and its
 * state, the config lines, the client-only keys, and saving a config. Saving enables or disables a
 * plugin, and the plugin's static call list records which entry points ran. The last test also
 * checks that a running plugin's tasks are listed under the module id "p" followed by its id.
 */
package seltevo.billing.server.admin.plugincfg.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.plugincfg.testplugin.TestPlugin;

public class PluginActionsTest extends ServerTestBase {
    private static final String M = "admin.plugincfg";

    /** a new disabled test plugin of the name with the config; its id */
    private static String plugin(String name, String config) throws Exception {
        // Inserts a disabled plugin with the given name, adds a config row only when config is not
        // null, and returns the id as a string.
        int id = sql("INSERT INTO installed_modules (name, title, version, type, enabled, package_server)"
            + " VALUES (?, 'Test', '1.0', 'plugin', 0, 'seltevo.billing.server.admin.plugincfg.testplugin')", name);
        if (config != null) {
            sql("INSERT INTO plugin_config SET pid=?, config=?", id, config);
        }
        return "" + id;
    }

    @Test
    public void getPluginsListsThePluginsAndTheirState() throws Exception {
        String name = "tp" + System.nanoTime();
        String id = plugin(name, null);
        // Rows are found by name in f4; f0 to f3 hold the id, title, version and state text.
        String row = "/data/table/data/row[@f4='" + name + "']";
        Document plugins = ok(call(M, "GetPlugins"));
        assertEquals(id + "|Test|1.0|выключен", text(plugins, row + "/@f0") + "|" + text(plugins, row + "/@f1") + "|"
            + text(plugins, row + "/@f2") + "|" + text(plugins, row + "/@f3"));
        // Enabled only for the next check, then disabled again in finally so the row is not left
        // on.
        sql("UPDATE installed_modules SET enabled=1 WHERE id=?", id);
        try {
            assertEquals("включен", text(call(M, "GetPlugins"), row + "/@f3"));
        } finally {
            sql("UPDATE installed_modules SET enabled=0 WHERE id=?", id);
        }
    }

    @Test
    public void pluginInfoConfigShowsTheStateAndTheConfigLines() throws Exception {
        String id = plugin("tp" + System.nanoTime(), "# c\nkey=2");
        Document info = ok(call(M, "GetPluginInfoConfig", "id", id));
        assertEquals("0|# c|key=2", text(info, "/data/module/@enabled") + "|" + text(info, "/data/config/row[1]") + "|"
            + text(info, "/data/config/row[2]"));
        // Without an id there is no config element.
        assertNull(text(ok(call(M, "GetPluginInfoConfig")), "/data/config"));
    }

    @Test
    public void clientConfigSendsOnlyTheClientKeys() throws Exception {
        String name = "tp" + System.nanoTime();
        // Only the client key is sent, split at its first '=', so the value is red=1; the comment
        // line and key=2 are dropped.
        plugin(name, "# c\nclient.color=red=1\nkey=2");
        Document config = ok(call(M, "GetClientConfig"));
        assertEquals("client.color|red=1", text(config, "/data/config/item[@id='" + name + "']/@key") + "|"
            + text(config, "/data/config/item[@id='" + name + "']/@value"));
        assertEquals(1, size(config, "/data/config/item[@id='" + name + "']"));
    }

    @Test
    public void updatePluginSavesTheConfigAndCallsThePluginsPoints() throws Exception {
        String id = plugin("tp" + System.nanoTime(), null);
        String state = "SELECT CONCAT(im.enabled, '|', pc.config) FROM installed_modules AS im JOIN plugin_config AS pc ON pc.pid=im.id WHERE im.id=?";
        // A static list shared by all tests, cleared so that only this test's calls count.
        TestPlugin.calls.clear();
        // Enabling calls init, saving while still enabled calls update, and disabling calls
        // destroy, giving the sequence asserted below.
        ok(call(M, "UpdatePlugin", "id", id, "enabled", "true", "config", "key=2"));
        assertEquals("1|key=2", select(state, id));
        ok(call(M, "UpdatePlugin", "id", id, "enabled", "true", "config", "key=3"));
        assertEquals("1|key=3", select(state, id));
        ok(call(M, "UpdatePlugin", "id", id, "enabled", "false", "config", "key=4"));
        assertEquals("0|key=4", select(state, id));
        assertEquals(Arrays.asList("init", "update", "destroy"), TestPlugin.calls);
        // Without enabled and config the update gives an error status.
        assertEquals("error", status(call(M, "UpdatePlugin", "id", id)));
    }

    @Test
    public void aRunningPluginsTasksGoUnderItsModuleId() throws Exception {
        String name = "tp" + System.nanoTime();
        String id = plugin(name, null);
        // The plugin must run for its task to be listed under module p plus its id.
        ok(call(M, "UpdatePlugin", "id", id, "enabled", "true", "config", ""));
        try {
            String task = TestPlugin.class.getName();
            assertEquals("Тестовая задача", text(ok(call("admin", "GetScheduledTasksForModule", "module_id", "p" + id)),
                "/data/list/item[@id='" + task + "']/@title"));
            // The comment holds the unique name, so the task row can be found and deleted again.
            sql("INSERT INTO scheduled_tasks SET class=?, comment=?, module_id=?", task, name, "p" + id);
            String item = "/data/table/data/item[@f2='" + name + "']";
            Document tasks = ok(call("admin", "ShowScheduledTask", "id", "p" + id));
            // f9 holds the plugin title and f1 the task title.
            assertEquals("Test|Тестовая задача", text(tasks, item + "/@f9") + "|" + text(tasks, item + "/@f1"));
        } finally {
            // Deletes the task and disables the plugin even when an assertion failed.
            sql("DELETE FROM scheduled_tasks WHERE comment=?", name);
            ok(call(M, "UpdatePlugin", "id", id, "enabled", "false", "config", ""));
        }
    }
}
