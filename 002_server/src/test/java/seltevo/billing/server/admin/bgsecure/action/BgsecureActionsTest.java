package seltevo.billing.server.admin.bgsecure.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    private static int group(String title) throws Exception {
        return sql("INSERT INTO bgs_group SET title=?", title);
    }

    @Test
    public void updateGroupCreatesAndEditsAGroup() throws Exception {
        String title = "s" + System.nanoTime();
        String id = text(ok(call(M, "UpdateGroup", "id", "0", "title", title)), "/data/@id");
        assertEquals(title + "|", select("SELECT CONCAT(title, '|', comment) FROM bgs_group WHERE id=?", id));
        assertEquals(id, text(ok(call(M, "UpdateGroup", "id", id, "title", title + "r", "comment", "c")), "/data/@id"));
        assertEquals(title + "r|c", select("SELECT CONCAT(title, '|', comment) FROM bgs_group WHERE id=?", id));
        assertEquals("error", status(call(M, "UpdateGroup", "id", "0", "title", " ")));
        assertEquals("error", status(call(M, "UpdateGroup", "id", "0", "title", "s".repeat(256))));
    }

    @Test
    public void groupListCountsTheUsersOnRequest() throws Exception {
        String title = "s" + System.nanoTime();
        int id = group(title), empty = group(title + "e");
        sql("INSERT INTO bgs_user_group SET uid=1, gid=?", id);
        Document list = ok(call(M, "GroupList", "addUsersCount", "true"));
        assertEquals(title, text(list, "/data/list/item[@id='" + id + "']/@title"));
        assertEquals("1", text(list, "/data/list/item[@id='" + id + "']/@users"));
        assertEquals("0", text(list, "/data/list/item[@id='" + empty + "']/@users"));
        assertNull(text(call(M, "GroupList"), "/data/list/item[@id='" + id + "']/@users"));
    }

    @Test
    public void getGroupShowsTheGroupsRights() throws Exception {
        int id = sql("INSERT INTO bgs_group SET title=?, cgr=5, pids='12,7C', opids='3'", "s" + System.nanoTime());
        sql("INSERT INTO bgs_group_action (gid, mid, aid) VALUES (?, '0', 5), (?, '1', 2)", id, id);
        Document group = ok(call(M, "GetGroup", "id", "" + id));
        assertEquals("0_5,1_2", text(group, "/data/group/@actions"));
        assertEquals("0,2", text(group, "/data/group/@contractGroups"));
        assertEquals("12C,7C", text(group, "/data/group/@pids"));
        assertEquals("3", text(group, "/data/group/@opids"));
        assertEquals("error", status(call(M, "GetGroup", "id", "0")));
    }

    @Test
    public void updateGroupActionsStoresTheRightsAndTheContractGroups() throws Exception {
        int id = group("s" + System.nanoTime());
        ok(call(M, "UpdateGroupActions", "id", "" + id, "actions", "0_5,1_2,bad", "groups", "5", "pids", "12,7C"));
        assertEquals("0_5,1_2", select("SELECT GROUP_CONCAT(CONCAT(mid, '_', aid) ORDER BY mid) FROM bgs_group_action WHERE gid=?", id));
        assertEquals("5|1|12,7C", select("SELECT CONCAT(cgr, '|', cgr_mode, '|', pids) FROM bgs_group WHERE id=?", id));
        assertEquals("error", status(call(M, "UpdateGroupActions", "id", "" + id, "groups", "5")));
        // rights or parameters too long to store fail the request and keep the stored rights
        assertEquals("error", status(call(M, "UpdateGroupActions", "id", "" + id, "actions", "m".repeat(51) + "_1", "groups", "5")));
        assertEquals("error", status(call(M, "UpdateGroupActions", "id", "" + id, "actions", "", "groups", "5", "pids", "1,".repeat(40000))));
        assertEquals("0_5,1_2", text(ok(call(M, "GetGroup", "id", "" + id)), "/data/group/@actions"));
    }

    @Test
    public void deleteGroupDropsTheGroupAndItsActions() throws Exception {
        String login = "s" + System.nanoTime();
        int id = group(login), uid = sql("INSERT INTO user SET login=?, pswd=?", login, Utils.getDigest("x", "UTF-8"));
        sql("INSERT INTO bgs_group_action (gid, mid, aid) VALUES (?, '0', 5)", id);
        sql("INSERT INTO bgs_user_group (uid, gid) VALUES (?, ?)", uid, id);
        sql("INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, 'reports', 1)", id);
        ok(call(M, "DeleteGroup", "id", "" + id));
        assertEquals("0", select("SELECT COUNT(*) FROM bgs_group WHERE id=?", id));
        assertEquals("0", select("SELECT COUNT(*) FROM bgs_group_action WHERE gid=?", id));
        // the menu restrictions of the deleted group no longer count for its former members
        assertEquals(1, size(ok(callAs(login, "x", "admin", "MenuAndToolBar")), "/data/menuBar/menu[@id='reports']"));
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

    private static String rows(String table, String key, int id) throws Exception {
        return select("SELECT GROUP_CONCAT(CONCAT(menu_id, '=', hide) ORDER BY menu_id) FROM " + table + " WHERE " + key + "=?", id);
    }

    @Test
    public void groupMenuRestrictionListsTheGroupsRows() throws Exception {
        int gid = group("r" + System.nanoTime());
        sql("INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, 'modules', 0), (?, 'reports', 1)", gid, gid);
        Document rows = ok(call(M, "GroupMenuRestriction", "id", "" + gid));
        assertEquals(2, size(rows, "/data/table/data/row"));
        assertEquals("0|1", text(rows, "/data/table/data/row[@menu_id='modules']/@hide") + "|"
            + text(rows, "/data/table/data/row[@menu_id='reports']/@hide"));
    }

    @Test
    public void userMenuRestrictionListsTheUsersRows() throws Exception {
        int uid = sql("INSERT INTO user SET login=?", "r" + System.nanoTime());
        sql("INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, 'modules.1', 1), (?, 'reports', 0)", uid, uid);
        Document rows = ok(call(M, "UserMenuRestriction", "id", "" + uid));
        assertEquals(2, size(rows, "/data/table/data/row"));
        assertEquals("1|0", text(rows, "/data/table/data/row[@menu_id='modules.1']/@hide") + "|"
            + text(rows, "/data/table/data/row[@menu_id='reports']/@hide"));
    }

    @Test
    public void updateGroupMenuRestrictionAddsReplacesAndRenames() throws Exception {
        String gid = "" + group("r" + System.nanoTime());
        ok(call(M, "UpdateGroupMenuRestriction", "id", gid, "menu_id", "modules", "hide", "true"));
        ok(call(M, "UpdateGroupMenuRestriction", "id", gid, "menu_id", "modules", "hide", "false"));
        assertEquals("modules=0", rows("bgs_group_menu", "gid", Integer.parseInt(gid)));
        ok(call(M, "UpdateGroupMenuRestriction", "id", gid, "menu_id", "reports", "hide", "true", "new", "false", "old_value", "modules"));
        assertEquals("reports=1", rows("bgs_group_menu", "gid", Integer.parseInt(gid)));
        assertEquals("error", status(call(M, "UpdateGroupMenuRestriction", "id", gid, "hide", "true")));
    }

    @Test
    public void updateUserMenuRestrictionAddsReplacesAndRenames() throws Exception {
        int uid = sql("INSERT INTO user SET login=?", "r" + System.nanoTime());
        ok(call(M, "UpdateUserMenuRestriction", "id", "" + uid, "menu_id", "modules.1", "hide", "true"));
        ok(call(M, "UpdateUserMenuRestriction", "id", "" + uid, "menu_id", "modules.1", "hide", "false"));
        assertEquals("modules.1=0", rows("bgs_user_menu", "uid", uid));
        ok(call(M, "UpdateUserMenuRestriction", "id", "" + uid, "menu_id", "reports", "hide", "true", "new", "false", "old_value", "modules.1"));
        assertEquals("reports=1", rows("bgs_user_menu", "uid", uid));
        assertEquals("error", status(call(M, "UpdateUserMenuRestriction", "id", "" + uid, "menu_id", " ")));
    }

    @Test
    public void deleteGroupMenuRestrictionDropsOneRow() throws Exception {
        int gid = group("r" + System.nanoTime());
        sql("INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, 'modules', 1), (?, 'reports', 1)", gid, gid);
        ok(call(M, "DeleteGroupMenuRestriction", "id", "" + gid, "value", "reports"));
        assertEquals("modules=1", rows("bgs_group_menu", "gid", gid));
        assertEquals("error", status(call(M, "DeleteGroupMenuRestriction", "id", "" + gid)));
    }

    @Test
    public void deleteUserMenuRestrictionDropsOneRow() throws Exception {
        int uid = sql("INSERT INTO user SET login=?", "r" + System.nanoTime());
        sql("INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, 'modules.1', 1), (?, 'reports', 1)", uid, uid);
        ok(call(M, "DeleteUserMenuRestriction", "id", "" + uid, "value", "modules.1"));
        assertEquals("reports=1", rows("bgs_user_menu", "uid", uid));
        assertEquals("error", status(call(M, "DeleteUserMenuRestriction", "id", "" + uid, "value", " ")));
    }

    @Test
    public void menuAndToolBarDropsWhatTheRestrictionsHide() throws Exception {
        String login = "r" + System.nanoTime();
        int uid = sql("INSERT INTO user SET login=?, pswd=?", login, Utils.getDigest("x", "UTF-8"));
        int hiding = group(login), showing = group(login + "s");
        sql("INSERT INTO bgs_user_group (uid, gid) VALUES (?, ?), (?, ?)", uid, hiding, uid, showing);
        sql("INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, 'reports', 1), (?, 'modules', 1), (?, 'modules', 0)",
            hiding, hiding, showing);
        sql("INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, 'modules.1', 1)", uid);
        Document menu = ok(callAs(login, "x", "admin", "MenuAndToolBar"));
        assertEquals(0, size(menu, "/data/menuBar/menu[@id='reports']"));
        assertEquals(1, size(menu, "/data/menuBar/menu[@id='modules']"));
        assertEquals(0, size(menu, "/data/menuBar/menu[@id='modules']/menuItem[@id='1']"));

        // the user's own restriction wins over the groups'
        sql("INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, 'reports', 0)", uid);
        assertEquals(1, size(ok(callAs(login, "x", "admin", "MenuAndToolBar")), "/data/menuBar/menu[@id='reports']/menuItem[@id='1']"));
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
