/*
 * Tests the /mobile JSON servlet of the reports module (mid 1): the loggingMode and reportsList
 * actions, the reportData action of each mobile report class, and the servlet's error answers.
 * Each test writes its own config text for mid 1; saveConfig and restoreConfig read the text from
 * before the test and write it back afterwards. payments() puts four payments in a year with no
 * other payments, so reports over that year see only them, while recentPayment dates a payment
 * relative to today and registers it for deletion. Answers are compared as Jackson trees: json()
 * writes expected answers with single quotes, and value() picks one point or slice from a
 * reportData answer.
 */
package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON servlet /mobile: settings of the reports module (mid 1), its answers and its errors.
 */
public class ReportsExecuterTest extends ReportTestBase {
    /**
     * Package prefix of the mobile report classes; data() appends the simple class name to it to
     * form the id parameter.
     */
    private static final String REPORTS = "seltevo.billing.server.reports.mobile.reports.";
    private static final ObjectMapper mapper = new ObjectMapper();

    private String savedConfig;
    /** the year of this test's payments, titles of its contract and payment types */
    private int year;
    private String contract;
    private String type;
    private String smallType;
    private int cid;
    /**
     * Id of the payment type named by type; recentPayment reuses it together with cid.
     */
    private int pt;

    @Before
    public void saveConfig() throws Exception {
        savedConfig = select("SELECT config FROM module_config WHERE mid=1");
    }

    @After
    public void restoreConfig() throws Exception {
        config(savedConfig);
    }

    private static void config(String config) throws Exception {
        sql("UPDATE module_config SET config=? WHERE mid=1", config);
    }

    private static JsonNode mobile(String... params) throws Exception {
        return mapper.readTree(post("/mobile", form(params)));
    }

    /**
     * Builds the pairs action=reportData, mid=1, id=REPORTS+report, then appends the caller's
     * pairs. For example, data("Test1", "period", "w") sends eight strings: the six fixed ones
     * followed by period and w.
     */
    private static JsonNode data(String report, String... params) throws Exception {
        String[] all = new String[params.length + 6];
        System.arraycopy(new String[]{"action", "reportData", "mid", "1", "id", REPORTS + report}, 0, all, 0, 6);
        System.arraycopy(params, 0, all, 6, params.length);
        return mobile(all);
    }

    private static JsonNode json(String text) throws Exception {
        // Swapping every ' for " lets expected JSON be written inline, which only works while no
        // expected value contains an apostrophe.
        return mapper.readTree(text.replace('\'', '"'));
    }

    /** payments of a year of their own: type 100 + 50 in March, 30 in April, small type 0.5 in April */
    private void payments() throws Exception {
        // year() draws from 2100..2899 and repeats the draw until the count query finds no payment
        // in that year, so report totals for it come only from the rows below.
        year = year("SELECT COUNT(*) FROM contract_payment WHERE YEAR(dt)=?");
        contract = "mc" + System.nanoTime();
        type = "mt" + System.nanoTime();
        smallType = "ms" + System.nanoTime();
        cid = sql("INSERT INTO contract (title) VALUES (?)", contract);
        pt = sql("INSERT INTO contract_payment_types (title) VALUES (?)", type);
        int small = sql("INSERT INTO contract_payment_types (title) VALUES (?)", smallType);
        String payment = "INSERT INTO contract_payment (cid, summa, dt, pt, uid) VALUES (?, ?, ?, ?, 1)";
        // The totals the tests expect follow from these rows: March is 100 + 50 = 150, April is 30
        // + 0.5 = 30.5, type totals 180, and smallType totals 0.5.
        sql(payment, cid, "100", year + "-03-05", pt);
        sql(payment, cid, "50", year + "-03-20", pt);
        sql(payment, cid, "30", year + "-04-10", pt);
        sql(payment, cid, "0.5", year + "-04-11", small);
    }

    /** a payment of this test's contract and type, days from today, deleted after the test */
    private void recentPayment(String summa, int days) throws Exception {
        Calendar day = Calendar.getInstance();
        // A negative number of days moves the date into the past; the payment is stored as a
        // java.sql.Date, so only the day counts.
        day.add(Calendar.DAY_OF_YEAR, days);
        undo("DELETE FROM contract_payment WHERE id=?", sql("INSERT INTO contract_payment (cid, summa, dt, pt, uid, comment)"
            + " VALUES (?, ?, ?, ?, 1, 'мп')", cid, summa, new Date(day.getTimeInMillis()), pt));
    }

