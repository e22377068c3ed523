package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.ServerTestBase;

public class GroupRightsActionsTest extends ServerTestBase {

    public static int size(Document doc, String xpath) {
        return XMLUtils.selectElements(doc, xpath).size();
    }

    @Test
    public void groupsListTitlesSubGroupsAndDelete() throws Exception {
        String name = "g" + System.nanoTime();
        int a = sql("INSERT INTO user_group SET gr_name=?", name + "a");
        int b = sql("INSERT INTO user_group SET gr_name=?", name + "b");
        int c = sql("INSERT INTO user_group SET gr_name=?", name + "c");

        assertEquals(name + "a", text(call("admin", "GetGroupList"), "/data/table/data/row[@id='" + a + "']/@title"));
        assertEquals(name + "b", text(call("admin", "GetGroupTitle", "id", "" + b), "/data/group/@title"));

        ok(call("admin", "UpdateChildGroups", "gid", "" + a, "childs", "" + b));
        ok(call("admin", "UpdateChildGroups", "gid", "" + b, "childs", "" + c));
        Document childsOfA = call("admin", "GetChildGroups", "gid", "" + a);
        assertEquals("1", text(childsOfA, "/data/groups/item[@id='" + b + "']/@selected"));
        assertEquals(0, size(childsOfA, "/data/groups/item[@id='" + a + "']"));
        assertNull(text(childsOfA, "/data/groups/item[@id='" + c + "']/@selected"));
        // c's parent chain (b, then a) is never offered as its child
        Document childsOfC = call("admin", "GetChildGroups", "gid", "" + c);
        assertEquals(0, size(childsOfC, "/data/groups/item[@id='" + a + "' or @id='" + b + "' or @id='" + c + "']"));

        ok(call("admin", "DeleteGroup", "id", "" + b));
        assertNull(text(call("admin", "GetGroupList"), "/data/table/data/row[@id='" + b + "']/@title"));
        assertEquals("0", select("SELECT COUNT(*) FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?", b, b));
        assertEquals("2", select("SELECT COUNT(*) FROM user_group WHERE gr_code IN (?, ?)", a, c));
    }

    @Test
    public void rightsOfGroupsAndUsers() throws Exception {
        String mod = "m" + System.nanoTime();
        int read = sql("INSERT INTO user_module_action SET description='read', module=?, action='Read'", mod);
        int write = sql("INSERT INTO user_module_action SET description='write', module=?, action='Write'", mod);
        int group = sql("INSERT INTO user_group SET gr_name=?", mod);
        int user = sql("INSERT INTO user SET login=?", mod);

        Document acts = call("admin", "ModuleAct", "mod", mod);
        assertEquals(mod + " + Write", text(acts, "/data/actions/item[@id='" + write + "']/@title"));
        assertEquals(2, size(acts, "/data/actions/item"));

        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", read + ""));
        Document groupActs = call("admin", "GetGroupActions", "gid", "" + group);
        String module = "/data/modules/module[@name='" + mod + "']";
        assertEquals("1", text(groupActs, module + "/action[@id='" + read + "']/@selected"));
        assertNull(text(groupActs, module + "/action[@id='" + write + "']/@selected"));

        ok(call("admin", "UpdateUserActionsAndGroups", "uid", "" + user, "actions", read + "," + write, "groups", "" + group));
        Document userActs = call("admin", "GetUserActionsAndGroups", "uid", "" + user);
        assertEquals(2, size(userActs, module + "/action[@selected='1']"));
        assertEquals("1", text(userActs, "/data/groups/item[@id='" + group + "']/@selected"));
    }

    @Test
    public void menuAndToolBarStartUpData() throws Exception {
        Document doc = ok(call("admin", "MenuAndToolBar"));
        assertEquals("1.0", text(doc, "/data/@serverversion"));
        assertTrue(text(doc, "/data/@timeZone").length() > 0);
        assertEquals(1, size(doc, "/data/moduleParams/module[@id='1']"));
        // the modules' items stand where the placeholders were
        assertEquals("seltevo.billing.module.services.reports.ActionServiceConfig",
            text(doc, "/data/menuBar/menu[@id='modules']/menuItem[@id='1']/@className"));
        assertEquals("seltevo.billing.module.services.reports.ActionServiceReport",
            text(doc, "/data/menuBar/menu[@id='reports']/menuItem[@id='1']/@className"));
        assertEquals(0, size(doc, "//modules | //reports"));
        assertEquals(1, size(doc, "/data/toolBar"));

        // a module row appears and goes after an action that publishes ModulesChangedEvent
        int group = sql("INSERT INTO user_group SET gr_name=?", "m" + System.nanoTime());
        int mid = sql("INSERT INTO module (name, title) VALUES ('reports', ?)", "m" + System.nanoTime());
        sql("INSERT INTO module_config (mid, config) VALUES (?, 'k=v')", mid);
        assertEquals(0, size(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']"));
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", ""));
        assertEquals("v", text(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']/param[@key='k']/@value"));
        sql("DELETE FROM module WHERE id=?", mid);
        sql("DELETE FROM module_config WHERE mid=?", mid);
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", ""));
        assertEquals(0, size(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']"));
    }

    @Test
    public void configXmlOfTheKernel() throws Exception {
        String hex = text(ok(call("admin", "GetConfigXml", "mid", "0")), "/data/configXml/@config");
        String xml = new String(Base64.getDecoder().decode(Utils.hexStringToBytes(hex)), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<config"));
    }

    @Test
    public void tableLayoutOwnDefaultAndReset() throws Exception {
        String table = "t" + System.nanoTime();
        String layout = "/data/table_param/@width";
        assertNull(text(call("admin", "BGTable", "table_module", "m", "table", table), layout));
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "width", "1,2", "as_default", "true"));
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "width", "3,4", "hiddens", "2"));
        assertEquals("3,4", text(call("admin", "BGTable", "table_module", "m", "table", table), layout));
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "reset", "1"));
        assertEquals("1,2", text(call("admin", "BGTable", "table_module", "m", "table", table), layout));
    }
}
