package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KernelReportsTest extends ReportTestBase {

    @Test
    public void paymentReportListsThePaymentsOfTheGroupWithTheirUser() throws Exception {
        int gr = 1 + (int) (System.nanoTime() % 60);
        int cid = contract("pay", 1L << gr);
        int pt = sql("INSERT INTO contract_payment_types (title) VALUES ('нал')");
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, comment, uid) VALUES (?, 10.50, '2031-03-05', ?, 'p1', 1)", cid, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, comment, uid) VALUES (?, 2.25, '2031-03-06', ?, 'p2', 99999)", cid, pt);
        Reply reply = report("report_id", "kernel_contract_payment", "report_date1", "01.03.2031", "report_date2", "31.03.2031",
            "report_pt", String.valueOf(pt), "report_gr", String.valueOf(gr), "report_group_mode", "or", "report_fc", "-1",
            "report_users", "", "report_mask", "", "report_sort1", "t2.dt", "report_mid", "0");
        assertEquals("jasper", reply.type);
        String print = reply.print();
        assertTrue(print, print.contains("12.75") && print.contains("10.50") && print.contains("Администратор") && print.contains("???"));
    }
}
