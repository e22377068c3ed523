package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ContractParameterActionsTest extends ServerTestBase {

    /** a new parameter of type pt; its id */
    private static String newParameter(int pt, String title) throws Exception {
        ok(call("admin", "UpdateContractParameter", "pt", String.valueOf(pt), "title", title, "script", "a=1\nb=2",
            "read", "true", "history", "true"));
        return text(call("admin", "ContractParameters", "type", String.valueOf(pt)), "/data/table/data/row[@title='" + title + "']/@id");
    }

    private static int newContract() throws Exception {
        return sql("INSERT INTO contract (title) VALUES (?)", "c" + System.nanoTime());
    }

    @Test
    public void parametersAreCreatedEditedMovedAndDeleted() throws Exception {
        String a = "pa" + System.nanoTime(), b = "pb" + System.nanoTime();
        String idA = newParameter(1, a);
        String idB = newParameter(7, b);

        Document one = ok(call("admin", "ContractParameter", "id", idA));
        assertEquals("1", text(one, "/data/parameter/@pt"));
        assertEquals("true", text(one, "/data/parameter/@read"));
        assertEquals("false", text(one, "/data/parameter/@write"));
        assertEquals("b=2", text(one, "/data/parameter/script/row[2]"));
        assertEquals("Список", text(call("admin", "ContractParameters"), "/data/table/data/row[@id='" + idB + "']/@type"));

        ok(call("admin", "UpdateContractParameter", "id", idA, "title", a + "x", "write", "true"));
        one = ok(call("admin", "ContractParameter", "id", idA));
        assertEquals(a + "x", text(one, "/data/parameter/@title"));
        assertEquals("true", text(one, "/data/parameter/@write"));
        assertEquals("false", text(one, "/data/parameter/@read"));
        assertEquals("error", status(call("admin", "ContractParameter", "id", "0")));

        // b was added after a: moving b up puts it before a
        ok(call("admin", "Move", "id", idB, "direction", "0"));
        Document list = call("admin", "ContractParameters");
        assertEquals(idA, text(list, "/data/table/data/row[@id='" + idB + "']/following-sibling::row[1]/@id"));

        int cid = newContract();
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val) VALUES (?, ?, 1)", cid, Integer.parseInt(idB));
        sql("INSERT INTO contract_parameter_log (cid, pid, value) VALUES (?, ?, 'v')", cid, Integer.parseInt(idB));
        ok(call("admin", "DeleteContractParameter", "id", idB));
        assertNull(text(call("admin", "ContractParameters"), "/data/table/data/row[@id='" + idB + "']/@id"));
        assertNull(text(call("admin", "GetCustomListValue", "pid", idB), "/data/table/data/row/@contract_id"));
    }

    @Test
    public void listValuesAreKeptWhileUsed() throws Exception {
        String pid = newParameter(7, "l" + System.nanoTime());
        String mpid = newParameter(11, "m" + System.nanoTime());
        assertEquals(pid, text(call("admin", "ListParamsInfo"), "/data/params/item[@id='" + pid + "']/@id"));
        assertEquals(mpid, text(call("admin", "MultiListParamsInfo"), "/data/multiParams/item[@id='" + mpid + "']/@id"));
        assertNull(text(call("admin", "MultiListParamsInfo"), "/data/multiParams/item[@id='" + pid + "']/@id"));

        ok(call("admin", "UpdateListValue", "id", "0", "pid", pid, "title", "красный"));
        ok(call("admin", "UpdateMultiListValue", "id", "0", "pid", mpid, "title", "синий"));
        String id = text(call("admin", "ListValues", "pid", pid), "/data/values/item[@title='красный']/@id");
        String mid = text(call("admin", "MultiListValues", "pid", mpid), "/data/values/item[@title='синий']/@id");
        ok(call("admin", "UpdateListValue", "id", id, "pid", pid, "title", "алый"));
        assertEquals(id, text(call("admin", "ListValues", "pid", pid), "/data/values/item[@title='алый']/@id"));
        assertEquals("error", status(call("admin", "UpdateListValue", "id", "0", "pid", pid, "title", "")));
        assertEquals("error", status(call("admin", "MultiListValues")));
        assertNull(text(ok(call("admin", "ListValues")), "/data/values/item/@id"));

        int cid = newContract();
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val) VALUES (?, ?, ?)", cid, Integer.parseInt(pid), Integer.parseInt(id));
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val) VALUES (?, ?, ?)", cid, Integer.parseInt(mpid), Integer.parseInt(mid));
        assertEquals("message", status(call("admin", "DeleteListValue", "id", id)));
        assertEquals("message", status(call("admin", "DeleteMultiListValue", "id", mid)));

        sql("DELETE FROM contract_parameter_type_7 WHERE cid=?", cid);
        sql("DELETE FROM contract_parameter_type_multilist_item WHERE cid=?", cid);
        ok(call("admin", "DeleteListValue", "id", id));
        ok(call("admin", "DeleteMultiListValue", "id", mid));
        assertNull(text(call("admin", "ListValues", "pid", pid), "/data/values/item/@id"));
        assertNull(text(call("admin", "MultiListValues", "pid", mpid), "/data/values/item/@id"));
    }

    @Test
    public void customValuesBecomeListValuesOrAreDeleted() throws Exception {
        String pid = newParameter(7, "l" + System.nanoTime());
        String mpid = newParameter(11, "m" + System.nanoTime());
        int c1 = newContract(), c2 = newContract();
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (?, ?, 0, 'свой'), (?, ?, 0, 'чужой')",
            c1, Integer.parseInt(pid), c2, Integer.parseInt(pid));
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'x'), (?, ?, 0, 'y')",
            c1, Integer.parseInt(mpid), c2, Integer.parseInt(mpid));

        Document custom = ok(call("admin", "GetCustomListValue", "pid", pid));
        assertEquals("свой", text(custom, "/data/table/data/row[@contract_id='" + c1 + "']/@custom_value"));
        assertTrue(text(custom, "/data/table/data/row[@contract_id='" + c1 + "']/@contract_title").startsWith("c"));
        assertEquals("y", text(ok(call("admin", "GetCustomMultiListValue", "pid", mpid)), "/data/table/data/row[@contract_id='" + c2 + "']/@custom_value"));

        // a new value from the custom text: the contract now has it and no custom value
        ok(call("admin", "UpdateListCustomValue", "id", "0", "pid", pid, "title", "Свой", "customValue", "свой"));
        String id = text(call("admin", "ListValues", "pid", pid), "/data/values/item[@title='Свой']/@id");
        assertNull(text(call("admin", "GetCustomListValue", "pid", pid), "/data/table/data/row[@contract_id='" + c1 + "']/@custom_value"));
        ok(call("admin", "DeleteListCustomValue", "pid", pid, "customValue", "чужой"));
        assertNull(text(call("admin", "GetCustomListValue", "pid", pid), "/data/table/data/row/@contract_id"));
        assertEquals("message", status(call("admin", "DeleteListValue", "id", id)));
        assertEquals("message", status(call("admin", "DeleteListCustomValue", "pid", pid)));

        ok(call("admin", "UpdateMultiListCustomValue", "id", "0", "pid", mpid, "title", "X", "customValue", "x"));
        String mid = text(call("admin", "MultiListValues", "pid", mpid), "/data/values/item[@title='X']/@id");
        assertEquals("message", status(call("admin", "DeleteMultiListValue", "id", mid)));
        // c1 has value mid already: its custom value 'y' would give it the value twice
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'y')", c1, Integer.parseInt(mpid));
        assertEquals("message", status(call("admin", "UpdateMultiListCustomValue", "id", mid, "pid", mpid, "customValue", "y")));
        ok(call("admin", "DeleteMultiListCustomValue", "pid", mpid, "customValue", "y"));
        assertNull(text(call("admin", "GetCustomMultiListValue", "pid", mpid), "/data/table/data/row/@contract_id"));
    }
}
