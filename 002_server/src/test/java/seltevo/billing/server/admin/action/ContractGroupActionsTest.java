/*
 * Tests the contract group admin actions, where a contract's groups are the bits of its gr value
 * and a group's id is its bit number. The list, update and delete actions are each called through
 * call and checked in the returned XML or in the tables.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ContractGroupActionsTest extends ServerTestBase {

    @Test
    public void contractGroupListShowsTheGroupsAndOnRequestTheirContracts() throws Exception {
        String title = "g" + System.nanoTime();
        // REPLACE with a fixed id lets repeated runs overwrite group 60 instead of failing on a
        // duplicate key.
        sql("REPLACE INTO contract_group (id, title, enable, editable, comment) VALUES (60, ?, 1, 0, 'к')", title);
        // (1L << 60) | 2 puts the contract in group 60 and also in group 1.
        sql("INSERT INTO contract (title, gr) VALUES (?, ?)", title, (1L << 60) | 2);
        String row = "/data/table/data/row[@f0='60']";
        Document list = ok(call("admin", "GetContractGroupList", "contracts", "true"));
        // The row columns f1 to f4 are enable, title, editable and comment, the flags shown as
        // true and false.
        assertEquals("true|" + title + "|false|к", text(list, row + "/@f1") + "|" + text(list, row + "/@f2") + "|"
            + text(list, row + "/@f3") + "|" + text(list, row + "/@f4"));
        // Other contracts may be in group 60 too, so the expected count is read from the table
        // rather than fixed.
        String count = select("SELECT COUNT(*) FROM contract WHERE gr & (1 << 60)");
        assertTrue(Integer.parseInt(count) >= 1);
        assertEquals(count, text(list, row + "/@f5"));
        // Without contracts=true the count column is 0.
        assertEquals("0", text(call("admin", "GetContractGroupList"), row + "/@f5"));
    }

    @Test
    public void updateContractGroupSavesAGroupOfTheBitsRange() throws Exception {
        String title = "g" + System.nanoTime();
        ok(call("admin", "UpdateContractGroup", "id", "61", "title", title, "enable", "1", "editable", "0", "comment", "к"));
        assertEquals(title + "|1|0|к", select("SELECT CONCAT_WS('|', title, enable, editable, comment) FROM contract_group WHERE id=61"));
        ok(call("admin", "UpdateContractGroup", "id", "61", "title", title));
        // An update without comment stores it as empty, so the pieces join to the title followed
        // by '|'.
        assertEquals(title + "|", select("SELECT CONCAT_WS('|', title, comment) FROM contract_group WHERE id=61"));
        // Group 63 is refused where 61 is accepted, as is an update without a title.
        assertEquals("error", status(call("admin", "UpdateContractGroup", "id", "63", "title", title)));
        assertEquals("error", status(call("admin", "UpdateContractGroup", "id", "61")));
    }

    @Test
    public void deleteContractGroupClearsItsBitFromTheContracts() throws Exception {
        int cid = sql("INSERT INTO contract (title, gr) VALUES (?, ?)", "g" + System.nanoTime(), (1L << 62) | 2);
        ok(call("admin", "DeleteContractGroup", "groups", "62"));
        // Deleting group 62 clears bit 62 and leaves only bit 1, so gr goes from (1L << 62) | 2 to
        // 2.
        assertEquals("2", select("SELECT gr FROM contract WHERE id=?", cid));
        assertEquals("error", status(call("admin", "DeleteContractGroup")));
    }
}
