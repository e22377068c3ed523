package seltevo.billing.server.admin.bgsecure.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static seltevo.billing.server.admin.action.GroupRightsActionsTest.size;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ServerTestBase;

public class BgsecureActionsTest extends ServerTestBase {
    private static final String M = "admin.bgsecure";

    @Test
    public void securityGroupsCreateListGrantAndDelete() throws Exception {
        String title = "s" + System.nanoTime();
        String id = text(ok(call(M, "UpdateGroup", "id", "0", "title", title)), "/data/@id");
        String empty = text(ok(call(M, "UpdateGroup", "id", "0", "title", title + "e")), "/data/@id");
        ok(call(M, "UpdateGroup", "id", id, "title", title + "r", "comment", "c"));
        sql("INSERT INTO bgs_user_group SET uid=1, gid=?", Integer.parseInt(id));

        Document list = call(M, "GroupList", "addUsersCount", "true");
        assertEquals(title + "r", text(list, "/data/list/item[@id='" + id + "']/@title"));
        assertEquals("1", text(list, "/data/list/item[@id='" + id + "']/@users"));
        assertEquals("0", text(list, "/data/list/item[@id='" + empty + "']/@users"));

        ok(call(M, "UpdateGroupActions", "id", id, "actions", "0_5,1_2,bad", "groups", "5", "pids", "12,7C"));
        Document group = call(M, "GetGroup", "id", id);
        assertEquals("0_5,1_2", text(group, "/data/group/@actions"));
        assertEquals("0,2", text(group, "/data/group/@contractGroups"));
        assertEquals("12C,7C", text(group, "/data/group/@pids"));
        assertEquals("error", status(call(M, "UpdateGroupActions", "id", id, "groups", "5")));
        assertEquals("error", status(call(M, "UpdateGroup", "id", "0", "title", " ")));

        ok(call(M, "DeleteGroup", "id", id));
        assertNull(text(call(M, "GroupList"), "/data/list/item[@id='" + id + "']/@title"));
        assertEquals("0", select("SELECT COUNT(*) FROM bgs_group_action WHERE gid=?", Integer.parseInt(id)));
        assertEquals("error", status(call(M, "DeleteGroup", "id", "0")));
    }

    @Test
    public void moduleActionCatalogue() throws Exception {
        byte[] catalogue = post("/executer", form("module", M, "action", "GetModuleActions", "user", "admin", "pswd", "admin",
            "contentType", "binary", "name", "admin"));
        assertArrayEquals(Files.readAllBytes(Paths.get("actions/admin.xml")), catalogue);
        assertEquals(0, post("/executer", form("module", M, "action", "GetModuleActions", "user", "admin", "pswd", "admin",
            "contentType", "binary", "name", "../data/schema")).length);
    }

    @Test
    public void menuRestrictionsOfGroupAndUserHideMenusAndItems() throws Exception {
        String login = "r" + System.nanoTime();
        String uid = "" + sql("INSERT INTO user SET login=?, pswd=?", login, Utils.getDigest("x", "UTF-8"));
        String gid = text(ok(call(M, "UpdateGroup", "id", "0", "title", login)), "/data/@id");
        sql("INSERT INTO bgs_user_group SET uid=?, gid=?", Integer.parseInt(uid), Integer.parseInt(gid));

        ok(call(M, "UpdateGroupMenuRestriction", "id", gid, "menu_id", "modules", "hide", "true"));
        ok(call(M, "UpdateGroupMenuRestriction", "id", gid, "menu_id", "reports", "hide", "true", "new", "false", "old_value", "modules"));
        ok(call(M, "UpdateUserMenuRestriction", "id", uid, "menu_id", "modules.1", "hide", "true"));
        Document groupRows = call(M, "GroupMenuRestriction", "id", gid);
        assertEquals(1, size(groupRows, "/data/table/data/row"));
        assertEquals("1", text(groupRows, "/data/table/data/row[@menu_id='reports']/@hide"));
        assertEquals("1", text(call(M, "UserMenuRestriction", "id", uid), "/data/table/data/row[@menu_id='modules.1']/@hide"));

        Document menu = ok(callAs(login, "x", "admin", "MenuAndToolBar"));
        assertEquals(0, size(menu, "/data/menuBar/menu[@id='reports']"));
        assertEquals(0, size(menu, "/data/menuBar/menu[@id='modules']/menuItem[@id='1']"));

        // the user's own restriction wins over the group's
        ok(call(M, "UpdateUserMenuRestriction", "id", uid, "menu_id", "reports", "hide", "false"));
        ok(call(M, "DeleteUserMenuRestriction", "id", uid, "value", "modules.1"));
        menu = ok(callAs(login, "x", "admin", "MenuAndToolBar"));
        assertEquals(1, size(menu, "/data/menuBar/menu[@id='reports']/menuItem[@id='1']"));
        assertEquals(1, size(menu, "/data/menuBar/menu[@id='modules']/menuItem[@id='1']"));

        ok(call(M, "DeleteGroupMenuRestriction", "id", gid, "value", "reports"));
        assertEquals(0, size(call(M, "GroupMenuRestriction", "id", gid), "/data/table/data/row"));
        assertEquals("error", status(call(M, "DeleteGroupMenuRestriction", "id", gid)));
    }

    @Test
    public void queryLogTableFiltersAndPages() throws Exception {
        String mark = "q" + System.nanoTime();
        ok(call(M, "GroupList")); // the executer makes the month's table on each request
        String table = ServerUtils.getMonthTableName("query_log", new Date());
        int cid = sql("INSERT INTO contract SET title=?", mark);
        int act = sql("INSERT INTO user_module_action SET description='Договор', module=?, action='Open'", mark);
        String row = "INSERT INTO " + table + " SET user=1, ip='127.0.0.1', dt=now(), query=?, cid=?, module=?, action=?";
        sql(row, "id=" + mark + "\nx=1", cid, mark, "Open");
        sql(row, "id=" + mark + "\nx=2\u0001", 0, mark, "Other");
        sql(row, "id=" + mark + "\nx=3", cid, mark, "Other");

        String today = TimeUtils.formatDate(new Date());
        Document all = ok(call(M, "QueryLogTable", "date1", today, "date2", today, "parameter", "id", "pvalue", mark,
            "pageSize", "2"));
        assertEquals("3", text(all, "/data/table/@recordCount"));
        assertEquals(2, size(all, "/data/table/data/row"));

        Document byAction = call(M, "QueryLogTable", "date1", today, "date2", today, "pvalue", "x=[12]$", "isregexp", "true",
            "actions", "" + act, "contracts", "" + cid, "userId", "1");
        assertEquals(1, size(byAction, "/data/table/data/row"));
        assertEquals("Договор", text(byAction, "/data/table/data/row/@action"));
        assertEquals(mark, text(byAction, "/data/table/data/row/@contract"));
        assertEquals("Администратор", text(byAction, "/data/table/data/row/@user"));

        Document other = call(M, "QueryLogTable", "date1", today, "date2", today, "pvalue", mark + "\nx=2", "contracts", "0");
        assertEquals("Other", text(other, "/data/table/data/row/@action"));
        assertEquals(0, size(call(M, "QueryLogTable", "pvalue", mark, "userId", "0"), "/data/table/data/row"));
    }
}
