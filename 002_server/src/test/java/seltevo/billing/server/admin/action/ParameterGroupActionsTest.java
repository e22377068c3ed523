/*
 * Checks the admin actions that keep contract parameter groups: a named group in
 * contract_parameter_group_name and its member parameters in contract_parameter_group, linked by
 * gid. The helpers insert parameters and one-member groups directly. Each test then goes through
 * ListDirectory, UpdateContractParamGroup or DeleteDirectoryItem and reads the tables back. Names
 * carry System.nanoTime() so rows from other runs don't match.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ParameterGroupActionsTest extends ServerTestBase {

    private static int parameter(String title) throws Exception {
        // A parameter of type 1; the key sql returns serves as its id.
        return sql("INSERT INTO contract_parameters_pref SET pt=1, title=?", title);
    }

    /** a new group of the name with the parameter as its member; its id */
    private static int group(String name, int pid) throws Exception {
        int gid = sql("INSERT INTO contract_parameter_group_name SET title=?", name);
        sql("INSERT INTO contract_parameter_group SET gid=?, pid=?", gid, pid);
        return gid;
    }

    @Test
    public void listDirectoryMode4ShowsTheGroupsAndTheMembersOfOne() throws Exception {
        String name = "g" + System.nanoTime();
        int p1 = parameter(name + "a"), p2 = parameter(name + "b");
        int gid = group(name, p1);
        sql("INSERT INTO contract (title, pgid) VALUES (?, ?)", name, gid);
        // One contract and two patterns point at the group, so the counts expected below are 1 and
        // 2.
        sql("INSERT INTO contract_pattern (title, pgid) VALUES (?, ?), (?, ?)", name, gid, name, gid);

        Document group = ok(call("admin", "ListDirectory", "mode", "4", "id", "" + gid));
        assertEquals(name, text(group, "/data/title/@title"));
        // Every parameter is listed in table2, with f1 telling membership: p1 is in the group and
        // p2 is not, giving 'true|false'.
        assertEquals("true|false", text(group, "/data/table2/data/row[@f0='" + p1 + "']/@f1") + "|"
            + text(group, "/data/table2/data/row[@f0='" + p2 + "']/@f1"));
        String row = "/data/table/data/row[@f0='" + gid + "']";
        assertEquals(name + "|1|2", text(group, row + "/@f1") + "|" + text(group, row + "/@contracts") + "|" + text(group, row + "/@patterns"));
        // No group has id -1, so the table of groups is left out entirely.
        assertNull(text(ok(call("admin", "ListDirectory", "mode", "4", "id", "-1")), "/data/table"));
    }

    @Test
    public void updateContractParamGroupSavesTheNameAndTheMembers() throws Exception {
        String name = "g" + System.nanoTime();
        int p1 = parameter(name + "a"), p2 = parameter(name + "b");
        // gid -1 creates a group; buf_pid and buf_en are read in pairs, so '1,0' makes only p1 a
        // member.
        ok(call("admin", "UpdateContractParamGroup", "gid", "-1", "name", name, "buf_pid", p1 + "," + p2, "buf_en", "1,0"));
        String gid = select("SELECT id FROM contract_parameter_group_name WHERE title=?", name);
        String members = "SELECT GROUP_CONCAT(pid) FROM contract_parameter_group WHERE gid=?";
        assertEquals("" + p1, select(members, gid));
        // The edit renames the group and rewrites its members from the flags, so '0,1' leaves only
        // p2.
        ok(call("admin", "UpdateContractParamGroup", "gid", gid, "name", name + "x", "buf_pid", p1 + "," + p2, "buf_en", "0,1"));
        assertEquals(name + "x", select("SELECT title FROM contract_parameter_group_name WHERE id=?", gid));
        assertEquals("" + p2, select(members, gid));
        // Without the buf_pid and buf_en lists the edit gets the error status.
        assertEquals("error", status(call("admin", "UpdateContractParamGroup", "gid", gid, "name", name)));
    }

    @Test
    public void deleteDirectoryItemDropsAnUnusedGroupInMode3OrWithItsMembersInMode4() throws Exception {
        String name = "g" + System.nanoTime();
        int gid = group(name, parameter(name));
        int contract = sql("INSERT INTO contract (title, pgid) VALUES (?, ?)", name, gid);
        // A contract still uses the group, so mode 4 answers with a message instead of deleting.
        assertEquals("message", status(call("admin", "DeleteDirectoryItem", "mode", "4", "id", "" + gid)));
        sql("UPDATE contract SET pgid=0 WHERE id=?", contract);
        int pattern = sql("INSERT INTO contract_pattern (title, pgid) VALUES (?, ?)", name, gid);
        // A pattern still uses the group, so mode 3 is refused the same way.
        assertEquals("message", status(call("admin", "DeleteDirectoryItem", "mode", "3", "id", "" + gid)));
        sql("DELETE FROM contract_pattern WHERE id=?", pattern);

        ok(call("admin", "DeleteDirectoryItem", "mode", "3", "id", "" + gid));
        // Mode 3 removed only the name row: no name is left and the member row is still there,
        // giving '0|1'.
        assertEquals("0|1", select("SELECT CONCAT((SELECT COUNT(*) FROM contract_parameter_group_name WHERE id=?), '|',"
            + " (SELECT COUNT(*) FROM contract_parameter_group WHERE gid=?))", gid, gid));
        // Mode 4 then drops the members, even though the name row is already gone.
        ok(call("admin", "DeleteDirectoryItem", "mode", "4", "id", "" + gid));
        assertEquals("0", select("SELECT COUNT(*) FROM contract_parameter_group WHERE gid=?", gid));
    }
}
