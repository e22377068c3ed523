/*
 * Exercises the admin directory actions end to end. Each test inserts its own rows through sql,
 * using titles made unique with System.nanoTime, and calls an action as admin through call. It
 * then checks the XML reply with XPath through text, or reads the tables back through select.
 * Payment and charge type listings are checked against the flag column, ListDirectory,
 * UpdateDirectoryItem and DeleteDirectoryItem against their numbered modes, and PairsFromTable
 * against table editing and module config. Most assertions pick rows out by the ids the test
 * itself created, not by position or count.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class DirectoryActionsTest extends ServerTestBase {

    @Test
    public void paymentTypesAreListedByFlag() throws Exception {
        // The nanoTime suffix keeps titles apart across runs, and the e and f endings tell the
        // flag 0 row from the flag 1 row.
        String t = "t" + System.nanoTime();
        int editable = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 0, 0)", t + "e");
        int fixed = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 1, 0)", t + "f");
        // Without a flag parameter the test expects only flag 0 payment types, so the editable row
        // is listed and the fixed one is not; passing flag=1 lists the fixed one.
        Document payments = ok(call("admin", "GetPaymentTypes"));
        assertEquals(t + "e", text(payments, "/data/paymentTypes/el[@id='" + editable + "']/@title"));
        assertNull(text(payments, "/data/paymentTypes/el[@id='" + fixed + "']/@title"));
        assertEquals(t + "f", text(call("admin", "GetPaymentTypes", "flag", "1"), "/data/paymentTypes/el[@id='" + fixed + "']/@title"));
    }

    @Test
    public void chargeTypesAreListedByFlag() throws Exception {
        int charge = sql("INSERT INTO contract_charge_types (title, flag, type) VALUES (?, 1, 0)", "t" + System.nanoTime());
        // Charge types default the other way: a flag 1 row is listed with no parameter, and asking
        // for flag=0 leaves it out.
        assertEquals("" + charge, text(ok(call("admin", "GetChargeTypes")), "/data/chargeTypes/el[@id='" + charge + "']/@id"));
        assertNull(text(call("admin", "GetChargeTypes", "flag", "0"), "/data/chargeTypes/el[@id='" + charge + "']/@title"));
    }

    @Test
    public void directoryListListsTheTypesOrTheFixedOnes() throws Exception {
        String t = "t" + System.nanoTime();
        int editable = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 0, 0)", t + "e");
        int fixed = sql("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 1, 0)", t + "f");
        int charge = sql("INSERT INTO contract_charge_types (title, flag, type) VALUES (?, 1, 0)", t + "c");
        // The dir parameter picks the table; the unedit_ prefix narrows payment types to flag 1
        // rows, while the flag 1 charge type is listed under both the prefixed and plain names.
        assertEquals(t + "e", text(ok(call("admin", "DirectoryList", "dir", "contract_payment_types")), "/data/list/item[@id='" + editable + "']/@title"));
        Document unedit = call("admin", "DirectoryList", "dir", "unedit_contract_payment_types");
        assertEquals(t + "f", text(unedit, "/data/list/item[@id='" + fixed + "']/@title"));
        assertNull(text(unedit, "/data/list/item[@id='" + editable + "']/@title"));
        assertEquals(t + "c", text(call("admin", "DirectoryList", "dir", "unedit_contract_charge_types"), "/data/list/item[@id='" + charge + "']/@title"));
        assertEquals(t + "c", text(call("admin", "DirectoryList", "dir", "contract_charge_types"), "/data/list/item[@id='" + charge + "']/@title"));
    }

    @Test
    public void pairsFromTableEditsATableOrListsTheModuleCostTypes() throws Exception {
        String title = "s" + System.nanoTime();
        // The add command answers with the new row's id in /data/@id, which the rename and delete
        // calls reuse; with no command, or command=list, rows come back as items whose value is
        // the title.
        String id = text(ok(call("admin", "PairsFromTable", "table", "script", "command", "add", "title", title)), "/data/@id");
        assertEquals(title, text(call("admin", "PairsFromTable", "table", "script"), "/data/list/item[@id='" + id + "']/@value"));
        ok(call("admin", "PairsFromTable", "table", "script", "command", "rename", "id", id, "title", title + "x"));
        assertEquals(title + "x", text(call("admin", "PairsFromTable", "table", "script", "command", "list"), "/data/list/item[@id='" + id + "']/@value"));
        ok(call("admin", "PairsFromTable", "table", "script", "command", "delete", "id", id));
        assertNull(text(call("admin", "PairsFromTable", "table", "script"), "/data/list/item[@id='" + id + "']/@value"));

        // The module id falls between 100000 and 199999; a nanoTime ending in 04321 gives 104321.
        String mid = String.valueOf(100000 + System.nanoTime() % 100000);
        sql("INSERT INTO module_config (mid, config) VALUES (?, ?)", mid, "tariff_detail.cost_type.3=Минуты\ntariff_detail.cost_type.x=нет");
        // For tariff_detail_cost_type the pairs come from the module's config lines: suffix 3
        // becomes item id 3 with its value, the entry with suffix x is not listed, so no second
        // item exists.
        Document costs = ok(call("admin", "PairsFromTable", "mid", mid, "table", "tariff_detail_cost_type"));
        assertEquals("Минуты", text(costs, "/data/list/item[@id='3']/@value"));
        assertNull(text(costs, "/data/list/item[2]/@id"));
        // An unknown table name still gets an ok reply, but with no list element.
        assertNull(text(ok(call("admin", "PairsFromTable", "table", "no such table")), "/data/list"));
    }

    @Test
    public void listDirectoryListsEachMode() throws Exception {
        String t = "d" + System.nanoTime();
        // A type 1 row acts as a folder; the leaf and the payback row hang under it through up.
        int folder = sql("INSERT INTO contract_charge_types (title, type) VALUES (?, 1)", t + "f");
        int leaf = sql("INSERT INTO contract_charge_types (title, up, flag) VALUES (?, ?, 1)", t + "l", folder);
        int payback = sql("INSERT INTO contract_charge_types (title, up, payback) VALUES (?, ?, 1)", t + "p", folder);
        Document charges = ok(call("admin", "ListDirectory", "mode", "0"));
        String item = "/data/directory/item[@id='" + folder + "']/item[@id='" + leaf + "']";
        // Title, edit and type are joined so one assertion checks all three: the leaf's flag 1
        // shows as edit 1 and its type is 0.
        assertEquals(t + "l|1|0", text(charges, item + "/@title") + "|" + text(charges, item + "/@edit") + "|" + text(charges, item + "/@type"));
        // Mode 0 leaves out the row with payback set, anywhere in the tree.
        assertNull(text(charges, "//item[@id='" + payback + "']/@id"));

        int pfolder = sql("INSERT INTO contract_payment_types (title, type) VALUES (?, 1)", t + "pf");
        int pleaf = sql("INSERT INTO contract_payment_types (title, up) VALUES (?, ?)", t + "pl", pfolder);
        // Mode 1 nests payment types under their folder, while mode 9 lists leaves flat at the top
        // and drops the folder.
        assertEquals(t + "pl", text(ok(call("admin", "ListDirectory", "mode", "1")), "/data/directory/item[@id='" + pfolder + "']/item/@title"));
        Document leaves = ok(call("admin", "ListDirectory", "mode", "9"));
        assertEquals(t + "pl", text(leaves, "/data/directory/item[@id='" + pleaf + "']/@title"));
        assertNull(text(leaves, "//item[@id='" + pfolder + "']/@id"));

        int script = sql("INSERT INTO script (title) VALUES (?)", t);
        assertEquals(t, text(ok(call("admin", "ListDirectory", "mode", "15")), "/data/directory/item[@id='" + script + "']/@title"));
        int quarter = sql("INSERT INTO address_quarter (title) VALUES (?)", t);
        // Mode 8 with table=1 puts address quarters in rows under directory/data instead of items.
        assertEquals(t, text(ok(call("admin", "ListDirectory", "mode", "8", "table", "1")), "/data/directory/data/row[@id='" + quarter + "']/@title"));
        int pattern = sql("INSERT INTO contract_comment_patterns (title, pat) VALUES (?, '${title}')", t);
        // Mode 17 answers with table rows holding the id in f0, the title in f1 and the pattern in
        // f2; two calls fetch f1 and f2 for one joined check.
        assertEquals(t + "|${title}", text(ok(call("admin", "ListDirectory", "mode", "17")), "/data/table/data/row[@f0='" + pattern + "']/@f1")
            + "|" + text(call("admin", "ListDirectory", "mode", "17"), "/data/table/data/row[@f0='" + pattern + "']/@f2"));
        // Mode 10 yields no directory items.
        assertNull(text(ok(call("admin", "ListDirectory", "mode", "10")), "/data/directory/item"));
    }

    @Test
    public void updateDirectoryItemAddsAndEditsInEachKindOfDirectory() throws Exception {
        String t = "d" + System.nanoTime();
        int folder = sql("INSERT INTO contract_charge_types (title, type) VALUES (?, 1)", t + "f");
        // An add with id=new puts the row under the folder given by uid, and edit=1 is stored as
        // flag 1 with type 0.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", "" + folder, "title", t + "leaf", "edit", "1"));
        String leaf = select("SELECT id FROM contract_charge_types WHERE title=?", t + "leaf");
        String row = "SELECT CONCAT_WS('|', title, up, flag, type) FROM contract_charge_types WHERE id=?";
        assertEquals(t + "leaf|" + folder + "|1|0", select(row, leaf));
        // Editing without uid keeps the parent; leaving out edit resets flag to 0, and type=1
        // makes it a folder, so the row reads leaf2|folder|0|1.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", leaf, "title", t + "leaf2", "type", "1"));
        assertEquals(t + "leaf2|" + folder + "|0|1", select(row, leaf));
        // A uid of -1 makes the add create nothing.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "uid", "-1", "title", t + "none"));
        assertNull(select("SELECT id FROM contract_charge_types WHERE title=?", t + "none"));

        ok(call("admin", "UpdateDirectoryItem", "mode", "15", "id", "new", "title", t));
        String script = select("SELECT id FROM script WHERE title=?", t);
        ok(call("admin", "UpdateDirectoryItem", "mode", "15", "id", script, "title", t + "x"));
        assertEquals(t + "x", select("SELECT title FROM script WHERE id=?", script));

        int quarter = sql("INSERT INTO address_quarter (title) VALUES (?)", t);
        // Mode 8 also stores the gid parameter on the quarter.
        ok(call("admin", "UpdateDirectoryItem", "mode", "8", "id", "" + quarter, "title", t + "q", "gid", "5"));
        assertEquals(t + "q|5", select("SELECT CONCAT(title, '|', gid) FROM address_quarter WHERE id=?", quarter));

        // In mode 17 the pattern parameter fills the pat column, on add and on edit.
        ok(call("admin", "UpdateDirectoryItem", "mode", "17", "id", "new", "title", t, "pattern", "${title}"));
        String pattern = select("SELECT id FROM contract_comment_patterns WHERE title=?", t);
        assertEquals("${title}", select("SELECT pat FROM contract_comment_patterns WHERE id=?", pattern));
        ok(call("admin", "UpdateDirectoryItem", "mode", "17", "id", pattern, "title", t, "pattern", "${title}!"));
        assertEquals("${title}!", select("SELECT pat FROM contract_comment_patterns WHERE id=?", pattern));

        // Mode 3 answers with a message status, and a mode 15 add without a title fails with
        // error.
        assertEquals("message", status(call("admin", "UpdateDirectoryItem", "mode", "3", "id", "new", "title", t)));
        assertEquals("error", status(call("admin", "UpdateDirectoryItem", "mode", "15", "id", "new")));
    }

    @Test
    public void updateDirectoryItemMovesNodesIntoAFolderButNotIntoTheirOwnChildOrALeaf() throws Exception {
        String t = "d" + System.nanoTime();
        int f1 = sql("INSERT INTO contract_charge_types (title, type) VALUES (?, 1)", t + "f1");
        int f2 = sql("INSERT INTO contract_charge_types (title, type, up) VALUES (?, 1, ?)", t + "f2", f1);
        int leaf = sql("INSERT INTO contract_charge_types (title, up) VALUES (?, ?)", t + "leaf", f1);
        String up = "SELECT up FROM contract_charge_types WHERE id=?";
        // With update=move, id names the target folder and ids the rows to move; the title passed
        // with it does not rename the target.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "" + f2, "title", "-", "update", "move", "ids", "" + leaf));
        assertEquals("" + f2, select(up, leaf));
        // f2 is a child of f1, so moving f1 into f2 would form a loop and f1 keeps up 0.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "" + f2, "title", "-", "update", "move", "ids", "" + f1));
        assertEquals("0", select(up, f1));
        // A leaf is no folder, so moving f2 into it is refused and f2 stays under f1.
        ok(call("admin", "UpdateDirectoryItem", "mode", "0", "id", "" + leaf, "title", "-", "update", "move", "ids", "" + f2));
        assertEquals("" + f1, select(up, f2));
        assertEquals(t + "f2", select("SELECT title FROM contract_charge_types WHERE id=?", f2));
    }

    @Test
    public void deleteDirectoryItemDropsTheRowOfTheModesTable() throws Exception {
        String t = "d" + System.nanoTime();
        int script = sql("INSERT INTO script (title) VALUES (?)", t);
        int payment = sql("INSERT INTO contract_payment_types (title) VALUES (?)", t);
        // The mode picks the table a delete hits: 15 for scripts, 9 for payment types.
        ok(call("admin", "DeleteDirectoryItem", "mode", "15", "id", "" + script));
        ok(call("admin", "DeleteDirectoryItem", "mode", "9", "id", "" + payment));
        // Both counts are joined into one string, so 0|0 means both rows are gone.
        assertEquals("0|0", select("SELECT CONCAT((SELECT COUNT(*) FROM script WHERE id=?), '|',"
            + " (SELECT COUNT(*) FROM contract_payment_types WHERE id=?))", script, payment));
        // A delete without an id fails with error.
        assertEquals("error", status(call("admin", "DeleteDirectoryItem", "mode", "15")));
    }
}
