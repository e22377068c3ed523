package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.sql.Connection;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;

/**
 * Templates that hold their own query (Report_Default) and the CSV reports.
 */
public class TemplateReportsTest extends ReportTestBase {
    private static String prefix;

    @BeforeClass
    public static void payments() throws Exception {
        startServer();
        prefix = "tpl" + System.nanoTime();
        int pt = sql("INSERT INTO contract_payment_types (title) VALUES (?)", prefix + "type");
        int cid1 = sql("INSERT INTO contract (title) VALUES (?)", prefix + "-a");
        int cid2 = sql("INSERT INTO contract (title) VALUES (?)", prefix + "-b");
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 1.50, '2032-05-02', ?)", cid1, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 2.00, '2032-05-03', ?)", cid1, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 7.00, '2032-05-04', ?)", cid2, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 9.00, '2032-06-04', ?)", cid2, pt);
    }

    private static Reply run(String id) throws Exception {
        return report("report_id", id, "report_date1", "01.05.2032", "report_date2", "31.05.2032", "report_mask", prefix,
            "report_mid", "0");
    }

    @Test
    public void sqlTemplateExpandsItsMacros() throws Exception {
        Reply reply = run("custom_sql");
        assertEquals("jasper", reply.type);
        String print = reply.print();
        assertTrue(print, print.contains(prefix + "-a\n1.50\n02.05.2032\n05.2032") && print.contains("7.00\n04.05.2032"));
        assertTrue(print, !print.contains("9.00"));
    }

    @Test
    public void scriptTemplatesFillRowsAndParameters() throws Exception {
        for (String language : new String[]{"bgbs", "javascript", "java"}) {
            String print = run("custom_" + language).print();
            assertTrue(language + ": " + print, print.contains("count\n2\n") && print.contains(prefix + "-a\n3.50\n")
                && print.contains(prefix + "-b\n7.00\n"));
        }
        // the sub-dataset of the bgbs template runs through BGBSQueryExecuterFactory
        assertTrue(run("custom_bgbs").print().contains("Тип: " + prefix + "type"));
    }

    @Test
    public void failedFillAnswersErrorWithItsText() throws Exception {
        Reply reply = report("report_id", "custom_bgbs", "report_mask", prefix);
        assertEquals("error", reply.type);
        assertTrue(reply.text(), reply.text().contains("Exception"));
    }

    @Test
    public void csvReportsOfScriptAndDynamicClass() throws Exception {
        Reply reply = run("custom_csv");
        assertTrue(reply.type, reply.type.startsWith("cvs"));
        String[] lines = reply.text().split("\n");
        assertEquals("#cid;Договор;Сумма", lines[0]);
        assertTrue(lines[1], lines[1].matches("\"\\d+\";\"" + prefix + "-a\";\"3.50\""));
        assertEquals(3, lines.length);

        reply = run("custom_csv_dyn");
        assertEquals("Договор;Дата;Сумма\n\"" + prefix + "-a\";\"02.05.2032\";\"1.50\"\n\"" + prefix + "-a\";\"03.05.2032\";\"2.00\"\n\""
            + prefix + "-b\";\"04.05.2032\";\"7.00\"\n", reply.text());
    }

    @Test
    public void xpathTemplateToPdfAndXls() throws Exception {
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(
            "<payments><payment title='" + prefix + "-x' summa='5.25'/></payments>")));
        BGReportFilter filter = new BGReportFilter(new HashMap<String, String>(), null);
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool()) {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            BGReportTemplate.fillReportToPdfStream(BGReportTemplate.getJasperReport(new URI("reports/custom_xpath.jrxml")),
                filter, con, doc, pdf);
            assertTrue(pdf.toString("ISO-8859-1").startsWith("%PDF"));
            ByteArrayOutputStream xls = new ByteArrayOutputStream();
            BGReportTemplate.fillReportToXlsStream(BGReportTemplate.getJasperReport(new URI("reports/custom_xpath.jrxml")),
                filter, con, doc, xls);
            byte[] bytes = xls.toByteArray();
            assertTrue(bytes.length > 512 && (bytes[0] & 0xff) == 0xd0 && (bytes[1] & 0xff) == 0xcf);
            assertTrue(new String(bytes, "ISO-8859-1").contains(prefix + "-x"));
        }
    }
}
