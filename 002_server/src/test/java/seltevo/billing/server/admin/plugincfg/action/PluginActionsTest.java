package seltevo.billing.server.admin.plugincfg.action;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.plugincfg.testplugin.TestPlugin;

public class PluginActionsTest extends ServerTestBase {

    @Test
    public void aPluginIsEnabledConfiguredAndDisabledThroughItsPoints() throws Exception {
        String name = "tp" + System.nanoTime();
        String id = String.valueOf(sql("INSERT INTO installed_modules (name, title, version, type, enabled, package_server)"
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

        // the running plugin's task, module id p<uid>
        String task = TestPlugin.class.getName();
        assertEquals("Тестовая задача", text(ok(call("admin", "GetScheduledTasksForModule", "module_id", "p" + id)),
            "/data/list/item[@id='" + task + "']/@title"));
        ok(call("admin", "UpdateScheduledTask", "id", "new", "class_id", task, "comment", name, "module_id", "p" + id, "params", ""));
        try {
            String item = "/data/table/data/item[@f2='" + name + "']";
            Document tasks = ok(call("admin", "ShowScheduledTask", "id", "p" + id));
            assertEquals("Test|Тестовая задача", text(tasks, item + "/@f9") + "|" + text(tasks, item + "/@f1"));
        } finally {
            sql("DELETE FROM scheduled_tasks WHERE comment=?", name);
        }

        ok(call("admin.plugincfg", "UpdatePlugin", "id", id, "enabled", "true", "config", "key=3"));
        ok(call("admin.plugincfg", "UpdatePlugin", "id", id, "enabled", "false", "config", "key=4"));
        assertEquals("выключен", text(call("admin.plugincfg", "GetPlugins"), row + "/@f3"));
        assertEquals("key=4", text(call("admin.plugincfg", "GetPluginInfoConfig", "id", id), "/data/config/row"));
        assertEquals(Arrays.asList("init", "update", "destroy"), TestPlugin.calls);
        assertEquals("error", status(call("admin.plugincfg", "UpdatePlugin", "id", id)));
    }
}
