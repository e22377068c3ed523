package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.common.XMLUtils;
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

        // closed.date.types of test.properties: "2:Архив;x;1:Снова", the malformed and the id 1 skipped
        Document types = ok(call("admin", "ClosedDateTypeList"));
        assertEquals("Основной|Архив", text(types, "/data/list/item[1]/@title") + "|" + text(types, "/data/list/item[2]/@title"));
        assertEquals(2, XMLUtils.selectElements(types, "/data/list/item").size());
    }
}
