package seltevo.billing.server.admin.plugincfg.action;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.action.LogActionsTest;
import seltevo.billing.server.admin.plugincfg.testplugin.TestPlugin;

public class PluginActionsTest extends ServerTestBase {

    @Test
    public void aPluginIsEnabledConfiguredAndDisabledThroughItsPoints() throws Exception {
        String name = "tp" + System.nanoTime();
        String id = String.valueOf(LogActionsTest.sql("INSERT INTO installed_modules (name, title, version, type, enabled, package_server)"
            + " VALUES (?, 'Test', '1.0', 'plugin', 0, 'seltevo.billing.server.admin.plugincfg.testplugin')", name));
        String row = "/data/table/data/row[@f4='" + name + "']";
        assertEquals("выключен", text(call("admin.plugincfg", "GetPlugins"), row + "/@f3"));
        TestPlugin.calls.clear();

        ok(call("admin.plugincfg", "UpdatePlugin", "id", id, "enabled", "true", "config", "# c\nclient.color=red=1\nkey=2"));
        assertEquals("включен", text(call("admin.plugincfg", "GetPlugins"), row + "/@f3"));
        Document info = ok(call("admin.plugincfg", "GetPluginInfoConfig", "id", id));
        assertEquals("1", text(info, "/data/module/@enabled"));
        assertEquals("key=2", text(info, "/data/config/row[3]"));
        assertEquals("red=1", text(call("admin.plugincfg", "GetClientConfig"), "/data/config/item[@id='" + name + "']/@value"));

        ok(call("admin.plugincfg", "UpdatePlugin", "id", id, "enabled", "true", "config", "key=3"));
        ok(call("admin.plugincfg", "UpdatePlugin", "id", id, "enabled", "false", "config", "key=4"));
        assertEquals("выключен", text(call("admin.plugincfg", "GetPlugins"), row + "/@f3"));
        assertEquals("key=4", text(call("admin.plugincfg", "GetPluginInfoConfig", "id", id), "/data/config/row"));
        String instance = TestPlugin.calls.get(0).split(" ")[1];
        assertEquals(Arrays.asList("init " + instance, "update " + instance, "destroy " + instance), TestPlugin.calls);
        assertEquals("error", status(call("admin.plugincfg", "UpdatePlugin", "id", id)));
    }
}
