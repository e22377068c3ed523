package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

public class ClosedDateActionsTest extends ServerTestBase {

    @Test
    public void closedDateIsSetAndReadByType() throws Exception {
        String type = String.valueOf(2 + System.nanoTime() % 1000000);
        assertEquals("", text(ok(call("admin", "GetClosedDate", "typeId", type)), "/data/closed/@date"));
        ok(call("admin", "SetClosedDate", "typeId", type, "date", "31.01.2024"));
        assertEquals("31.01.2024", text(call("admin", "GetClosedDate", "typeId", type), "/data/closed/@date"));
        ok(call("admin", "SetClosedDate", "typeId", type, "date", "29.02.2024"));
        assertEquals("29.02.2024", text(call("admin", "GetClosedDate", "typeId", type), "/data/closed/@date"));
        assertEquals("error", status(call("admin", "SetClosedDate", "typeId", type)));

        assertEquals("Основной", text(ok(call("admin", "ClosedDateTypeList")), "/data/list/item[@id='1']/@title"));
    }
}
