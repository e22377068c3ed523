/*
 * Exercises the admin actions for user groups, module rights and client start-up data. Helpers
 * create groups and module actions, the actions are run through call, and results are checked in
 * the XML reply or by reading link tables back with select. Each update action is called twice
 * with different sets, and only the second set is expected to remain. Other tests cover the menu
 * and toolbar reply, how its module data is reloaded, config XML for module ids 0 to 8 and saved
 * table layouts.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.Utils;
import seltevo.billing.server.ServerTestBase;

public class GroupRightsActionsTest extends ServerTestBase {

    private static int group(String name) throws Exception {
        // The tests use the returned int as the new group's gr_code.
        return sql("INSERT INTO user_group SET gr_name=?", name);
    }

    @Test
    public void groupListListsTheGroups() throws Exception {
        String name = "g" + System.nanoTime();
        int id = group(name);
        // Each group is a table row whose id is its code and whose title is its name.
        assertEquals(name, text(ok(call("admin", "GetGroupList")), "/data/table/data/row[@id='" + id + "']/@title"));
    }

    @Test
    public void groupTitleOfAGroup() throws Exception {
        String name = "g" + System.nanoTime();
        assertEquals(name, text(ok(call("admin", "GetGroupTitle", "id", "" + group(name))), "/data/group/@title"));
    }

    @Test
    public void updateChildGroupsReplacesTheChildren() throws Exception {
        String name = "g" + System.nanoTime();
        int a = group(name + "a"), b = group(name + "b"), c = group(name + "c");
        ok(call("admin", "UpdateChildGroups", "gid", "" + a, "childs", "" + b));
        ok(call("admin", "UpdateChildGroups", "gid", "" + a, "childs", c + "," + b));
        // After the second call only b and c remain as a's children, b just once; b was created
        // before c, so ordered by code it comes first.
        assertEquals(b + "," + c, select("SELECT GROUP_CONCAT(gr_code ORDER BY gr_code) FROM user_group_entry WHERE parent_gr_code=?", a));
    }

    @Test
    public void childGroupsMarkTheChildrenAndSkipTheParentChain() throws Exception {
        String name = "g" + System.nanoTime();
        int a = group(name + "a"), b = group(name + "b"), c = group(name + "c");
        // a is b's parent and b is c's parent, a chain of three.
        sql("INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?", b, a);
        sql("INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?", c, b);
        Document childsOfA = ok(call("admin", "GetChildGroups", "gid", "" + a));
        // For a, the direct child b is selected, a itself is left out, and the grandchild c is
        // listed without selected.
        assertEquals("1", text(childsOfA, "/data/groups/item[@id='" + b + "']/@selected"));
        assertEquals(0, size(childsOfA, "/data/groups/item[@id='" + a + "']"));
        assertEquals(name + "c", text(childsOfA, "/data/groups/item[@id='" + c + "']/@title"));
        assertNull(text(childsOfA, "/data/groups/item[@id='" + c + "']/@selected"));
        Document childsOfC = call("admin", "GetChildGroups", "gid", "" + c);
        // For c, neither its parents up the chain, b and a, nor c itself is offered.
        assertEquals(0, size(childsOfC, "/data/groups/item[@id='" + a + "' or @id='" + b + "' or @id='" + c + "']"));
    }

    @Test
    public void deleteGroupDropsTheGroupAndItsLinks() throws Exception {
        String name = "g" + System.nanoTime();
        int a = group(name + "a"), b = group(name + "b"), c = group(name + "c");
        sql("INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?", b, a);
        sql("INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?", c, b);
        // Deleting b removes its group row and every entry where it is child or parent, and leaves
        // a and c in place.
        ok(call("admin", "DeleteGroup", "id", "" + b));
        assertEquals("0", select("SELECT COUNT(*) FROM user_group WHERE gr_code=?", b));
        assertEquals("0", select("SELECT COUNT(*) FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?", b, b));
        assertEquals("2", select("SELECT COUNT(*) FROM user_group WHERE gr_code IN (?, ?)", a, c));
    }

    /** a new module of two actions, Read and Write; their ids */
    private static int[] actions(String mod) throws Exception {
        return new int[]{sql("INSERT INTO user_module_action SET description='read', module=?, action='Read'", mod),
            sql("INSERT INTO user_module_action SET description='write', module=?, action='Write'", mod)};
    }

    @Test
    public void moduleActListsTheActionsOfAModule() throws Exception {
        String mod = "m" + System.nanoTime();
        int[] act = actions(mod);
        Document acts = ok(call("admin", "ModuleAct", "mod", mod));
        // Each title joins module and action with " + ", des holds the description, and the module
        // has exactly its two actions.
        assertEquals(mod + " + Write", text(acts, "/data/actions/item[@id='" + act[1] + "']/@title"));
        assertEquals("write", text(acts, "/data/actions/item[@id='" + act[1] + "']/@des"));
        assertEquals(2, size(acts, "/data/actions/item"));
    }

    @Test
    public void updateGroupActionsReplacesTheGroupsRights() throws Exception {
        String mod = "m" + System.nanoTime();
        int[] act = actions(mod);
        int group = group(mod);
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", "" + act[0]));
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", "" + act[1]));
        // After granting Read and then Write, only Write remains for the group.
        assertEquals("" + act[1], select("SELECT GROUP_CONCAT(ma_id) FROM user_group_access WHERE gr_code=?", group));
    }

    @Test
    public void groupActionsMarkTheGroupsRights() throws Exception {
        String mod = "m" + System.nanoTime();
        int[] act = actions(mod);
        int group = group(mod);
        sql("INSERT INTO user_group_access SET gr_code=?, ma_id=?", group, act[0]);
        // Rights are grouped by module name; actions the group holds carry selected=1, the others
        // only id and action name.
        String module = "/data/modules/module[@name='" + mod + "']";
        Document groupActs = ok(call("admin", "GetGroupActions", "gid", "" + group));
        assertEquals("1", text(groupActs, module + "/action[@id='" + act[0] + "']/@selected"));
        assertEquals("Write", text(groupActs, module + "/action[@id='" + act[1] + "']/@action"));
        assertNull(text(groupActs, module + "/action[@id='" + act[1] + "']/@selected"));
    }

    @Test
    public void updateUserActionsAndGroupsReplacesBoth() throws Exception {
        String mod = "m" + System.nanoTime();
        int[] act = actions(mod);
        int group = group(mod), other = group(mod + "o");
        int user = sql("INSERT INTO user SET login=?", mod);
        ok(call("admin", "UpdateUserActionsAndGroups", "uid", "" + user, "actions", "" + act[0], "groups", "" + other));
        ok(call("admin", "UpdateUserActionsAndGroups", "uid", "" + user, "actions", act[0] + "," + act[1], "groups", "" + group));
        // Both sets are replaced: the first call's group is gone, and the actions read back in id
        // order.
        assertEquals(act[0] + "," + act[1], select("SELECT GROUP_CONCAT(ma_id ORDER BY ma_id) FROM user_user_access WHERE user_id=?", user));
        assertEquals("" + group, select("SELECT GROUP_CONCAT(gr_code) FROM user_group_member WHERE user_id=?", user));
    }

    @Test
    public void userActionsAndGroupsMarkTheUsersRightsAndGroups() throws Exception {
        String mod = "m" + System.nanoTime();
        int[] act = actions(mod);
        int group = group(mod), other = group(mod + "o");
        int user = sql("INSERT INTO user SET login=?", mod);
        sql("INSERT INTO user_user_access SET user_id=?, ma_id=?", user, act[1]);
        sql("INSERT INTO user_group_member SET user_id=?, gr_code=?", user, group);
        Document userActs = ok(call("admin", "GetUserActionsAndGroups", "uid", "" + user));
        String module = "/data/modules/module[@name='" + mod + "']";
        // Only the granted Write is selected in the module, and only the member group is selected
        // while the other group is listed by title alone.
        assertEquals("" + act[1], text(userActs, module + "/action[@selected='1']/@id"));
        assertEquals(1, size(userActs, module + "/action[@selected='1']"));
        assertEquals("1", text(userActs, "/data/groups/item[@id='" + group + "']/@selected"));
        assertEquals(mod + "o", text(userActs, "/data/groups/item[@id='" + other + "']/@title"));
        assertNull(text(userActs, "/data/groups/item[@id='" + other + "']/@selected"));
    }

    @Test
    public void menuAndToolBarStartUpData() throws Exception {
        Document doc = ok(call("admin", "MenuAndToolBar"));
        // The reply carries the server version, the name of user 1, a non-empty time zone and the
        // parameters of module 1.
        assertEquals("1.0", text(doc, "/data/@serverversion"));
        assertEquals(select("SELECT name FROM user WHERE id=1"), text(doc, "/data/@user"));
        assertTrue(text(doc, "/data/@timeZone").length() > 0);
        assertEquals(1, size(doc, "/data/moduleParams/module[@id='1']"));
        // the modules' items stand where the placeholders were
        assertEquals("seltevo.billing.module.services.reports.ActionServiceConfig",
            text(doc, "/data/menuBar/menu[@id='modules']/menuItem[@id='1']/@className"));
        assertEquals("seltevo.billing.module.services.reports.ActionServiceReport",
            text(doc, "/data/menuBar/menu[@id='reports']/menuItem[@id='1']/@className"));
        // No modules or reports placeholder element remains anywhere in the document.
        assertEquals(0, size(doc, "//modules | //reports"));
        assertEquals(1, size(doc, "/data/toolBar"));
    }

    @Test
    public void modulesChangedEventReloadsTheModuleCache() throws Exception {
        int group = sql("INSERT INTO user_group SET gr_name=?", "m" + System.nanoTime());
        // The reports module and its k=v config go straight into the tables, so the first
        // MenuAndToolBar reply does not list it yet.
        int mid = sql("INSERT INTO module (name, title) VALUES ('reports', ?)", "m" + System.nanoTime());
        sql("INSERT INTO module_config (mid, config) VALUES (?, 'k=v')", mid);
        assertEquals(0, size(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']"));
        // The test expects an UpdateGroupActions call, even with an empty action list, to reload
        // module data, after which parameter k shows value v.
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", ""));
        assertEquals("v", text(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']/param[@key='k']/@value"));
        sql("DELETE FROM module WHERE id=?", mid);
        sql("DELETE FROM module_config WHERE mid=?", mid);
        // After the rows are deleted, another such call makes the module vanish from the reply.
        ok(call("admin", "UpdateGroupActions", "gid", "" + group, "actions", ""));
        assertEquals(0, size(ok(call("admin", "MenuAndToolBar")), "/data/moduleParams/module[@id='" + mid + "']"));
    }

    @Test
    public void configXmlOfTheKernelAndEachModuleOfTheSchema() throws Exception {
        for (int mid = 0; mid <= 8; mid++) {
            String hex = text(ok(call("admin", "GetConfigXml", "mid", "" + mid)), "/data/configXml/@config");
            // The config is decoded in reverse of how it is sent: hex to bytes, those bytes as
            // Base64, then UTF-8 text, which must hold a config element.
            String xml = new String(Base64.getDecoder().decode(Utils.hexStringToBytes(hex)), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<config"));
        }
    }

    @Test
    public void tableLayoutOwnDefaultAndReset() throws Exception {
        String table = "t" + System.nanoTime();
        String layout = "/data/table_param/@width";
        // A fresh table name has no saved layout, so no width comes back.
        assertNull(text(call("admin", "BGTable", "table_module", "m", "table", table), layout));
        // as_default=true saves 1,2 as the default layout; the next call saves the caller's own
        // widths, positions and hidden columns.
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "width", "1,2", "as_default", "true"));
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "width", "3,4", "positions", "1,0", "hiddens", "2"));
        Document own = call("admin", "BGTable", "table_module", "m", "table", table);
        assertEquals("3,4|1,0|2", text(own, layout) + "|" + text(own, "/data/table_param/@positions") + "|"
            + text(own, "/data/table_param/@hiddens"));
        // reset=1 drops the own layout, so reading falls back to the default widths, which have no
        // hidden columns.
        ok(call("admin", "BGTable", "table_module", "m", "table", table, "reset", "1"));
        Document fallback = call("admin", "BGTable", "table_module", "m", "table", table);
        assertEquals("1,2", text(fallback, layout));
        assertNull(text(fallback, "/data/table_param/@hiddens"));
    }
}
