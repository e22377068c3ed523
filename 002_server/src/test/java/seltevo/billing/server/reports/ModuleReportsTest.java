/*
 * Runs the card, dialup, ipn, phone, voice and voiceip module reports, each through run or report,
 * and compares the printed reply with expected text. run prefixes report_id and report_mid, fails
 * unless the reply type is jasper, and returns the print. Monthly data goes into tables named
 * base_mid_yyyyMM, made by month LIKE the module's base_mid_month template. year(base, mid, m)
 * finds a year in which that month table is absent, so a test's rows are the only ones there. The
 * fixtures dialupTraffic, ipnTraffic and voiceipCall each build data for two or three tests.
 */
package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The reports of the modules card (mid 2), dialup (3), ipn (4), phone (5), voice (6) and voiceip (7) on rows of
 * a month of their own.
 */
public class ModuleReportsTest extends ReportTestBase {

    /** the month table base_mid_yyyyMM, made like base_mid_month */
    private static String month(String base, int mid, int y, int m) throws Exception {
        // For example, log_session with mid 3 and month 2 gives log_session_3_ followed by y and
        // 02; IF NOT EXISTS lets several tests reuse one table.
        String table = base + "_" + mid + "_" + y + String.format("%02d", m);
        sql("CREATE TABLE IF NOT EXISTS " + table + " LIKE " + base + "_" + mid + "_month");
        return table;
    }

    /** a year of its own in which the month table base_mid_yyyyMM is not made yet */
    private static int year(String base, int mid, int m) throws Exception {
        // The year is the query parameter, put between the prefix and the zero-padded month by
        // CONCAT.
        return year("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=CONCAT('"
            + base + "_" + mid + "_', ?, '" + String.format("%02d", m) + "')");
    }

    private static String run(int mid, String id, String... params) throws Exception {
        // Four slots go in front for report_id and report_mid, and then the caller's pairs are
        // copied after them.
        String[] all = new String[params.length + 4];
        all[0] = "report_id";
        all[1] = id;
        all[2] = "report_mid";
        all[3] = String.valueOf(mid);
        System.arraycopy(params, 0, all, 4, params.length);
        Reply reply = report(all);
        assertEquals("jasper", reply.type);
        return reply.print();
    }