    /** the value of the point (by options.titles) or of the slice of the title, 0 when there is none */
    private static double value(JsonNode answer, int typeGraf, String title) {
        JsonNode data = answer.get("reportData");
        assertEquals(typeGraf, data.get("typeGraf").asInt());
        // Slices are objects that carry title and count. Plain points are bare numbers whose
        // titles sit at the same index in options.titles.
        JsonNode list = data.get("dataList");
        for (int i = 0; i < list.size(); i++) {
            // For example, with dataList [150.0, 30.5] and titles ['03 Y', '04 Y'], the title '04
            // Y' returns 30.5.
            if (list.get(i).has("title") ? list.get(i).get("title").asText().equals(title)
                : data.get("options").get("titles").get(i).asText().equals(title)) {
                return list.get(i).has("count") ? list.get(i).get("count").asDouble() : list.get(i).asDouble();
            }
        }
        // Returning 0 when nothing matches lets a before/after comparison work when the bar or
        // slice did not exist before the insert.
        return 0;
    }

    @Test
    public void loggingModeTellsTheAccessMethodOfTheModule() throws Exception {
        config("");
        // With an empty config, the access method is answered as '-1'.
        assertEquals(json("{'loggingMode':{'reports.mobileLoggingMetod':'-1'}}"), mobile("action", "loggingMode", "mid", "1"));
        config("reports.mobileLoggingMetod=2");
        assertEquals(json("{'loggingMode':{'reports.mobileLoggingMetod':'2'}}"), mobile("action", "loggingMode", "mid", "1"));
    }

    @Test
    public void reportsListNeedsALoginForMethod2AndAddsTheDynamicReportsThatRun() throws Exception {
        // Entry 2 names only java.lang.String, which is not a report, so the expected lists carry
        // just the three titles, and entry 1 lists ContractStructureChanges first.
        config("reports.mobileLoggingMetod=2\n"
            + "reports.mobile.dinamic.1.title=Изменения\n"
            + "reports.mobile.dinamic.1.classes=" + REPORTS + "ContractStructureChanges, java.lang.String\n"
            + "reports.mobile.dinamic.2.title=Пусто\n"
            + "reports.mobile.dinamic.2.classes=java.lang.String");
        // With method 2 a wrong password yields loginException instead of the list.
        assertEquals(json("{'reportsList':{'error':'loginException'}}"),
            mobile("action", "reportsList", "mid", "1", "user", "admin", "pswd", "wrong"));

        JsonNode list = mobile("action", "reportsList", "mid", "1", "user", "admin", "pswd", "admin").get("reportsList");
        assertEquals(json("['Приходы','Договоры','Изменения']"), list.get("titles"));
        JsonNode reports = list.get("reports");
        assertEquals(3, reports.size());
        String[] payments = {"PaymentsMobileReport", "PaymentsTableMobileReport", "Test1", "PaymentsByTypes"};
        for (int i = 0; i < payments.length; i++) {
            // Group 0 must hold the four payment reports in exactly this order.
            assertEquals(REPORTS + payments[i], reports.get(0).get(i).get("className").asText());
        }
        assertEquals(REPORTS + "ContractsStructureByStatus", reports.get(1).get(0).get("className").asText());
        assertEquals(json("{'title':'Приходы( линейный )','className':'" + REPORTS + "ContractStructureChanges','listParam':["
            + "{'id':'Date1','type':1,'title':'От даты','defaultInstance':'11.12.2010','values':null},"
            + "{'id':'Date2','type':1,'title':'До даты','defaultInstance':'03.03.2014','values':null},"
            + "{'id':'flag1','type':5,'title':'По дням','defaultInstance':'false','values':null}]}"), reports.get(2).get(0));
        // The third parameter of the table report maps column numbers to titles. The fields
        // "1,3,4" used later select Договор, Пользователь and Сумма.
        assertEquals(json("{'1':'Договор','2':'Комментарий','3':'Пользователь','4':'Сумма','5':'Дата','6':'Тип платежа','7':'Примечание'}"),
            reports.get(0).get(1).get("listParam").get(2).get("values"));
    }

