/*
 * Checks the periodic error log actions against a live database. One test builds an error list
 * with the manager, then reads it back through GetPeriodicErrors, filtered by month and by a
 * unique marker. The other inserts rows directly and deletes some of them through
 * DeletePeriodicError.
 */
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
    public void aRecalculationsErrorsAreListedCappedByMonth() throws Exception {
        // A nanoTime marker keeps rows from earlier runs out of the contains filter.
        String marker = "pe" + System.nanoTime();
        try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
            PeriodicErrorManager manager = new PeriodicErrorManager(con);
            manager.initErrorMessage(1, "reports", marker, TimeUtils.convertStringToDate("01.03.2024"));
            // Eleven errors are offered, but only while the cap is not reached; the stored comment
            // is expected to report 10 entries of 11.
            for (int i = 0; i < 11; i++) {
                if (!manager.isCapReached()) {
                    manager.addErrorToList("contract " + i, "no tariff");
                }
            }
            // Written while the pooled connection is still open, before the try block closes it.
            manager.processErrors();
        }

        // The month 15.03.2024 matches the calculation date 01.03.2024, and the row's calcdate is
        // shown as 03.2024.
        Document list = ok(call("admin.errorlog", "GetPeriodicErrors", "month", "15.03.2024", "contains", marker));
        assertEquals("03.2024", text(list, "/data/table/data/row/@calcdate"));
        String comment = text(list, "/data/table/data/row/@comment");
        assertTrue(comment, comment.startsWith("contract 0\nno tariff") && comment.contains("10 записей из 11"));
        assertEquals(TimeUtils.formatDate(new java.util.Date()), text(list, "/data/table/data/row/@regdate"));
        // An April month finds no row for this marker, and a call with no month gives an error
        // status.
        assertNull(text(call("admin.errorlog", "GetPeriodicErrors", "month", "15.04.2024", "contains", marker), "/data/table/data/row/@id"));
        assertEquals("error", status(call("admin.errorlog", "GetPeriodicErrors", "contains", marker)));
    }

    @Test
    public void deletePeriodicErrorDropsTheListedIds() throws Exception {
        String marker = "pe" + System.nanoTime();
        String row = "INSERT INTO periodic_errors SET calc_date='2024-03-01', subject='s', text='t', marker=?";
        // As used here, sql returns the id of the inserted row.
        int a = sql(row, marker), b = sql(row, marker), c = sql(row, marker);
        ok(call("admin.errorlog", "DeletePeriodicError", "id", a + "," + b));
        assertEquals("" + c, select("SELECT GROUP_CONCAT(id) FROM periodic_errors WHERE marker=?", marker));
        // A blank id list gives an error status.
        assertEquals("error", status(call("admin.errorlog", "DeletePeriodicError", "id", " ")));
    }
}