    @Test
    public void cardReportCountsTheDealersCards() throws Exception {
        int y = year();
        int dealer = sql("INSERT INTO card_dealer_2 (title) VALUES (?)", "Дилер" + y);
        String d = y + "-03-";
        // The three cards of 100 handed on 01.03 are counted; two have status 2 with use times on
        // 12.03 and 05.03.
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, NULL, 0, 100)", dealer, d + "01");
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, ?, 2, 100)", dealer, d + "01", d + "12 10:00:00");
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, ?, 2, 100)", dealer, d + "01", d + "05 00:00:00");
        // This card of 300 lies outside the 50 to 200 sum range, and the card of 20.03 lies after
        // the period.
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, NULL, 0, 300)", dealer, d + "10");
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, NULL, 0, 100)", dealer, d + "20");
        String print = run(2, "card_dealer_card", "report_date1", "05.03." + y, "report_date2", "15.03." + y,
            "report_dealer", String.valueOf(dealer), "report_summa_from", "50", "report_summa_to", "200", "report_services", "");
        assertEquals("Отчёт по карточкам\nreportTitle\nОтчет по карточкам\naddInfo\nПериод: 05.03." + y + " - 15.03." + y
            + " c\u0443\u043c\u043c\u0430 50.0 - 200.0\nsum1\n3\nsum2\n0\nsum3\n2\nsum4\n1\ncol1\ncol2\ncol3\ncol4\ncol5\nДилер" + y
            + "\n3\n0\n2\n1\n", print);
    }

    @Test
    public void cardReportCountsACardHandedOnTheFirstDayAsReceivedOnly() throws Exception {
        int y = year();
        int dealer = sql("INSERT INTO card_dealer_2 (title) VALUES (?)", "Дилер" + y);
        sql("INSERT INTO card_data_2 (did, d_date, date, status, summa) VALUES (?, ?, NULL, 0, 100)", dealer, y + "-03-05");
        String print = run(2, "card_dealer_card", "report_date1", "05.03." + y, "report_date2", "15.03." + y,
            "report_dealer", String.valueOf(dealer), "report_services", "");
        // A single card handed on 05.03, the first day of the period, gives sum1 0 and sum2 1.
        assertTrue(print, print.contains("sum1\n0\nsum2\n1\nsum3\n0\nsum4\n1\n"));
    }

    @Test
    public void dialupSessionReportListsTheSessionsOfTheHours() throws Exception {
        int y = year("log_session", 3, 2);
        int cid = contract("dls", 0);
        int lid = sql("INSERT INTO user_login_3 (cid, login) VALUES (?, 'l1')", cid);
        String log = month("log_session", 3, y, 2);
        sql("INSERT INTO " + log + " (lid, login_name, session_start, session_stop, session_time, session_cost, from_number, to_number,"
            + " input_octets, output_octets, ipaddr, status) VALUES (?, 'l1', ?, ?, 3725, 1.5, '111', '222', 10, 20, 167772161, 0)",
            lid, y + "-02-03 10:00:00", y + "-02-03 11:02:05");
        // This open session starts at 20:00, outside hours 8 to 18, and is absent from the
        // expected end of the print.
        sql("INSERT INTO " + log + " (lid, login_name, session_start, ipaddr, status) VALUES (?, 'l1', ?, 167772161, 1)", lid, y + "-02-03 20:00:00");
        String print = run(3, "dialup_session", "report_date1", "01.02." + y, "report_date2", "28.02." + y, "report_hour1", "8",
            "report_hour2", "18", "report_ip", "10.0.0.1", "report_phone", "111", "report_activeSession", "true");
        // The session cost prints with five decimals as 1.50000.
        assertTrue(print, print.startsWith("Сессии\naddInfo\n год: " + y + " месяц: Февраль\n") && print.endsWith("output\n" + title(cid) + "\nl1\n03.02." + y + " 10:00:00\n03.02." + y
            + " 11:02:05\n01:02:05\n1.50000\n111\n222\n10\n20\n"));
    }

    /** in dialup's table of April of the year, 3 MB of a service on 02.04 10:00 and 2 MB on 03.04 23:00 to a contract of a group: cid, sid, group */
    private static int[] dialupTraffic(int y) throws Exception {
        int gr = 1 + (int) (System.nanoTime() % 60);
        int cid = contract("dlt", 1L << gr);
        int sid = sql("INSERT INTO service (title, mid) VALUES ('Трафик', 3)");
        String detail = month("session_detail", 3, y, 4);
        // 3145728 is 3 * 1048576 bytes, 3 MB; the next row is 2097152, 2 MB.
        sql("INSERT INTO " + detail + " (session_id, cid, sid, amount, dtime) VALUES (1, ?, ?, 3145728, ?)", cid, sid, y + "-04-02 10:00:00");
        sql("INSERT INTO " + detail + " (session_id, cid, sid, amount, dtime) VALUES (2, ?, ?, 2097152, ?)", cid, sid, y + "-04-03 23:00:00");
        return new int[]{cid, sid, gr};
    }

    @Test
    public void dialupTrafficReportSumsTheServicesAmountsOfTheHours() throws Exception {
        int y = year();
        int[] t = dialupTraffic(y);
        // Hours 0 to 22 keep the 10:00 row and leave out the one at 23:00, so the sum is 3.
        String print = run(3, "dialup_traffic", "report_date1", "01.04." + y, "report_date2", "30.04." + y, "report_hour1", "0",
            "report_hour2", "22", "report_gr", String.valueOf(t[2]), "report_sids", String.valueOf(t[1]), "report_mode", "1");
        assertEquals("Трафик по услугам\nsum\n3\ncol1\ncol2\nТрафик\n3\n", print);
    }

    @Test
    public void dialupTelekeyReportSumsTheContractsTrafficOfTheMonth() throws Exception {
        int y = year();
        int[] t = dialupTraffic(y);
        // In MB the two rows give 5.00.
        String print = run(3, "dialup_contract_traffic_account", "report_date", "01.04." + y, "report_unit", "2", "report_services", String.valueOf(t[1]));
        assertTrue(print, print.contains("addInfo\n год: " + y + " месяц: Апрель\nunit\nМБ\n") && print.contains(title(t[0]) + "\nc\nТрафик\n5.00    \n")
            && print.contains("\u00a0Итого:\n\nТрафик\n"));
        // Unit 4 divides the same 5242880 by 3600: 5242880 / 3600 = 1456.355, printed as 1456.36.
        String hours = run(3, "dialup_contract_traffic_account", "report_date", "01.04." + y, "report_unit", "4", "report_services", String.valueOf(t[1]));
        assertTrue(hours, hours.contains("unit\nЧасы\n") && hours.contains(title(t[0]) + "\nc\nТрафик\n1456.36    \n"));
        // An empty report date gives reply type error.
        assertEquals("error", report("report_id", "dialup_contract_traffic_account", "report_mid", "3", "report_date", "", "report_unit", "2").type);
    }

    @Test
    public void dialupShturmanReportSumsTheTrafficAndChargesOfTheGroup() throws Exception {
        int y = year();
        int[] t = dialupTraffic(y);
        // sids maps the service to a divisor of 1048576 and the unit МБ.
        int mid = module("dialup", "reports.shturman_1.sids=" + t[1] + ":1048576:МБ");
        String detail = "session_detail_3_" + y + "04";
        // The April detail table is copied under the new module's id, so reportOf for that module
        // sees the same rows.
        sql("CREATE TABLE " + detail.replace("_3_", "_" + mid + "_") + " SELECT * FROM " + detail);
        sql("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, ?, ?, 4, 12.5)", t[0], t[1], y);
        // runs at the same time each have their own work tables
        java.util.concurrent.Callable<String> run = () -> reportOf(mid, "report_id", "dialup_shturman_1", "report_mid", String.valueOf(mid),
            "report_date", "01.04." + y, "report_gr", String.valueOf(1L << t[2]), "report_services", "").print();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(4);
        // Eight copies of one callable run on four threads; invokeAll waits for all of them, and
        // get rethrows a run's failure.
        for (java.util.concurrent.Future<String> print : pool.invokeAll(java.util.Collections.nCopies(8, run))) {
            assertTrue(print.get(), print.get().contains(t[0] + "\n" + title(t[0]) + "\nc\nТрафик\n5.00    \n12.50\nМБ\n"));
        }
        pool.shutdown();
    }

    @Test
    public void dolphinReportDrawsTheSessionsOfTheNasesOfTheDay() throws Exception {
        int y = year();
        int nas = sql("INSERT INTO nas_3 (identifier) VALUES ('nas-a')");
        String log = month("log_session", 3, y, 5);
        sql("INSERT INTO " + log + " (lid, session_start, session_stop, nas_id) VALUES (1, ?, ?, ?)", y + "-05-06 09:30:00", y + "-05-06 12:10:00", nas);
        Reply reply = report("report_id", "dialup_dolphin_1", "report_mid", "3", "report_date", "06.05." + y, "report_nases", String.valueOf(nas),
            "report_step", "60");
        // Step 0 is printed as a step of 60 minutes as well.
        assertTrue(reply.print().contains("Число 06.05." + y + " шаг 60 минут"));
        assertTrue(report("report_id", "dialup_dolphin_1", "report_mid", "3", "report_date", "06.05." + y, "report_nases", String.valueOf(nas),
            "report_step", "0").print().contains("шаг 60 минут"));
        // The reply body is read back as a JasperPrint, and its first page must hold an image
        // element.
        net.sf.jasperreports.engine.JasperPrint print = (net.sf.jasperreports.engine.JasperPrint)
            net.sf.jasperreports.engine.util.JRLoader.loadObject(new java.io.ByteArrayInputStream(reply.body));
        assertTrue(print.getPages().get(0).getElements().stream().anyMatch(e -> e instanceof net.sf.jasperreports.engine.JRPrintImage));
    }

    @Test
    public void sitnoReportListsTheLoginsOfTheGroupWithTheirCharges() throws Exception {
        int y = year();
        int gr = 60;
        // INSERT IGNORE leaves an existing group 60 as it is, so its title is read back for the
        // expected text.
        sql("INSERT IGNORE INTO contract_group (id, title) VALUES (60, 'Группа 60')");
        String group = select("SELECT title FROM contract_group WHERE id=60");
        int cid = contract("sit", 1L << gr);
        int plan = sql("INSERT INTO tariff_plan (title) VALUES ('Безлимит')");
        sql("INSERT INTO contract_tariff (cid, tpid, date1) VALUES (?, ?, '2020-01-01')", cid, plan);
        int lid = sql("INSERT INTO user_login_3 (cid, login) VALUES (?, 'sitno')", cid);
        sql("INSERT INTO user_alias_3 (login_id, login_alias) VALUES (?, 'alias1')", lid);
        int sid = sql("INSERT INTO service (title, mid) VALUES ('Время', 3)");
        int session = sql("INSERT INTO " + month("log_session", 3, y, 6) + " (lid, session_start) VALUES (?, ?)", lid, y + "-06-02 10:00:00");
        sql("INSERT INTO " + month("session_account", 3, y, 6) + " (session_id, sid, summa) VALUES (?, ?, 7.25)", session, sid);
        // Creates June's session_detail table without rows.
        month("session_detail", 3, y, 6);
        String print = run(3, "dialup_sitno_1", "report_date1", "01.06." + y, "report_date2", "30.06." + y, "report_groups", "60",
            "report_sids", String.valueOf(sid), "report_mode", "1");
        assertTrue(print, print.startsWith("Начисления логинов по группам\naccountsTitle\nВремя\ngroupSums\n{" + group + "="));
        assertTrue(print, print.contains("\nperiod\n01.06." + y + " - 30.06." + y + "\n")
            && print.contains(group + "\n" + title(cid) + " (c)\nБезлимит\nsitno (alias1)\n7.25    \n"));
        int later = sql("INSERT INTO " + month("log_session", 3, y, 7) + " (lid, session_start) VALUES (?, ?)", lid, y + "-07-02 10:00:00");
        sql("INSERT INTO " + month("session_account", 3, y, 7) + " (session_id, sid, summa) VALUES (?, ?, 2.5)", later, sid);
        month("session_detail", 3, y, 7);
        print = run(3, "dialup_sitno_1", "report_date1", "01.06." + y, "report_date2", "31.07." + y, "report_groups", "60",
            "report_sids", String.valueOf(sid), "report_mode", "1");
        // With July added, the login's charges are 7.25 + 2.50 = 9.75.
        assertTrue(print, print.contains("sitno (alias1)\n9.75    \n"));
        // Group 99 gives reply type error.
        assertEquals("error", report("report_id", "dialup_sitno_1", "report_mid", "3", "report_date1", "01.06." + y, "report_date2", "30.06." + y,
            "report_groups", "99", "report_sids", String.valueOf(sid)).type);
    }

    /** in ipn's table of July of a year of its own, 1 GB of a service at hour 10 and 0.5 GB at hour 22 to a contract of group 5: cid, sid, year */
    private static int[] ipnTraffic() throws Exception {
        int y = year("ipn_contract_data", 4, 7);
        int cid = contract("ipn", 1L << 5);
        int sid = sql("INSERT INTO service (title, mid) VALUES ('Интернет', 4)");
        String data = month("ipn_contract_data", 4, y, 7);
        // 1073741824 bytes is 1 GB at hour 10; the next row is 536870912 bytes, 0.5 GB at hour 22.
        sql("INSERT INTO " + data + " (cid, sid, amount, dt, hh) VALUES (?, ?, 1073741824, ?, 10)", cid, sid, y + "-07-01");
        sql("INSERT INTO " + data + " (cid, sid, amount, dt, hh) VALUES (?, ?, 536870912, ?, 22)", cid, sid, y + "-07-02");
        return new int[]{cid, sid, y};
    }

    @Test
    public void ipnTelekeyReportSumsTheContractsTrafficOfTheMonth() throws Exception {
        int[] t = ipnTraffic();
        // Unit 3 prints the two rows as 1.50 ГБ.
        String print = run(4, "ipn_contract_traffic_account", "report_date", "01.07." + t[2], "report_unit", "3", "report_services", String.valueOf(t[1]));
        assertTrue(print, print.contains("addInfo\n год: " + t[2] + " месяц: Июль\nunit\nГБ\n") && print.contains(title(t[0]) + "\nc\nИнтернет\n1.50    \n"));
    }

    @Test
    public void ipnTrafficReportSumsTheServicesTrafficOfTheHours() throws Exception {
        int[] t = ipnTraffic();
        // Hours 0 to 12 keep only the hour-10 row.
        String print = run(4, "ipn_traffic", "report_date1", "01.07." + t[2], "report_date2", "31.07." + t[2], "report_hour1", "0",
            "report_hour2", "12", "report_gr", "5");
        // The expected 1 024 is grouped by a no-break space or by a comma, whichever the print
        // uses.
        assertTrue(print, print.endsWith("sum\n1\u00a0024\ncol1\ncol2\nИнтернет\n1\u00a0024\n".replace('\u00a0', print.contains("1,024") ? ',' : '\u00a0')));
    }

    @Test
    public void phoneReportSumsTheCallsOfEachService() throws Exception {
        int y = year();
        int cid = contract("dect", 0);
        int sid = sql("INSERT INTO service (title, mid) VALUES (?, 5)", "Межгород" + y);
        String log = month("log_session", 5, y, 8);
        // session_time 90 + 30 = 120 s prints as amount 2, round 120 + 60 = 180 s as 3, and cost
        // 3.5 + 1.5 as 5.00.
        sql("INSERT INTO " + log + " (sid, cid, hour, session_time, round_session_time, cost) VALUES (?, ?, ?, 90, 120, 3.5)", sid, cid, y + "-08-01 10:00:00");
        sql("INSERT INTO " + log + " (sid, cid, hour, session_time, round_session_time, cost) VALUES (?, ?, ?, 30, 60, 1.5)", sid, cid, y + "-08-02 11:00:00");
        String print = run(5, "phone_dect_1", "report_date1", "01.08." + y, "report_date2", "31.08." + y, "report_gr", "",
            "report_sids", String.valueOf(sid));
        assertTrue(print, print.contains("addInfo\n год: " + y + " месяц: Август\ncount\n2\namount\n2\nround_amount\n3\nsumma\n5.00\n")
            && print.contains("Межгород" + y + "\n" + sid + "\n2\n2\n3\n5.00\n"));
    }

    @Test
    public void jiguliReportCountsTheCallsOfTheContractsPerDirection() throws Exception {
        int y = year();
        int cid = contract("jig", 0);
        int dest = sql("INSERT INTO phone_dest_6 (title) VALUES ('Москва')");
        String log = month("log_session", 6, y, 9);
        // The type 1 call of 60 s and 1.75 is counted as incoming; the type 2 call of 125 s and
        // 12.40 as outgoing, 00:02:05.
        sql("INSERT INTO " + log + " (cid, type, dest_code, session_start, session_time, session_cost) VALUES (?, 1, ?, ?, 60, 1.75)", cid, dest, y + "-09-01 10:00:00");
        sql("INSERT INTO " + log + " (cid, type, dest_code, session_start, session_time, session_cost) VALUES (?, 2, ?, ?, 125, 12.40)", cid, dest, y + "-09-02 10:00:00");
        String print = run(6, "voice_jiguli_1", "report_date1", "01.09." + y, "report_date2", "30.09." + y, "report_contracts", String.valueOf(cid));
        assertTrue(print, print.startsWith("Звонки договоров по направлениям\nperiod\n01.09." + y + " - 30.09." + y + "\ntotal\n{"
            + title(cid) + "={num_out=1, num_in=1, time_in=00:01:00, cost_out=12.40, cost_in=1.75, time_out=00:02:05}}\n")
            && print.contains(title(cid) + "\nc\nМосква\n1\n1\n00:01:00\n00:02:05\n1.75\n12.40\n"));
    }

    @Test
    public void jiguliReportKeepsTheCallsOfEachContractApart() throws Exception {
        int y = year();
        int cid1 = contract("jig", 0);
        int cid2 = contract("jig", 0);
        int dest = sql("INSERT INTO phone_dest_6 (title) VALUES ('Тверь')");
        String call = "INSERT INTO " + month("log_session", 6, y, 9) + " (cid, type, dest_code, session_start, session_time, session_cost) VALUES (?, ?, ?, ?, 60, 1)";
        sql(call, cid1, 1, dest, y + "-09-01 10:00:00");
        sql(call, cid2, 2, dest, y + "-09-01 11:00:00");
        String print = run(6, "voice_jiguli_1", "report_date1", "01.09." + y, "report_date2", "30.09." + y, "report_contracts", cid1 + "," + cid2);
        // Each contract's row holds only its own call, with zeros on the other side.
        assertTrue(print, print.contains(title(cid1) + "\nc\nТверь\n1\n0\n00:01:00\n00:00:00\n1.00\n0.00\n")
            && print.contains(title(cid2) + "\nc\nТверь\n0\n1\n00:00:00\n00:01:00\n0.00\n1.00\n"));
    }

    /** in voiceip's tables of October of a year of its own, a call of a login of a contract of a group to a direction: cid, dest, group, year */
    private static int[] voiceipCall() throws Exception {
        int y = year("log_session", 7, 10);
        int gr = 1 + (int) (System.nanoTime() % 60);
        int cid = contract("vip", 1L << gr);
        int lid = sql("INSERT INTO user_login_7 (cid, login) VALUES (?, 'v1')", cid);
        sql("INSERT INTO user_alias_7 (login_id, login_alias) VALUES (?, '7001')", lid);
        int dest = sql("INSERT INTO voiceip_dest_7 (title) VALUES ('Город')");
        // The requests text holds the NAS address and connect time that the session report shows;
        // lr links the session to it.
        int lr = sql("INSERT INTO " + month("log_server", 7, y, 10) + " (requests) VALUES ('NAS-IP-Address=10.1.1.1\nh323-connect-time=10:00')");
        sql("INSERT INTO " + month("log_session", 7, y, 10) + " (lid, lr, session_start, session_time, session_cost, min_cost, from_number,"
            + " to_number, dc, type, dest_code) VALUES (?, ?, ?, 65, 2.5, 0.5, '7001', '8002', '16', 2, ?)", lid, lr, y + "-10-05 10:00:00", dest);
        return new int[]{cid, dest, gr, y};
    }

    @Test
    public void voiceipSessionReportListsTheCallsWithTheirServerAttributes() throws Exception {
        int[] c = voiceipCall();
        String print = run(7, "voiceip_session", "report_date1", "01.10." + c[3], "report_date2", "31.10." + c[3], "report_dc", "16", "report_mode", "1");
        // Attributes missing from the request print as " - ".
        assertTrue(print, print.startsWith("Сессии VoIP\ncount\n1\n") && print.contains(title(c[0]) + "\n05.10." + c[3]
            + " 10:00:00\n65\n2.50000\n7001/8002\n16\n10.1.1.1\n - \n10:00\n - \n"));
        // The November session gets an empty request and its login id from the contract's login
        // row.
        int lr = sql("INSERT INTO " + month("log_server", 7, c[3], 11) + " (requests) VALUES ('')");
        sql("INSERT INTO " + month("log_session", 7, c[3], 11) + " (lid, lr, session_start) SELECT id, ?, ? FROM user_login_7 WHERE cid=?",
            lr, c[3] + "-11-02 10:00:00", c[0]);
        print = run(7, "voiceip_session", "report_date1", "01.10." + c[3], "report_date2", "30.11." + c[3]);
        // From October through November both sessions count.
        assertTrue(print, print.startsWith("Сессии VoIP\ncount\n2\n") && print.contains("\n02.11." + c[3] + " 10:00:00\n"));
        int none = year("log_session", 7, 10);
        // A year with no October table gives reply type error.
        assertEquals("error", report("report_id", "voiceip_session", "report_mid", "7", "report_date1", "01.10." + none, "report_date2", "31.10." + none).type);
    }

    @Test
    public void voiceipChitaOnlineReportListsTheCallsOfTheLoginsOfTheGroups() throws Exception {
        int[] c = voiceipCall();
        String print = run(7, "voiceip_chitaonline_1", "report_date1", "01.10." + c[3], "report_date2", "31.10." + c[3], "report_type", "2",
            "report_dests", String.valueOf(c[1]), "report_groups", String.valueOf(c[2]));
        // 65 s prints as 00:01:05, with the call's 2.50 as the sum.
        assertTrue(print, print.startsWith("Звонки логинов\ncount\n1\nsumma\n2.50\nsumma_time\n00:01:05\n"));
        // A type 2 call shows ">>", the day and time print as "05 10:00:00", and min_cost 0.50
        // comes before the cost.
        assertTrue(print, print.contains(title(c[0]) + " (c)\nv1 (7001)\n>>\n7001/8002\nГород\n05 10:00:00\n00:01:05\n0.50\n2.50\n"));
    }
}
