/*
 * Runs kernel report classes through report or reportOf and compares the printed reply, a
 * newline-separated run of field names and values, with expected text. Each test inserts its own
 * payments, accounts, charges, contracts, problems or tariffs dated in a year given by year(), and
 * checks totals, ordering and formatting. Where the whole year's rows are summed, year is given a
 * COUNT query on that table. Contract titles come from contract and title, and group bits come
 * from a group number shifted into a mask.
 */
package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The kernel's report classes, each on rows of its own period.
 */
public class KernelReportsTest extends ReportTestBase {

    @Test
    public void paymentReportListsThePaymentsOfTheGroupWithTheirUser() throws Exception {
        // The group number comes from the clock, and the contract gets the mask 1L << gr so it is
        // in that group alone.
        int y = year();
        int gr = 1 + (int) (System.nanoTime() % 60);
        int cid = contract("pay", 1L << gr);
        int pt = sql("INSERT INTO contract_payment_types (title) VALUES ('нал')");
        // uid 1 prints as Администратор; uid 99999 prints as ??? in the expected text.
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, comment, uid) VALUES (?, 10.50, ?, ?, 'p1', 1)", cid, y + "-03-05", pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, comment, uid) VALUES (?, 2.25, ?, ?, 'p2', 99999)", cid, y + "-03-06", pt);
        // Both payments match the type and the group, so the sum is 10.50 + 2.25 = 12.75, and
        // sorting by t2.dt lists 05.03 before 06.03.
        Reply reply = report("report_id", "kernel_contract_payment", "report_date1", "01.03." + y, "report_date2", "31.03." + y,
            "report_pt", String.valueOf(pt), "report_gr", String.valueOf(gr), "report_group_mode", "or", "report_fc", "-1",
            "report_users", "", "report_mask", "", "report_sort1", "t2.dt", "report_mid", "0");
        assertEquals("jasper", reply.type);
        assertEquals("Приходы\nsum\n12.75\ncol1\ncol2\ncol3\ncol4\ncol5\ncol6\ncol7\n" + title(cid) + "\nc\n10.50\n05.03." + y
            + "\nнал\np1\nАдминистратор\n" + title(cid) + "\nc\n2.25\n06.03." + y + "\nнал\np2\n???\n", reply.print());
    }

    /** a contract with 10.00 of Интернет and 5.50 of Телефон in April and 99.00 in May of a year of its own: cid, year */
    private static int[] accounts() throws Exception {
        // The COUNT query is what year receives, so that April's sums hold just these rows.
        int y = year("SELECT COUNT(*) FROM contract_account WHERE yy=?");
        int cid = contract("acc", 0);
        int sid1 = sql("INSERT INTO service (title, mid) VALUES ('Интернет', 0)");
        int sid2 = sql("INSERT INTO service (title, mid) VALUES ('Телефон', 0)");
        sql("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, ?, ?, 4, 10.00)", cid, sid1, y);
        sql("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, ?, ?, 4, 5.50)", cid, sid2, y);
        // The May row of 99.00 must not appear in the April reports.
        sql("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, ?, ?, 5, 99.00)", cid, sid2, y);
        return new int[]{cid, y};
    }

    @Test
    public void accountReportSumsTheMonthPerService() throws Exception {
        int y = accounts()[1];
        String print = report("report_id", "kernel_contract_account", "report_date", "15.04." + y, "report_gr", "").print();
        // April gives 10.00 + 5.50 = 15.50 in total, with one line per service.
        assertTrue(print, print.contains("год: " + y + " месяц: Апрель\nsum\n15.50\n") && print.contains("Интернет\n10.00\nТелефон\n5.50\n"));
    }

    @Test
    public void accountDetailReportSumsTheMonthPerContract() throws Exception {
        int[] a = accounts();
        String print = report("report_id", "kernel_contract_account_detail", "report_date", "15.04." + a[1], "report_gr", "",
            "report_fc", "-1").print();
        // (?s) lets the pattern span lines; the account map holds this contract's title with
        // 15.50.
        assertTrue(print, print.matches("(?s).*total\n15.50\naccountSummMap\n\\{" + title(a[0]) + "=15.50\\}\n.*")
            && print.contains(title(a[0]) + "\nИнтернет\n10.00\nc\n"));
    }

    @Test
    public void chargeReportNeedsTypesGroupsAndASortColumn() throws Exception {
        int y = year();
        int cid = contract("chg", 0);
        int pt = sql("INSERT INTO contract_charge_types (title) VALUES ('Ремонт')");
        sql("INSERT INTO contract_charge (cid, summa, dt, pt, comment) VALUES (?, 3.00, ?, ?, 'x')", cid, y + "-02-02", pt);
        // The 4.00 charge is dated a day before the 3.00 one, so sorting by t2.dt puts it first;
        // the sum is 7.00.
        sql("INSERT INTO contract_charge (cid, summa, dt, pt, comment) VALUES (?, 4.00, ?, ?, 'y')", cid, y + "-02-01", pt);
        String[] params = {"report_id", "kernel_contract_charge", "report_date1", "01.02." + y, "report_date2", "28.02." + y,
            "report_pt", String.valueOf(pt), "report_gr", "", "report_mask", "^chg", "report_sortCol", "t2.dt"};
        assertEquals("Расходы\nsum\n7.00\ncol1\ncol2\ncol3\ncol4\ncol5\ncol6\n" + title(cid) + "\nc\n4.00\n01.02." + y + "\nРемонт\ny\n"
            + title(cid) + "\nc\n3.00\n02.02." + y + "\nРемонт\nx\n", report(params).print());
        // When the sort column holds more than a column name, the reply has an empty body.
        params[params.length - 1] = "t2.dt; DROP TABLE x";
        assertEquals(0, report(params).body.length);
    }

    @Test
    public void contractReportListsTheContractsOpenedInThePeriod() throws Exception {
        int y = year("SELECT COUNT(*) FROM contract WHERE YEAR(date1)=?");
        int gr = 1 + (int) (System.nanoTime() % 60);
        // Only cid1 is in the group and opened in June; the second contract is in no group, and
        // the third opens in July.
        int cid1 = sql("INSERT INTO contract (title, comment, gr, date1) VALUES (?, 'к1', ?, ?)", "con" + System.nanoTime(), 1L << gr, y + "-06-01");
        sql("INSERT INTO contract (title, comment, gr, date1) VALUES (?, 'к2', 0, ?)", "con" + System.nanoTime(), y + "-06-02");
        sql("INSERT INTO contract (title, comment, gr, date1) VALUES (?, 'к3', ?, ?)", "con" + System.nanoTime(), 1L << gr, y + "-07-01");
        String print = report("report_id", "kernel_contract_contract", "report_date1", "01.06." + y, "report_date2", "30.06." + y,
            "report_mode", "0", "report_gr", String.valueOf(gr), "report_group_mode", "or").print();
        // sum1 is 1, and the row prints the title with the comment in brackets and the open date.
        assertEquals("Договоры\naddInfo\nОткрытые за период: 01.06." + y + " - 30.06." + y + "\nsum1\n1\ncol1\ncol2\n"
            + title(cid1) + " (к1) \n01.06." + y + "\n", print);
    }

    /** a dump of the title of the contracts whose title starts with the mask, and its id */
    private static String dump(String title, String mask) throws Exception {
        // The mask is given with %, so the dump takes titles starting with it. The list then shows
        // the dump as "title (count)", which the starts-with search matches.
        ok(call("reports", "ReportContractBase", "command", "create", "title", title, "mask", mask + "%"));
        return text(ok(call("reports", "ReportContractBase", "command", "list")), "/data/list/item[starts-with(@title, '" + title + " (')]/@id");
    }

    @Test
    public void reportContractBaseMakesListsAndDeletesDumps() throws Exception {
        String mask = "base" + System.nanoTime();
        contract(mask, 0);
        contract(mask, 0);
        String id = dump("Март " + mask, mask);
        // Two contracts share the mask, so the dump is listed as "Март … (2)".
        assertEquals(id, text(ok(call("reports", "ReportContractBase", "command", "list")), "/data/list/item[@title='Март " + mask + " (2)']/@id"));
        ok(call("reports", "ReportContractBase", "command", "delete", "id", id));
        // After deletion the id is no longer listed, so text gives null.
        assertEquals(null, text(call("reports", "ReportContractBase", "command", "list"), "/data/list/item[@id='" + id + "']/@id"));
    }

    @Test
    public void contractBaseReportShowsTheContractsOfADump() throws Exception {
        String mask = "base" + System.nanoTime();
        int street = sql("INSERT INTO address_street (title) VALUES ('Ленина')");
        int house = sql("INSERT INTO address_house (streetid, house, frac) VALUES (?, 5, 'а')", street);
        int cid = contract(mask, 1L << 3);
        sql("INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, room) VALUES (?, 2, ?, '7', '')", cid, house);
        sql("INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 1, 'Иванов')", cid);
        sql("INSERT INTO contract_parameter_type_phone (cid, pid, value) VALUES (?, 4, '555')", cid);
        sql("INSERT INTO contract_parameter_type_6 (cid, pid, val) VALUES (?, 3, '2024-01-02')", cid);
        // The options map the address, name, phone and date parameter ids 2, 1, 4 and 3, and group
        // bit 3 to the title Тройка.
        int mid = module("base", "report.contract_base.options=addrs_pid:2;fio_pid:1;phone_pid<phone>:4;date_pid:3;groups:3=>Тройка");
        String print = reportOf(mid, "report_id", "kernel_contract_contract_base", "report_dump_id", dump("Дамп " + mask, mask)).print();
        // The address prints as street, house, fraction, flat and the empty room. The phone gets a
        // trailing space, the date is reformatted to 02.01.2024, and then comes the group title.
        assertTrue(print, print.contains(title(cid) + "\nЛенина\n5\nа\n7\n\nИванов\n555 \n02.01.2024\nТройка\n"));
    }

    @Test
    public void contractBaseReportWithoutOptionsShowsTheContracts() throws Exception {
        String mask = "base" + System.nanoTime();
        int cid = contract(mask, 0);
        // With empty options the dump still lists the contract title.
        String print = reportOf(module("base", ""), "report_id", "kernel_contract_contract_base", "report_dump_id", dump("Дамп " + mask, mask)).print();
        assertTrue(print, print.contains(title(cid) + "\n"));
    }

    @Test
    public void problemReportWeighsTheExecutorsOfEachProblem() throws Exception {
        int y = year();
        int cid = contract("prb", 0);
        int cat = sql("INSERT INTO register_category (title) VALUES ('Авария')");
        int e1 = sql("INSERT INTO register_executor (title) VALUES ('Петров')");
        int e2 = sql("INSERT INTO register_executor (title) VALUES ('Сидоров')");
        // p1 runs from 10.01 10:00 to 11.01 12:30, has two executors and a call from the contract;
        // p2 has no close date.
        int p1 = sql("INSERT INTO register_problem (open_uid, open_dt, close_uid, close_dt, cat, comment) VALUES (1, ?, 0, ?, ?, 'нет связи')",
            y + "-01-10 10:00:00", y + "-01-11 12:30:00", cat);
        sql("INSERT INTO register_call (rpid, cid) VALUES (?, ?)", p1, cid);
        sql("INSERT INTO register_problem_executor (rid, eid) VALUES (?, ?)", p1, e1);
        sql("INSERT INTO register_problem_executor (rid, eid) VALUES (?, ?)", p1, e2);
        sql("INSERT INTO register_problem_group (riid, gid) VALUES (?, 7)", p1);
        int p2 = sql("INSERT INTO register_problem (open_uid, open_dt, cat, comment) VALUES (1, ?, ?, 'второй')", y + "-01-12 10:00:00", cat);
        sql("INSERT INTO register_problem_group (riid, gid) VALUES (?, 7)", p2);
        String print = report("report_id", "ru.seltevo.bgbilling.plugins.crm_register_problem", "report_date1", "01.01." + y,
            "report_date2", "31.01." + y, "report_group", "7", "report_category", String.valueOf(cat), "report_executor", "").print();
        // sum1 counts both problems of group 7 and the category; sum2 is 0.50.
        assertTrue(print, print.startsWith("Реестр проблем\nsum1\n2\nsum2\n0.50\n"));
        // Times print as dd.MM.yy HH:mm, so the year is cut to two digits with %02d of y % 100.
        assertTrue(print, print.contains(title(cid) + "\n" + p1 + "\n0.50\n10.01." + String.format("%02d", y % 100) + " 10:00 (Администратор)\n11.01."
            + String.format("%02d", y % 100) + " 12:30\nАвария\nПетров, Сидоров\nнет связи\n"));
    }

    @Test
    public void rewardReportCountsTheAgentsPercentOfItsContractsCharges() throws Exception {
        int y = year();
        int agent = contract("agent", 0);
        int client = contract("client", 0);
        int sid = sql("INSERT INTO service (title, mid) VALUES ('Доступ', 0)");
        // Parameter 81 of the client points at the agent, and parameter 82 of the agent holds its
        // percent, 10.
        sql("INSERT INTO contract_parameter_type_8 (cid, pid, val) VALUES (?, 81, ?)", client, agent);
        sql("INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 82, '10')", agent);
        sql("INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, ?, ?, 9, 200.00)", client, sid, y);
        // 200.00 with 20% gives nds 40.00 and 240.00 in all, and the reward is 10% of 200.00 =
        // 20.00.
        int mid = module("reward", "reports.reward.agent.pid=81\nreports.reward.nds=20\nreports.reward.services=" + sid + ":82");
        String print = reportOf(mid, "report_id", "kernel_contract_reward", "report_cid", String.valueOf(agent), "report_date", "01.09." + y).print();
        assertTrue(print, print.startsWith("Вознаграждение агента\ndate\nСентябрь " + y + "\ncontractTitle\n" + title(agent) + "\ncontractComment\nc\n"));
        // now is today's date, and month is the last day of September.
        assertTrue(print, print.contains("summ\n200.00\nnds\n40.00\nsummnds\n240.00\nreward\n20.00\n")
            && print.contains("now\n" + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()) + "\nmonth\n30.09." + y + "\n"));
        assertTrue(print, print.contains(client + "\n" + title(client) + "\nc\nДоступ\n200.00\n200.00\n1\n40.00\n240.00\n10.00\n20.00\n"));
    }

    @Test
    public void tariffReportCountsTheContractsOfEachPlanOnTheDate() throws Exception {
        int y = year();
        int plan = sql("INSERT INTO tariff_plan (title) VALUES (?)", "План" + y);
        int cid1 = contract("trf", 0);
        int cid2 = contract("trf", 0);
        sql("INSERT INTO contract_tariff (cid, tpid, date1, date2) VALUES (?, ?, ?, NULL)", cid1, plan, y + "-01-01");
        sql("INSERT INTO contract_tariff (cid, tpid, date1, date2) VALUES (?, ?, NULL, ?)", cid2, plan, y + "-03-01");
        sql("INSERT INTO contract_tariff (cid, tpid, date1, date2) VALUES (?, ?, ?, NULL)", cid2, plan, y + "-06-01");
        // On 01.05 cid1's plan from 01.01 counts. cid2 has a plan that ended 01.03 and one that
        // starts 01.06, so only one contract is listed.
        String print = report("report_id", "kernel_contract_tariff", "report_tariffs", String.valueOf(plan), "report_date", "01.05." + y).print();
        assertEquals("Тарифные планы договоров\naddInfo\nЗа дату: 01.05." + y + "\ntotal\n{План" + y + "=1}\ncontract\nplan\n"
            + title(cid1) + " (c) \nПлан" + y + "\n", print);
    }

    @Test
    public void tksDebtTicketReportSendsNothing() throws Exception {
        // Without parameters this report still answers with type jasper and an empty body.
        Reply ticket = report("report_id", "kernel_tks_debt_ticket");
        assertEquals("jasper", ticket.type);
        assertEquals(0, ticket.body.length);
    }
}
