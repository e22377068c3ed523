package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ServerTestBase;

public class DirectoryActionsTest extends ServerTestBase {

    private static int insert(String query, Object... values) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            return ServerUtils.lastInsertId(ps);
        }
    }

    @Test
    public void paymentAndChargeTypesAreListedByFlag() throws Exception {
        String t = "t" + System.nanoTime();
        int editable = insert("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 0, 0)", t + "e");
        int fixed = insert("INSERT INTO contract_payment_types (title, flag, type) VALUES (?, 1, 0)", t + "f");
        int charge = insert("INSERT INTO contract_charge_types (title, flag, type) VALUES (?, 1, 0)", t + "c");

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
        insert("INSERT INTO module_config (mid, config) VALUES (?, ?)", mid, "tariff_detail.cost_type.3=Минуты\ntariff_detail.cost_type.x=нет");
        Document costs = ok(call("admin", "PairsFromTable", "mid", mid, "table", "tariff_detail_cost_type"));
        assertEquals("Минуты", text(costs, "/data/list/item[@id='3']/@value"));
        assertNull(text(costs, "/data/list/item[2]/@id"));
        assertNull(text(ok(call("admin", "PairsFromTable", "table", "no such table")), "/data/list"));
    }
}
