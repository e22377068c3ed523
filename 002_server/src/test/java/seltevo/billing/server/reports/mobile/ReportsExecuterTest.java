package seltevo.billing.server.reports.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import seltevo.billing.server.reports.ReportTestBase;

/**
 * The JSON servlet /mobile of the mobile reports.
 */
public class ReportsExecuterTest extends ReportTestBase {
    private static final String PKG = "seltevo.billing.server.reports.mobile.reports.";
    private static String mid;

    @BeforeClass
    public static void mobileModule() throws Exception {
        startServer();
        mid = String.valueOf(module("reports", "reports.mobileLoggingMetod=2\nreports.mobile.dinamic.1.title=Структура\n"
            + "reports.mobile.dinamic.1.classes=" + PKG + "ContractStructureChanges, java.lang.String"));
    }

    private static JsonNode mobile(String... params) throws Exception {
        return new ObjectMapper().readTree(post("/mobile", form(params)));
    }

    private static JsonNode data(String id, String... params) throws Exception {
        String[] all = new String[params.length + 10];
        System.arraycopy(new String[]{"action", "reportData", "mid", mid, "user", "admin", "pswd", "admin", "id", PKG + id}, 0, all, 0, 10);
        System.arraycopy(params, 0, all, 10, params.length);
        return mobile(all).get("reportData");
    }

    @Test
    public void loggingModeTellsTheAccessMethod() throws Exception {
        assertEquals("{\"loggingMode\":{\"reports.mobileLoggingMetod\":\"2\"}}", mobile("action", "loggingMode", "mid", mid).toString());
    }

    @Test
    public void reportsListHasTheBuiltInAndTheConfiguredReports() throws Exception {
        JsonNode list = mobile("action", "reportsList", "mid", mid, "user", "admin", "pswd", "admin").get("reportsList");
        assertEquals("[\"Приходы\",\"Договоры\",\"Структура\"]", list.get("titles").toString());
        assertEquals(PKG + "PaymentsTableMobileReport", list.get("reports").get(0).get(1).get("className").asText());
        JsonNode param = list.get("reports").get(0).get(1).get("listParam").get(3);
        assertEquals("limit:2:100:1000", param.get("id").asText() + ":" + param.get("type").asInt() + ":"
            + param.get("defaultInstance").asText() + ":" + param.get("values").get("1000").asText());
        assertEquals("Активен", list.get("reports").get(1).get(0).get("listParam").get(0).get("values").get("0").asText());
        assertEquals(1, list.get("reports").get(2).size());
        assertEquals(PKG + "ContractStructureChanges", list.get("reports").get(2).get(0).get("className").asText());

        assertEquals("{\"reportsList\":{\"error\":\"loginException\"}}",
            mobile("action", "reportsList", "mid", mid, "user", "admin", "pswd", "wrong").toString());
    }

    @Test
    public void reportDataOfThePaymentReports() throws Exception {
        int y = year();
        int pt1 = sql("INSERT INTO contract_payment_types (title) VALUES (?)", "Касса" + y);
        int pt2 = sql("INSERT INTO contract_payment_types (title) VALUES (?)", "Банк" + y);
        int cid = contract("mob", 0);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, uid) VALUES (?, 100, ?, ?, 1)", cid, y + "-02-10", pt1);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, uid) VALUES (?, 50, ?, ?, 1)", cid, y + "-03-11", pt2);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, uid) VALUES (?, 0.5, ?, ?, 1)", cid, y + "-03-12", pt2 + 1000);

        JsonNode data = data("PaymentsMobileReport", "Date1", "01.01." + y, "Date2", "31.12." + y);
        assertEquals("[100.0,50.5]", data.get("dataList").toString());
        assertEquals(1, data.get("typeGraf").asInt());
        assertEquals("[\"02 " + y + "\",\"03 " + y + "\"]", data.get("options").get("titles").toString());

        data = data("PaymentsByTypes", "d1", "01.01." + y, "d2", "31.12." + y, "f1", "true");
        assertEquals(2, data.get("typeGraf").asInt());
        assertEquals("[{\"title\":\"Касса" + y + "\",\"color\":\"#65d656\",\"count\":100.0},{\"title\":\"Банк" + y
            + "\",\"color\":\"#ed020b\",\"count\":50.0}]", data.get("dataList").toString());

        data = data("PaymentsTableMobileReport", "Date1", "01.03." + y, "Date2", "31.03." + y, "fields", "1,4", "limit", "10",
            "sort1", "t2.summa");
        assertEquals(4, data.get("typeGraf").asInt());
        assertTrue(data.toString(), data.get("dataList").toString().contains("[\"" + title(cid) + "\",\"50.00\"]"));

        String yesterday = new SimpleDateFormat("dd.MM").format(new Date(System.currentTimeMillis() - 86400000L));
        sql("INSERT INTO contract_payment (cid, summa, dt, pt, uid) VALUES (?, 7, CURDATE() - INTERVAL 1 DAY, ?, 1)", cid, pt1);
        data = data("Test1");
        assertEquals(3, data.get("typeGraf").asInt());
        assertEquals("period", data.get("options").get("dataToolbar").get("id").asText());
        assertTrue(data.toString(), data.get("dataList").toString().contains("{\"title\":\"" + yesterday + "\",\"color\""));

        data = data("ContractStructureChanges", "Date1", "01.01." + y, "Date2", "31.12." + y, "flag1", "true");
        assertEquals("[\"10.02\",\"11.03\",\"12.03\"]", data.get("options").get("titles").toString());
    }

    @Test
    public void reportDataWithDefaultParametersAndByStatus() throws Exception {
        sql("INSERT INTO contract (title, status) VALUES (?, 4)", "st" + System.nanoTime());
        JsonNode data = data("ContractsStructureByStatus", "fields", "4");
        assertEquals("Приостановлен", data.get("dataList").get(0).get("title").asText());
        assertEquals(1, data.get("dataList").size());
        assertTrue(data.get("dataList").get(0).get("count").asDouble() >= 1);

        data = data("PaymentsTableMobileReport", "withDefParams", "1");
        assertEquals(4, data.get("typeGraf").asInt());
        assertTrue(data.get("dataList").isArray());
    }

    @Test
    public void errorsTheServletNames() throws Exception {
        assertEquals("{\"reportsList\":{\"error\":\"didNotSetCorrectModuleCode\"}}", mobile("action", "reportsList", "mid", "999999").toString());
        assertEquals("{\"error\":\"didNotSetAction\"}", mobile("mid", mid).toString());
        assertEquals("{\"reportsList\":{\"error\":\"didNotSetAccessMethod\"}}", mobile("action", "reportsList", "mid", "1").toString());
        assertEquals("{\"error\":\"incorrectAction\"}", mobile("action", "x", "mid", mid, "user", "admin", "pswd", "admin").toString());
        assertEquals("{\"error\":\"classFailType\"}", mobile("action", "reportData", "mid", mid, "user", "admin", "pswd", "admin",
            "id", "java.lang.String").get("reportData").toString());
        assertEquals("{\"error\":\"dataNull\"}", data("PaymentsTableMobileReport").toString());
    }
}
