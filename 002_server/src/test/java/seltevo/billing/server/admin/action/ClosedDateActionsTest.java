package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class ClosedDateActionsTest extends ServerTestBase {

    /**
     * A fresh type on each run keeps rows left by earlier runs apart, and the modulo keeps the
     * value inside int range.
     */
    private static int type() {
        return (int) (2 + System.nanoTime() % 1000000000);
    }

    @Test
    public void closedDateOfAType() throws Exception {
        int type = type();
        sql("INSERT INTO closed_date (type, date) VALUES (?, '2024-01-31')", type);
        assertEquals("31.01.2024", text(ok(call("admin", "GetClosedDate", "typeId", "" + type)), "/data/closed/@date"));
        // A type with no row still yields the closed element, with the date empty rather than
        // missing.
        assertEquals("", text(ok(call("admin", "GetClosedDate", "typeId", "" + (type + 1))), "/data/closed/@date"));
    }

    @Test
    public void setClosedDateReplacesTheTypesDate() throws Exception {
        int type = type();
        ok(call("admin", "SetClosedDate", "typeId", "" + type, "date", "31.01.2024"));
        ok(call("admin", "SetClosedDate", "typeId", "" + type, "date", "29.02.2024"));
        // Only one row is left after two calls, because a second date replaces the first.
        assertEquals("2024-02-29", select("SELECT GROUP_CONCAT(date) FROM closed_date WHERE type=?", type));
        assertEquals("error", status(call("admin", "SetClosedDate", "typeId", "" + type)));
    }

    @Test
    public void closedDateTypeListSkipsTheMalformedTypes() throws Exception {
        // closed.date.types of test.properties: "2:Архив;x;1:Снова", the malformed and the id 1 skipped
        Document types = ok(call("admin", "ClosedDateTypeList"));
        assertEquals("Основной|Архив", text(types, "/data/list/item[1]/@title") + "|" + text(types, "/data/list/item[2]/@title"));
        assertEquals(2, size(types, "/data/list/item"));
    }
}
