/*
 * Tests the admin actions over contract parameters and their value lists, for the single list type
 * 7 and the multilist type 11. Helpers insert parameters, contracts and list values straight into
 * the tables, and each test calls an action and checks the XML or the rows. The custom-value tests
 * cover contracts whose row has val 0 and a free text in custom_value, and the actions that list
 * such texts, convert them into real list values or delete them.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ContractParameterActionsTest extends ServerTestBase {

    /** a new parameter of type pt with flags history and read; its id */
    private static int parameter(int pt) throws Exception {
        // flags=5 reads back as read and history without write; the script has two lines, read
        // back as separate rows.
        return sql("INSERT INTO contract_parameters_pref SET pt=?, title=?, script='a=1\nb=2', flags=5", pt, "p" + System.nanoTime());
    }

    private static int contract() throws Exception {
        return sql("INSERT INTO contract (title) VALUES (?)", "c" + System.nanoTime());
    }

    private static int listValue(int pid, String title) throws Exception {
        return sql("INSERT INTO contract_parameter_type_7_values SET pid=?, title=?", pid, title);
    }

    private static int multiListValue(int pid, String title) throws Exception {
        return sql("INSERT INTO contract_parameter_type_multilist_values SET pid=?, title=?", pid, title);
    }

    /** the contract's values of the parameter in the table, as val:custom_value by val */
    private static String items(String table, int cid, int pid) throws Exception {
        // GROUP_CONCAT yields NULL when the contract has no rows, which the delete tests check
        // with assertNull; a NULL custom_value shows as '-'; for example, one row with val 12 and
        // no text gives "12:-".
        return select("SELECT GROUP_CONCAT(CONCAT(val, ':', IFNULL(custom_value, '-')) ORDER BY val) FROM contract_parameter_type_"
            + table + " WHERE cid=? AND pid=?", cid, pid);
    }

    @Test
    public void contractParametersListsTheParametersOfAType() throws Exception {
        int list = parameter(7), text = parameter(1);
        Document all = ok(call("admin", "ContractParameters"));
        // A type 7 parameter is shown by its type name; flags 5 reads as read true, write false,
        // history true.
        assertEquals("Список|true|false|true", text(all, "/data/table/data/row[@id='" + list + "']/@type") + "|"
            + text(all, "/data/table/data/row[@id='" + list + "']/@read") + "|" + text(all, "/data/table/data/row[@id='" + list + "']/@write")
            + "|" + text(all, "/data/table/data/row[@id='" + list + "']/@history"));
        Document texts = ok(call("admin", "ContractParameters", "type", "1"));
        assertEquals("Текст", text(texts, "/data/table/data/row[@id='" + text + "']/@type"));
        // Filtering by type 1 leaves out the type 7 parameter.
        assertNull(text(texts, "/data/table/data/row[@id='" + list + "']/@id"));
    }

    @Test
    public void contractParameterShowsOne() throws Exception {
        int id = parameter(1);
        Document one = ok(call("admin", "ContractParameter", "id", "" + id));
        assertEquals("1|true|false|true", text(one, "/data/parameter/@pt") + "|" + text(one, "/data/parameter/@read") + "|"
            + text(one, "/data/parameter/@write") + "|" + text(one, "/data/parameter/@history"));
        // The script is split at newlines into rows, row[2] being its second line.
        assertEquals("b=2", text(one, "/data/parameter/script/row[2]"));
        // Id 0 names no parameter, which is an error.
        assertEquals("error", status(call("admin", "ContractParameter", "id", "0")));
    }

    @Test
    public void updateContractParameterCreatesAndEdits() throws Exception {
        String title = "p" + System.nanoTime();
        ok(call("admin", "UpdateContractParameter", "pt", "7", "title", title, "script", "a=1", "read", "true", "history", "true"));
        String id = select("SELECT id FROM contract_parameters_pref WHERE title=?", title);
        String row = "SELECT CONCAT_WS('|', pt, title, script, flags, sort > 0) FROM contract_parameters_pref WHERE id=?";
        // Read plus history are stored as flags 5, and a new parameter gets a positive sort value.
        assertEquals("7|" + title + "|a=1|5|1", select(row, id));
        ok(call("admin", "UpdateContractParameter", "id", id, "pt", "1", "title", title + "x", "write", "true"));
        // The edit kept pt 7 despite pt=1, cleared the script because none was sent, and stored
        // write alone as flags 2.
        assertEquals("7|" + title + "x||2|1", select(row, id));
        // An edit without a title is an error.
        assertEquals("error", status(call("admin", "UpdateContractParameter", "id", id)));
    }

    @Test
    public void moveSwapsAParameterWithItsNeighbour() throws Exception {
        int a = parameter(1), b = parameter(1);
        // Both parameters are placed at the two highest sort values, so they are neighbours no
        // matter what other parameters exist.
        int sort = Integer.parseInt(select("SELECT MAX(sort) FROM contract_parameters_pref")) + 1;
        sql("UPDATE contract_parameters_pref SET sort=? WHERE id=?", sort, a);
        sql("UPDATE contract_parameters_pref SET sort=? WHERE id=?", sort + 1, b);
        // Direction 0 swaps b with the parameter above it, so b takes a's sort value and a takes
        // b's.
        ok(call("admin", "Move", "id", "" + b, "direction", "0"));
        assertEquals(sort + "|" + (sort + 1), select("SELECT CONCAT((SELECT sort FROM contract_parameters_pref WHERE id=?), '|',"
            + " (SELECT sort FROM contract_parameters_pref WHERE id=?))", b, a));
        // Direction 1 swaps it back down, so b returns to sort + 1.
        ok(call("admin", "Move", "id", "" + b, "direction", "1"));
        assertEquals("" + (sort + 1), select("SELECT sort FROM contract_parameters_pref WHERE id=?", b));
        assertEquals("error", status(call("admin", "Move", "direction", "1")));
    }

    @Test
    public void deleteContractParameterDropsItsValuesAndLog() throws Exception {
        int pid = parameter(7), cid = contract();
        int value = listValue(pid, "v");
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val) VALUES (?, ?, ?)", cid, pid, value);
        sql("INSERT INTO contract_parameter_log (cid, pid, value) VALUES (?, ?, 'v')", cid, pid);
        // Deleting the parameter also removes its contract values, its list values and its log
        // rows, so all four counts are 0.
        ok(call("admin", "DeleteContractParameter", "id", "" + pid));
        assertEquals("0|0|0|0", select("SELECT CONCAT_WS('|', (SELECT COUNT(*) FROM contract_parameters_pref WHERE id=?),"
            + " (SELECT COUNT(*) FROM contract_parameter_type_7 WHERE pid=?), (SELECT COUNT(*) FROM contract_parameter_type_7_values WHERE pid=?),"
            + " (SELECT COUNT(*) FROM contract_parameter_log WHERE pid=?))", pid, pid, pid, pid));
    }

    @Test
    public void listParamsInfoListsTheListParameters() throws Exception {
        int pid = parameter(7), mpid = parameter(11);
        Document info = ok(call("admin", "ListParamsInfo"));
        // Only type 7 parameters are listed here, and only type 11 in MultiListParamsInfo.
        assertEquals("" + pid, text(info, "/data/params/item[@id='" + pid + "']/@id"));
        assertNull(text(info, "/data/params/item[@id='" + mpid + "']/@id"));
    }

    @Test
    public void multiListParamsInfoListsTheMultiListParameters() throws Exception {
        int pid = parameter(7), mpid = parameter(11);
        Document info = ok(call("admin", "MultiListParamsInfo"));
        assertEquals("" + mpid, text(info, "/data/multiParams/item[@id='" + mpid + "']/@id"));
        assertNull(text(info, "/data/multiParams/item[@id='" + pid + "']/@id"));
    }

    @Test
    public void listValuesOfAParameter() throws Exception {
        int pid = parameter(7);
        int id = listValue(pid, "красный");
        // A value of another parameter, which must not appear in the list.
        listValue(parameter(7), "чужой");
        Document values = ok(call("admin", "ListValues", "pid", "" + pid));
        assertEquals("красный", text(values, "/data/values/item[@id='" + id + "']/@title"));
        assertEquals(1, size(values, "/data/values/item"));
        // Without pid the single list answers with an empty list, while the multilist action below
        // fails with an error.
        assertNull(text(ok(call("admin", "ListValues")), "/data/values/item/@id"));
    }

    @Test
    public void multiListValuesOfAParameter() throws Exception {
        int pid = parameter(11);
        int id = multiListValue(pid, "синий");
        multiListValue(parameter(11), "чужой");
        Document values = ok(call("admin", "MultiListValues", "pid", "" + pid));
        assertEquals("синий", text(values, "/data/values/item[@id='" + id + "']/@title"));
        assertEquals(1, size(values, "/data/values/item"));
        assertEquals("error", status(call("admin", "MultiListValues")));
    }

    @Test
    public void updateListValueAddsAndRenames() throws Exception {
        int pid = parameter(7);
        // Id 0 inserts a new value; a real id renames that value in place, so the parameter still
        // has one value.
        ok(call("admin", "UpdateListValue", "id", "0", "pid", "" + pid, "title", "красный"));
        String id = select("SELECT id FROM contract_parameter_type_7_values WHERE pid=? AND title='красный'", pid);
        ok(call("admin", "UpdateListValue", "id", id, "pid", "" + pid, "title", "алый"));
        assertEquals(id + ":алый", select("SELECT GROUP_CONCAT(CONCAT(id, ':', title)) FROM contract_parameter_type_7_values WHERE pid=?", pid));
        // An empty title is refused.
        assertEquals("error", status(call("admin", "UpdateListValue", "id", "0", "pid", "" + pid, "title", "")));
    }

    @Test
    public void updateMultiListValueAddsAndRenames() throws Exception {
        int pid = parameter(11);
        ok(call("admin", "UpdateMultiListValue", "id", "0", "pid", "" + pid, "title", "синий"));
        String id = select("SELECT id FROM contract_parameter_type_multilist_values WHERE pid=? AND title='синий'", pid);
        ok(call("admin", "UpdateMultiListValue", "id", id, "pid", "" + pid, "title", "голубой"));
        assertEquals(id + ":голубой", select("SELECT GROUP_CONCAT(CONCAT(id, ':', title)) FROM contract_parameter_type_multilist_values WHERE pid=?", pid));
        // A new value without pid is refused.
        assertEquals("error", status(call("admin", "UpdateMultiListValue", "id", "0", "title", "x")));
    }

    @Test
    public void deleteListValueIsRefusedWhileUsed() throws Exception {
        int pid = parameter(7), cid = contract();
        int id = listValue(pid, "красный");
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val) VALUES (?, ?, ?)", cid, pid, id);
        // The value is refused while a contract has it, and deleted once no contract does.
        assertEquals("message", status(call("admin", "DeleteListValue", "id", "" + id)));
        sql("DELETE FROM contract_parameter_type_7 WHERE cid=?", cid);
        ok(call("admin", "DeleteListValue", "id", "" + id));
        assertEquals("0", select("SELECT COUNT(*) FROM contract_parameter_type_7_values WHERE id=?", id));
    }

    @Test
    public void deleteMultiListValueIsRefusedWhileUsed() throws Exception {
        int pid = parameter(11), cid = contract();
        int id = multiListValue(pid, "синий");
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val) VALUES (?, ?, ?)", cid, pid, id);
        assertEquals("message", status(call("admin", "DeleteMultiListValue", "id", "" + id)));
        sql("DELETE FROM contract_parameter_type_multilist_item WHERE cid=?", cid);
        ok(call("admin", "DeleteMultiListValue", "id", "" + id));
        assertEquals("0", select("SELECT COUNT(*) FROM contract_parameter_type_multilist_values WHERE id=?", id));
    }

    @Test
    public void customListValuesAreTheContractsOwnTexts() throws Exception {
        int pid = parameter(7), c1 = contract(), c2 = contract();
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (?, ?, 0, 'свой'), (?, ?, ?, NULL)",
            c1, pid, c2, pid, listValue(pid, "v"));
        Document custom = ok(call("admin", "GetCustomListValue", "pid", "" + pid));
        assertEquals("свой", text(custom, "/data/table/data/row[@contract_id='" + c1 + "']/@custom_value"));
        // Only rows with val 0 carry a custom text; c2's row with a real value and no text is left
        // out, hence a single row.
        assertTrue(text(custom, "/data/table/data/row[@contract_id='" + c1 + "']/@contract_title").startsWith("c"));
        assertEquals(1, size(custom, "/data/table/data/row"));
    }

    @Test
    public void customMultiListValuesAreTheContractsOwnTexts() throws Exception {
        int pid = parameter(11), c1 = contract(), c2 = contract();
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'x'), (?, ?, 0, 'y'), (?, ?, ?, NULL)",
            c1, pid, c2, pid, c2, pid, multiListValue(pid, "v"));
        Document custom = ok(call("admin", "GetCustomMultiListValue", "pid", "" + pid));
        assertEquals("y", text(custom, "/data/table/data/row[@contract_id='" + c2 + "']/@custom_value"));
        // Both of c2's texts are listed, one row each, while its row with a real value is not.
        assertEquals(2, size(custom, "/data/table/data/row"));
    }

    @Test
    public void updateListCustomValueTurnsTheTextIntoAListValue() throws Exception {
        int pid = parameter(7), c1 = contract(), c2 = contract();
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (?, ?, 0, 'свой'), (?, ?, 0, 'чужой')", c1, pid, c2, pid);
        // Id 0 with a title creates a new list value and moves every contract whose text equals
        // customValue onto it, clearing the text; c2's other text stays.
        ok(call("admin", "UpdateListCustomValue", "id", "0", "pid", "" + pid, "title", "Свой", "customValue", "свой"));
        String id = select("SELECT id FROM contract_parameter_type_7_values WHERE pid=? AND title='Свой'", pid);
        assertEquals(id + ":-", items("7", c1, pid));
        assertEquals("0:чужой", items("7", c2, pid));
        int other = listValue(pid, "Чужой");
        // With an existing id the contracts move onto that value, and the title sent is not
        // applied to it.
        ok(call("admin", "UpdateListCustomValue", "id", "" + other, "pid", "" + pid, "title", "x", "customValue", "чужой"));
        assertEquals(other + ":-", items("7", c2, pid));
        assertEquals("Чужой", select("SELECT title FROM contract_parameter_type_7_values WHERE id=?", other));
        // Without id and title the call is an error.
        assertEquals("error", status(call("admin", "UpdateListCustomValue", "pid", "" + pid, "customValue", "x")));
    }

    @Test
    public void updateMultiListCustomValueRefusesToGiveAContractAValueTwice() throws Exception {
        int pid = parameter(11), c1 = contract(), c2 = contract();
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'x'), (?, ?, 0, 'y')", c1, pid, c2, pid);
        ok(call("admin", "UpdateMultiListCustomValue", "id", "0", "pid", "" + pid, "title", "X", "customValue", "x"));
        String id = select("SELECT id FROM contract_parameter_type_multilist_values WHERE pid=? AND title='X'", pid);
        assertEquals(id + ":-", items("multilist_item", c1, pid));
        assertEquals("0:y", items("multilist_item", c2, pid));
        // c1 has value id already: its custom value 'y' would give it the value twice
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'y')", c1, pid);
        // The refusal is a message, and c2's text is left unchanged too, so nothing is converted.
        assertEquals("message", status(call("admin", "UpdateMultiListCustomValue", "id", id, "pid", "" + pid, "customValue", "y")));
        assertEquals("0:y", items("multilist_item", c2, pid));
    }

    @Test
    public void deleteListCustomValueDropsTheTextFromEveryContract() throws Exception {
        int pid = parameter(7), c1 = contract(), c2 = contract();
        int value = listValue(pid, "v");
        sql("INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (?, ?, 0, 'чужой'), (?, ?, ?, 'чужой')", c1, pid, c2, pid, value);
        ok(call("admin", "DeleteListCustomValue", "pid", "" + pid, "customValue", "чужой"));
        // Only rows with val 0 and that text are deleted; c2 keeps the same text alongside its
        // real value.
        assertNull(items("7", c1, pid));
        assertEquals(value + ":чужой", items("7", c2, pid));
        // Without customValue the call is refused with a message.
        assertEquals("message", status(call("admin", "DeleteListCustomValue", "pid", "" + pid)));
    }

    @Test
    public void deleteMultiListCustomValueDropsTheTextFromEveryContract() throws Exception {
        int pid = parameter(11), c1 = contract(), c2 = contract();
        sql("INSERT INTO contract_parameter_type_multilist_item (cid, pid, val, custom_value) VALUES (?, ?, 0, 'y'), (?, ?, 0, 'y'), (?, ?, 0, 'z')",
            c1, pid, c2, pid, c2, pid);
        ok(call("admin", "DeleteMultiListCustomValue", "pid", "" + pid, "customValue", "y"));
        assertNull(items("multilist_item", c1, pid));
        // Both contracts lose their 'y' text, and c2 keeps its other text 'z'.
        assertEquals("0:z", items("multilist_item", c2, pid));
        assertEquals("message", status(call("admin", "DeleteMultiListCustomValue", "pid", "" + pid)));
    }
}
