package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ContractGroupActionsTest extends ServerTestBase {

    @Test
    public void groupsAreEditedCountedAndClearedFromContracts() throws Exception {
        String title = "g" + System.nanoTime();
        ok(call("admin", "UpdateContractGroup", "id", "61", "title", title, "enable", "1", "editable", "0", "comment", "к"));
        assertEquals("error", status(call("admin", "UpdateContractGroup", "id", "63", "title", title)));
        assertEquals("error", status(call("admin", "DeleteContractGroup")));

        int cid = sql("INSERT INTO contract (title, gr) VALUES (?, ?)", title, (1L << 61) | 2);
        String row = "/data/table/data/row[@f0='61']";
        Document list = ok(call("admin", "GetContractGroupList", "contracts", "true"));
        assertEquals(title, text(list, row + "/@f2"));
        assertEquals("true", text(list, row + "/@f1"));
        assertEquals("false", text(list, row + "/@f3"));
        assertEquals("к", text(list, row + "/@f4"));
        int count = Integer.parseInt(text(list, row + "/@f5"));
        assertEquals(true, count >= 1);
        assertEquals("0", text(call("admin", "GetContractGroupList"), row + "/@f5"));

        ok(call("admin", "DeleteContractGroup", "groups", "61"));
        assertEquals(String.valueOf(count - 1), text(call("admin", "GetContractGroupList", "contracts", "true"), row + "/@f5"));
        assertEquals("2", select("SELECT gr FROM contract WHERE id=?", cid));
    }
}
