package seltevo.billing.server.admin.errorlog.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;

public class PeriodicErrorsTest extends ServerTestBase {

    @Test
    public void aRecalculationsErrorsAreListedCappedAndDeleted() throws Exception {
        String marker = "pe" + System.nanoTime();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
            PeriodicErrorManager manager = new PeriodicErrorManager(con);
            manager.initErrorMessage(1, "reports", marker, TimeUtils.convertStringToDate("01.03.2024"));
            for (int i = 0; i < 11; i++) {
                if (!manager.isCapReached()) {
                    manager.addErrorToList("contract " + i, "no tariff");
                }
            }
            manager.processErrors();
        }

        Document list = ok(call("admin.errorlog", "GetPeriodicErrors", "month", "15.03.2024", "contains", marker));
        assertEquals("03.2024", text(list, "/data/table/data/row/@calcdate"));
        String comment = text(list, "/data/table/data/row/@comment");
        assertTrue(comment, comment.startsWith("contract 0\nno tariff") && comment.contains("10 записей из 11"));
        assertEquals(TimeUtils.formatDate(new java.util.Date()), text(list, "/data/table/data/row/@regdate"));
        assertNull(text(call("admin.errorlog", "GetPeriodicErrors", "month", "15.04.2024", "contains", marker), "/data/table/data/row/@id"));
        assertEquals("error", status(call("admin.errorlog", "GetPeriodicErrors", "contains", marker)));

        ok(call("admin.errorlog", "DeletePeriodicError", "id", text(list, "/data/table/data/row/@id")));
        assertNull(text(call("admin.errorlog", "GetPeriodicErrors", "month", "15.03.2024", "contains", marker), "/data/table/data/row/@id"));
    }
}
