package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class DirectoryActionsTest extends ServerTestBase {

    @Test
    public void paymentAndChargeTypesAreListedByFlag() throws Exception {
        String t = "t" + System.nanoTime();
        int editable = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 0, 0)", t + "e");
        int fixed = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 1, 0)", t + "f");
        int charge = sql("INSERT INTO contract_charge_types (title, flag, type) VALUES (?, 1, 0)", t + "c");

        Document payments = ok(call("admin", "GetPaymentTypes"));
        assertEquals(t + "e", text(payments, "/data/paymentTypes/el[@id='" + editable + "']/@title"));
        assertNull(text(payments, "/data/paymentTypes/el[@id='" + fixed + "']/@title"));
        assertEquals(t + "f", text(call("admin", "GetPaymentTypes", "flag", "1"), "/data/paymentTypes/el[@id='" + fixed + "']/@title"));
        assertEquals(t + "c", text(ok(call("admin", "GetChargeTypes")), "/data/chargeTypes/el[@id='" + charge + "']/@title"));
        assertNull(text(call("admin", "GetChargeTypes", "flag", "0"), "/data/chargeTypes/el[@id='" + charge + "']/@title"));

        assertEquals(t + "e", text(ok(call("admin", "DirectoryList", "dir", "contract_payment_types")), "/data/list/item[@id='" + editable + "']/@title"));
        Document unedit = call("admin", "DirectoryList", "dir", "unedit_contract_payment_types");
        assertEquals(t + "f", text(unedit, "/data/list/item[@id='" + fixed + "']/@title"));
        assertNull(text(unedit, "/data/list/item[@id='" + editable + "']/@title"));
        assertEquals(t + "c", text(call("admin", "DirectoryList", "dir", "unedit_contract_charge_types"), "/data/list/item[@id='" + charge + "']/@title"));
    }

    @Test
    public void pairsFromTableEditsATableOrListsTheModuleCostTypes() throws Exception {
        String title = "s" + System.nanoTime();
        String id = text(ok(call("admin", "PairsFromTable", "table", "script", "command", "add", "title", title)), "/data/@id");
        assertEquals(title, text(call("admin", "PairsFromTable", "table", "script"), "/data/list/item[@id='" + id + "']/@value"));
        ok(call("admin", "PairsFromTable", "table", "script", "command", "rename", "id", id, "title", title + "x"));
        assertEquals(title + "x", text(call("admin", "PairsFromTable", "table", "script", "command", "list"), "/data/list/item[@id='" + id + "']/@value"));
        ok(call("admin", "PairsFromTable", "table", "script", "command", "delete", "id", id));
        assertNull(text(call("admin", "PairsFromTable", "table", "script"), "/data/list/item[@id='" + id + "']/@value"));

        String mid = String.valueOf(100000 + System.nanoTime() % 100000);
        sql("INSERT INTO module_config (mid, config) VALUES (?, ?)", mid, "tariff_detail.cost_type.3=Минуты\ntariff_detail.cost_type.x=нет");
        Document costs = ok(call("admin", "PairsFromTable", "mid", mid, "table", "tariff_detail_cost_type"));
        assertEquals("Минуты", text(costs, "/data/list/item[@id='3']/@value"));
        assertNull(text(costs, "/data/list/item[2]/@id"));
        assertNull(text(ok(call("admin", "PairsFromTable", "table", "no such table")), "/data/list"));
    }

    /** the id of the item of this title that ListDirectory lists under the mode */
    private static String itemId(String mode, String title) throws Exception {
        return text(call("admin", "ListDirectory", "mode", mode), "//item[@title='" + title + "']/@id");
    }

    @Test
    public void treeDirectoriesAreEditedAndMoved() throws Exception {
        String t = "d" + System.nanoTime();
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", "0", "type", "1", "title", t + "f1"));
        String f1 = itemId("0", t + "f1");
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", f1, "type", "1", "title", t + "f2"));
        String f2 = itemId("0", t + "f2");
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", f1, "title", t + "leaf"));
        String leaf = itemId("0", t + "leaf");
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", "-1", "title", t + "none"));
        assertNull(itemId("0", t + "none"));
        sql("INSERT INTO contract_charge_types (title, up, payback) VALUES (?, ?, 1)", t + "payback", Integer.parseInt(f1));
        assertNull(itemId("0", t + "payback"));

        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", leaf, "title", t + "leaf2", "edit", "1"));
        Document tree = call("admin", "ListDirectory", "mode", "0");
        assertEquals("1", text(tree, "/data/directory/item[@id='" + f1 + "']/item[@id='" + leaf + "']/@edit"));
        assertEquals(t + "leaf2", text(tree, "//item[@id='" + leaf + "']/@title"));

        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", f2, "title", t + "f2", "type", "1", "update", "move", "ids", leaf));
        assertEquals(leaf, text(call("admin", "ListDirectory", "mode", "0"), "//item[@id='" + f2 + "']/item/@id"));
        // a folder does not move under its own child, nothing moves under a leaf
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", f2, "title", "-", "update", "move", "ids", f1));
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", leaf, "title", "-", "update", "move", "ids", f2));
        tree = call("admin", "ListDirectory", "mode", "0");
        assertEquals(f1, text(tree, "/data/directory/item[@id='" + f1 + "']/@id"));
        assertEquals(f2, text(tree, "/data/directory/item[@id='" + f1 + "']/item[@id='" + f2 + "']/@id"));

        ok(call("admin", "UpdateDirectoryItem", "mode", "1", "id", "new", "uid", "0", "type", "1", "title", t + "pf"));
        ok(call("admin", "UpdateDirectoryItem", "mode", "1", "id", "new", "uid", itemId("1", t + "pf"), "title", t + "pl"));
        assertEquals(t + "pl", text(call("admin", "ListDirectory", "mode", "1"), "//item[@title='" + t + "pf']/item/@title"));
        assertNull(itemId("9", t + "pf"));
        assertEquals(t + "pl", text(call("admin", "ListDirectory", "mode", "9"), "/data/directory/item[@title='" + t + "pl']/@title"));
        ok(call("admin", "DeleteDirectoryItem", "mode", "1", "id", itemId("9", t + "pl")));
        assertNull(itemId("9", t + "pl"));
    }

    @Test
    public void plainDirectoriesAreEditedAndDeleted() throws Exception {
        String t = "d" + System.nanoTime();
        ok(call("admin", "UpdateDirectoryItem", "mode", "15", "id", "new", "title", t));
        String id = itemId("15", t);
        ok(call("admin", "UpdateDirectoryItem", "mode", "15", "id", id, "title", t + "x"));
        assertEquals(id, itemId("15", t + "x"));
        ok(call("admin", "DeleteDirectoryItem", "mode", "15", "id", id));
        assertNull(itemId("15", t + "x"));
        assertEquals("message", status(call("admin", "UpdateDirectoryItem", "mode", "3", "id", "new", "title", t)));
        assertEquals("error", status(call("admin", "DeleteDirectoryItem", "mode", "15")));
        assertNull(text(ok(call("admin", "ListDirectory", "mode", "10")), "/data/directory/item"));

        ok(call("admin", "UpdateDirectoryItem", "mode", "8", "id", "new", "title", t));
        String quarter = itemId("8", t);
        ok(call("admin", "UpdateDirectoryItem", "mode", "8", "id", quarter, "title", t + "q", "gid", "5"));
        assertEquals(quarter, text(call("admin", "ListDirectory", "mode", "8", "table", "1"), "/data/directory/data/row[@title='" + t + "q']/@id"));
        ok(call("admin", "DeleteDirectoryItem", "mode", "8", "id", quarter));

        ok(call("admin", "UpdateDirectoryItem", "mode", "17", "id", "new", "title", t, "pattern", "${title}"));
        String row = "/data/table/data/row[@f1='" + t + "']";
        String pat = text(call("admin", "ListDirectory", "mode", "17"), row + "/@f0");
        assertEquals("${title}", text(call("admin", "ListDirectory", "mode", "17"), row + "/@f2"));
        ok(call("admin", "UpdateDirectoryItem", "mode", "17", "id", pat, "title", t, "pattern", "${title}!"));
        assertEquals("${title}!", text(call("admin", "ListDirectory", "mode", "17"), row + "/@f2"));
    }
}
