/*
 * Runs report templates end to end against database rows that each test seeds under its own unique
 * prefix, and checks the printed text or CSV that comes back. Most tests go through report(),
 * whose Reply gives the answer type and its text or print. The xpath and failure tests instead
 * call BGReportTemplate directly with a pooled connection. The last two tests read single rows and
 * fields straight from BGRSDataSource and BGXmlDataSource, with fields built by field().
 */
package seltevo.billing.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.admin.reports.BGRSDataSource;
import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.admin.reports.BGXmlDataSource;

/**
 * Templates that hold their own query (Report_Default) and the CSV reports.
 */
public class TemplateReportsTest extends ReportTestBase {

    /** payments of a type of its own: to contract prefix-a 1.50 and 2.00, to prefix-b 7.00 in May 2032 and 9.00 in June; the prefix */
    private static String payments() throws Exception {
        // The nanoTime suffix makes titles unique, so a report masked by the prefix sees only this
        // call's rows and none left by earlier runs.
        String prefix = "tpl" + System.nanoTime();
        // The value sql returns is used as the new row's id, so the payments below link to this
        // type and these contracts.
        int pt = sql("INSERT INTO contract_payment_types (title) VALUES (?)", prefix + "type");
        int cid1 = sql("INSERT INTO contract (title) VALUES (?)", prefix + "-a");
        int cid2 = sql("INSERT INTO contract (title) VALUES (?)", prefix + "-b");
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 1.50, '2032-05-02', ?)", cid1, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 2.00, '2032-05-03', ?)", cid1, pt);
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 7.00, '2032-05-04', ?)", cid2, pt);
        // The June payment falls outside the May range used by run(), so any "9.00" in a print
        // means the date filter failed.
        sql("INSERT INTO contract_payment (cid, summa, dt, pt) VALUES (?, 9.00, '2032-06-04', ?)", cid2, pt);
        return prefix;
    }

    /** the report of May 2032 of the contracts of the prefix */
    private static Reply run(String id, String prefix) throws Exception {
        // Dates use dd.MM.yyyy, and the range covers May 2032 exactly, so the first three payments
        // are included and the fourth is not.
        return report("report_id", id, "report_date1", "01.05.2032", "report_date2", "31.05.2032", "report_mask", prefix,
            "report_mid", "0");
    }

    /** the sums per contract of a script template of the payments of the prefix, with its count parameter; the print */
    private static String assertScriptTemplate(String language, String prefix) throws Exception {
        // In May, contract -a sums to 1.50 + 2.00 = 3.50 and -b to 7.00, giving a count of 2
        // contracts. These are the values matched in the print.
        Reply reply = run("custom_" + language, prefix);
        assertEquals("jasper", reply.type);
        String print = reply.print();
        assertTrue(print, print.contains("count\n2\n") && print.contains(prefix + "-a\n3.50\n") && print.contains(prefix + "-b\n7.00\n"));
        assertTrue(print, !print.contains("9.00"));
        return print;
    }

    @Test
    public void sqlTemplateExpandsItsMacros() throws Exception {
        String prefix = payments();
        Reply reply = run("custom_sql", prefix);
        assertEquals("jasper", reply.type);
        String print = reply.print();
        // One row per payment: title, sum, day and month. So -a shows 1.50 on 02.05.2032 in
        // 05.2032, and -b shows 7.00 on 04.05.2032.
        assertTrue(print, print.contains(prefix + "-a\n1.50\n02.05.2032\n05.2032") && print.contains("7.00\n04.05.2032"));
        assertTrue(print, !print.contains("9.00"));
    }

    @Test
    public void sqlTemplateTakesAMaskWithAQuote() throws Exception {
        // The apostrophe in the title checks that the mask reaches the query without breaking its
        // quoting.
        String title = "O'Neil" + System.nanoTime();
        sql("INSERT INTO contract (title) VALUES (?)", title);
        String print = report("report_id", "custom_link", "report_mask", title).print();
        assertTrue(print, print.contains(title));
    }

    @Test
    public void bgbsTemplateFillsRowsParametersAndItsSubDataset() throws Exception {
        String prefix = payments();
        // the sub-dataset runs through BGBSQueryExecuterFactory
        assertTrue(assertScriptTemplate("bgbs", prefix).contains("Тип: " + prefix + "type"));
    }

    @Test
    public void javascriptTemplateFillsRowsParametersAndItsSubDataset() throws Exception {
        String prefix = payments();
        assertTrue(assertScriptTemplate("javascript", prefix).contains("Тип: " + prefix + "type"));
    }

    @Test
    public void javaTemplateFillsRowsAndParameters() throws Exception {
        assertScriptTemplate("java", payments());
    }

    @Test
    public void failedFillAnswersErrorWithItsText() throws Exception {
        // With no report dates the bgbs template fails while filling, and the reply carries an
        // error type with the exception text.
        Reply reply = report("report_id", "custom_bgbs", "report_mask", payments());
        assertEquals("error", reply.type);
        assertTrue(reply.text(), reply.text().contains("Exception"));
    }

    @Test
    public void csvReportOfABeanShellScript() throws Exception {
        String prefix = payments();
        Reply reply = run("custom_csv", prefix);
        // The answer type is matched only by its prefix.
        assertTrue(reply.type, reply.type.startsWith("cvs"));
        String[] lines = reply.text().split("\n");
        assertEquals("#cid;Договор;Сумма", lines[0]);
        assertTrue(lines[1], lines[1].matches("\"\\d+\";\"" + prefix + "-a\";\"3.50\""));
        assertTrue(lines[2], lines[2].matches("\"\\d+\";\"" + prefix + "-b\";\"7.00\""));
        // One header line plus one summed line per contract in May gives exactly 3 lines. A split
        // on "\n" drops the trailing empty piece.
        assertEquals(3, lines.length);
    }

    @Test
    public void csvReportOfADynamicClass() throws Exception {
        String prefix = payments();
        // Unlike custom_csv, this report gives one line per payment, with no cid column, in date
        // order.
        assertEquals("Договор;Дата;Сумма\n\"" + prefix + "-a\";\"02.05.2032\";\"1.50\"\n\"" + prefix + "-a\";\"03.05.2032\";\"2.00\"\n\""
            + prefix + "-b\";\"04.05.2032\";\"7.00\"\n", run("custom_csv_dyn", prefix).text());
    }

    /** the xpath template filled from a document of one payment, as BGReportTemplate writes it (PDF or XLS) */
    private static byte[] xpathTemplate(String title, boolean pdf) throws Exception {
        // called directly: over /executer ActionReport passes no document, so an xpath query has nothing to read
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader("<payments><payment title='" + title + "' summa='5.25'/></payments>")));
        // The filter gets an empty parameter map, so the template fills from the document alone.
        BGReportFilter filter = new BGReportFilter(new HashMap<String, String>(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources hands the pooled connection back even when a fill throws.
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool()) {
            if (pdf) {
                BGReportTemplate.fillReportToPdfStream(BGReportTemplate.getJasperReport(new URI("reports/custom_xpath.jrxml")), filter, con, doc, out);
            } else {
                BGReportTemplate.fillReportToXlsStream(BGReportTemplate.getJasperReport(new URI("reports/custom_xpath.jrxml")), filter, con, doc, out);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void xpathTemplateToPdf() throws Exception {
        // The Cyrillic title checks that the PDF keeps non-Latin text that the extractor can read
        // back.
        String title = "ВТ-Альфа" + System.nanoTime();
        PdfReader pdf = new PdfReader(xpathTemplate(title, true));
        assertEquals(1, pdf.getNumberOfPages());
        String page = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(page, page.contains(title) && page.contains("5.25"));
    }

    @Test
    public void xpathTemplateToXls() throws Exception {
        // This title is plain ASCII, so decoding the bytes as ISO-8859-1 finds it wherever the XLS
        // stores it as single bytes.
        String title = "tpl" + System.nanoTime() + "-x";
        byte[] bytes = xpathTemplate(title, false);
        assertTrue(bytes.length > 512 && (bytes[0] & 0xff) == 0xd0 && (bytes[1] & 0xff) == 0xcf);
        assertTrue(new String(bytes, "ISO-8859-1").contains(title));
    }

    @Test
    public void failedFillReachesTheCallerOfThePdfAndXlsExports() throws Exception {
        // custom_bgbs fails without its dates
        JasperReport report = BGReportTemplate.getJasperReport(new URI("reports/custom_bgbs.jrxml"));
        BGReportFilter filter = new BGReportFilter(new HashMap<String, String>(), null);
        // Each of the three export paths must throw to its caller. One that swallowed the failure
        // would leave the count below 3.
        int failed = 0;
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool()) {
            for (int i = 0; i < 3; i++) {
                try {
                    if (i == 0) {
                        BGReportTemplate.fillReportToPdfStream(report, filter, con, null, new ByteArrayOutputStream());
                    } else if (i == 1) {
                        BGReportTemplate.fillReportToXlsStream(report, filter, con, null, new ByteArrayOutputStream());
                    } else {
                        // The list overload exports several reports into one PDF. Here it gets a
                        // single report.
                        BGReportTemplate.fillReportToPdfStream(Collections.singletonList(report), filter, con, null, new ByteArrayOutputStream());
                    }
                } catch (Exception e) {
                    failed++;
                }
            }
        }
        assertEquals(3, failed);
    }

    /**
     * Builds a bare field like the ones a compiled template declares: a name, a value class and an
     * optional description.
     */
    private static JRDesignField field(String name, Class<?> type, String description) {
        JRDesignField f = new JRDesignField();
        f.setName(name);
        f.setValueClass(type);
        f.setDescription(description);
        return f;
    }

    @Test
    public void rsDataSourceReadsTheDayIntoACalendarAndFailsOnAnUnknownField() throws Exception {
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool();
             ResultSet rs = con.createStatement().executeQuery("SELECT TIMESTAMP('2032-05-02 10:30:00') AS dt")) {
            BGRSDataSource ds = new BGRSDataSource(rs);
            assertTrue(ds.next());
            // A Calendar field keeps the time of day from the TIMESTAMP column, not just the date.
            Calendar c = (Calendar) ds.getFieldValue(field("dt", Calendar.class, null));
            assertEquals("02.05.2032 10:30", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(c.getTime()));
            try {
                // The result set has only the dt column, so asking for title must raise
                // JRException.
                ds.getFieldValue(field("title", String.class, null));
                fail();
            } catch (JRException e) {
            }
        }
    }

    @Test
    public void xmlDataSourceReadsTextRowsAndElementTexts() throws Exception {
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader("<p> <a v='1'/> <b>2</b><c/></p>")));
        BGXmlDataSource ds = new BGXmlDataSource(doc.getDocumentElement());
        StringBuilder rows = new StringBuilder();
        while (ds.next()) {
            rows.append(ds.getFieldValue(field("v", String.class, null))).append(';');
        }
        // the rows: text, a, text, b, c
        assertEquals(";1;;;;", rows.toString());
        // After the last row, a Boolean field with the description "." reads as FALSE.
        assertEquals(Boolean.FALSE, ds.getFieldValue(field("e", Boolean.class, ".")));
        // select evaluates an absolute path from the document root and returns the element's text.
        assertEquals("2", ds.select("/p/b"));
    }
}
