package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ParameterGroupActionsTest extends ServerTestBase {

    private static String newParameter(String title) throws Exception {
        ok(call("admin", "UpdateContractParameter", "pt", "1", "title", title));
        return text(call("admin", "ContractParameters"), "/data/table/data/row[@title='" + title + "']/@id");
    }

    @Test
    public void groupsAreEditedListedAndDeletedWhenUnused() throws Exception {
        String name = "g" + System.nanoTime();
        String p1 = newParameter(name + "a"), p2 = newParameter(name + "b");
        ok(call("admin", "UpdateContractParamGroup", "gid", "-1", "name", name, "buf_pid", p1 + "," + p2, "buf_en", "1,0"));
        String gid = text(call("admin", "ListDirectory", "mode", "4", "id", "0"), "/data/table/data/row[@f1='" + name + "']/@f0");

        Document group = ok(call("admin", "ListDirectory", "mode", "4", "id", gid));
        assertEquals(name, text(group, "/data/title/@title"));
        assertEquals("true", text(group, "/data/table2/data/row[@f0='" + p1 + "']/@f1"));
        assertEquals("false", text(group, "/data/table2/data/row[@f0='" + p2 + "']/@f1"));
        assertEquals("0", text(group, "/data/table/data/row[@f0='" + gid + "']/@contracts"));
        assertNull(text(ok(call("admin", "ListDirectory", "mode", "4", "id", "-1")), "/data/table"));
        assertEquals("error", status(call("admin", "UpdateContractParamGroup", "gid", gid, "name", name)));

        ok(call("admin", "UpdateContractParamGroup", "gid", gid, "name", name + "x", "buf_pid", p1 + "," + p2, "buf_en", "0,1"));
        group = call("admin", "ListDirectory", "mode", "4", "id", gid);
        assertEquals(name + "x", text(group, "/data/title/@title"));
        assertEquals("false", text(group, "/data/table2/data/row[@f0='" + p1 + "']/@f1"));
        assertEquals("true", text(group, "/data/table2/data/row[@f0='" + p2 + "']/@f1"));

        // a group in use by a contract or a pattern stays
        sql("INSERT INTO contract (title, pgid) VALUES (?, ?)", name, gid);
        group = call("admin", "ListDirectory", "mode", "4", "id", gid);
        assertEquals("1", text(group, "/data/table/data/row[@f0='" + gid + "']/@contracts"));
        assertEquals("message", status(call("admin", "DeleteDirectoryItem", "mode", "4", "id", gid)));
        sql("UPDATE contract SET pgid=0 WHERE title=?", name);
        sql("INSERT INTO contract_pattern (title, pgid) VALUES (?, ?)", name, gid);
        assertEquals("1", text(call("admin", "ListDirectory", "mode", "4", "id", gid), "/data/table/data/row[@f0='" + gid + "']/@patterns"));
        assertEquals("message", status(call("admin", "DeleteDirectoryItem", "mode", "3", "id", gid)));
        sql("DELETE FROM contract_pattern WHERE title=?", name);

        // mode 3 drops the name only, mode 4 its members too
        ok(call("admin", "DeleteDirectoryItem", "mode", "3", "id", gid));
        assertNull(text(call("admin", "ListDirectory", "mode", "4", "id", "0"), "/data/table/data/row[@f0='" + gid + "']/@f0"));
        assertEquals("1", select("SELECT count(*) FROM contract_parameter_group WHERE gid=?", gid));
        ok(call("admin", "DeleteDirectoryItem", "mode", "4", "id", gid));
        assertEquals("0", select("SELECT count(*) FROM contract_parameter_group WHERE gid=?", gid));
    }
}