    @Test
    public void paymentsMobileReportSumsThePaymentsByDayOrMonth() throws Exception {
        payments();
        config("reports.mobileLoggingMetod=1");
        // With flag1=1 the sums are per day, so each of the four payments is its own point titled
        // dd.MM, and each day counts one payment.
        assertEquals(json("{'reportData':{'dataList':[100.0,50.0,30.0,0.5],'typeGraf':1,'options':{'titles':['05.03','20.03','10.04','11.04'],"
                + "'description':['кол-во платежей: 1','кол-во платежей: 1','кол-во платежей: 1','кол-во платежей: 1']}}}"),
            data("PaymentsMobileReport", "Date1", "01.03." + year, "Date2", "01.05." + year, "flag1", "1"));
        // the defaults: by month from 11.12.2010 to 03.03.2014
        double before = value(data("PaymentsMobileReport", "withDefParams", "1"), 1, "06 2012");
        // A payment inside the default range from 2010 to 2014 must raise the June 2012 point by
        // exactly 7.25. Comparing against the value from before ignores any other rows in that
        // month.
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 7.25, '2012-06-15', ?)", cid, pt);
        assertEquals(before + 7.25, value(data("PaymentsMobileReport", "withDefParams", "1"), 1, "06 2012"), 0.001);
    }

    @Test
    public void paymentsTableMobileReportListsTheChosenColumnsWithATotal() throws Exception {
        payments();
        config("reports.mobileLoggingMetod=1");
        // Only March falls between the dates, so the rows are 50.00 and 100.00 under columns 1, 3
        // and 4, followed by a total row of 150.00. User 1 is shown as Администратор.
        assertEquals(json("{'reportData':{'dataList':[['" + contract + "','Администратор','50.00'],['" + contract + "','Администратор','100.00'],"
                + "['','','Всего:150.00']],'typeGraf':4,'options':{'titles':['Договор','Пользователь','Сумма']}}}"),
            data("PaymentsTableMobileReport", "Date1", "01.03." + year, "Date2", "31.03." + year, "fields", "1,3,4", "limit", "10", "sort1", "c3"));
        // the defaults: every column but the note of the last 20 days, newest first so that the limit of 100 keeps it
        recentPayment("42", -19);
        // The date column comes back as yyyy-MM-dd, so the expected day is recomputed with the
        // same -19 offset.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -19);
        // Sorting by id descending puts the payment just added first, whatever else lies in the
        // last 20 days.
        JsonNode answer = data("PaymentsTableMobileReport", "withDefParams", "1", "sort1", "t2.id DESC");
        // The default columns are contract, comment, user, sum, date and type. The note column (7)
        // is absent, and 'мп' is the comment that recentPayment writes.
        assertEquals(json("['" + contract + "','мп','Администратор','42.00','" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())
            + "','" + type + "']"), answer.get("reportData").get("dataList").get(0));
    }

    @Test
    public void test1ReportShowsThePaymentsOfTheLastWeekByDay() throws Exception {
        config("reports.mobileLoggingMetod=1");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String bar = new SimpleDateFormat("dd.MM").format(yesterday.getTime());
        // The before value is taken with an explicit week period, and the after value with the
        // defaults. The equal totals therefore show that the default period also covers yesterday.
        double before = value(data("Test1", "period", "w"), 3, bar);
        // Contract 0 and type 0 are used here, so the payment does not depend on payments() having
        // run.
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (0, 12.5, ?, 0)", new Date(yesterday.getTimeInMillis()));
        JsonNode after = data("Test1", "withDefParams", "1");
        assertEquals(before + 12.5, value(after, 3, bar), 0.001);
        assertEquals(json("{'id':'period','values':'w,m,q,y','titles':'Неделя,Месяц,Квартал,Год'}"),
            after.get("reportData").get("options").get("dataToolbar"));
    }

    @Test
    public void paymentsByTypesSumsThePaymentsOfEachType() throws Exception {
        payments();
        config("reports.mobileLoggingMetod=1");
        // Type sums 100 + 50 + 30 = 180 and smallType sums 0.5, each with its own colour.
        assertEquals(json("{'reportData':{'dataList':[{'title':'" + type + "','color':'#65d656','count':180.0},"
                + "{'title':'" + smallType + "','color':'#ed020b','count':0.5}],'typeGraf':2}}"),
            data("PaymentsByTypes", "d1", "01.03." + year, "d2", "30.04." + year));
        // With f1=1 the smallType slice, 0.5 of 180.5 or about 0.28 %, is no longer listed.
        assertEquals(json("{'reportData':{'dataList':[{'title':'" + type + "','color':'#65d656','count':180.0}],'typeGraf':2}}"),
            data("PaymentsByTypes", "d1", "01.03." + year, "d2", "30.04." + year, "f1", "1"));
        // the defaults: the last 2 days, slices under 1 % folded
        recentPayment("1000000", -1);
        // The type is new and its other payments lie in a distant year, so its slice in the last 2
        // days is exactly the 1000000 just added.
        assertEquals(1000000, value(data("PaymentsByTypes", "withDefParams", "1"), 2, type), 0.001);
    }

    @Test
    public void contractsStructureByStatusCountsTheChosenStatuses() throws Exception {
        config("reports.mobileLoggingMetod=1");
        // Status 3 is the slice titled Закрыт. Its count is read before and after a new contract
        // with that status.
        double before = value(data("ContractsStructureByStatus", "fields", "3"), 2, "Закрыт");
        sql("INSERT INTO contract (title, status) VALUES (?, 3)", "mc" + System.nanoTime());
        assertEquals(before + 1, value(data("ContractsStructureByStatus", "fields", "3"), 2, "Закрыт"), 0.001);
        JsonNode defaults = data("ContractsStructureByStatus", "withDefParams", "1");
        assertEquals(before + 1, value(defaults, 2, "Закрыт"), 0.001);
        // Only the Закрыт slice has the colour #ffca2b.
        for (JsonNode slice : defaults.get("reportData").get("dataList")) {
            assertEquals(slice.get("title").asText().equals("Закрыт"), slice.get("color").asText().equals("#ffca2b"));
        }
        // The fields parameter offers the four statuses 0 to 3, and all of them are chosen by
        // default.
        assertEquals(json("{'id':'fields','type':4,'title':'Статусы','defaultInstance':'0,1,2,3',"
                + "'values':{'0':'Активен','1':'В отключении','2':'Отключен','3':'Закрыт'}}"),
            mobile("action", "reportsList", "mid", "1").get("reportsList").get("reports").get(1).get(0).get("listParam").get(0));
    }

    @Test
    public void contractStructureChangesRunsAsADynamicReport() throws Exception {
        payments();
        // Method 2 requires user and pswd, so the reportData call below passes them.
        config("reports.mobileLoggingMetod=2\nreports.mobile.dinamic.1.title=Изменения\n"
            + "reports.mobile.dinamic.1.classes=" + REPORTS + "ContractStructureChanges");
        // Per month, March is 100 + 50 = 150 and April is 30 + 0.5 = 30.5. Both months count 2
        // payments because both payment types are included.
        assertEquals(json("{'reportData':{'dataList':[150.0,30.5],'typeGraf':1,'options':{'titles':['03 " + year + "','04 " + year
                + "'],'description':['кол-во платежей: 2','кол-во платежей: 2']}}}"),
            data("ContractStructureChanges", "user", "admin", "pswd", "admin", "Date1", "01.03." + year, "Date2", "01.05." + year));
    }

    @Test
    public void errorsOfTheServlet() throws Exception {
        // The error is the same whether mid is missing or names an unknown module.
        assertEquals(json("{'loggingMode':{'error':'didNotSetCorrectModuleCode'}}"), mobile("action", "loggingMode"));
        assertEquals(json("{'loggingMode':{'error':'didNotSetCorrectModuleCode'}}"), mobile("action", "loggingMode", "mid", "999"));
        assertEquals(json("{'error':'didNotSetAction'}"), mobile("mid", "1"));
        config("");
        // reportsList needs an access method, whereas loggingMode with the same empty config
        // answers '-1'.
        assertEquals(json("{'reportsList':{'error':'didNotSetAccessMethod'}}"), mobile("action", "reportsList", "mid", "1"));
        config("reports.mobileLoggingMetod=1");
        assertEquals(json("{'error':'incorrectAction'}"), mobile("action", "other", "mid", "1"));
        // A class that exists but is not a report yields classFailType, and a class that does not
        // exist yields classError.
        assertEquals(json("{'reportData':{'error':'classFailType'}}"), mobile("action", "reportData", "mid", "1", "id", "java.lang.String"));
        assertEquals(json("{'reportData':{'error':'classError'}}"), mobile("action", "reportData", "mid", "1", "id", "no.such.Report"));
        // the table without its dates has no data
        assertEquals(json("{'reportData':{'error':'dataNull'}}"), data("PaymentsTableMobileReport"));
    }
}
