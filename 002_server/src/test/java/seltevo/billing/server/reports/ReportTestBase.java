package seltevo.billing.server.reports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.After;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import seltevo.billing.server.ServerTestBase;

/**
 * Runs reports as the client does (module reports, action Report, contentType=binary) and puts test rows into
 * the database; the module rows a test adds are deleted after it.
 */
public abstract class ReportTestBase extends ServerTestBase {
    /** the statements (with their id) that delete the rows others would see */
    private static final List<Object[]> undo = new ArrayList<Object[]>();

    /**
     * Statements run after each test in the order they were added, so a row must be registered
     * before any row that refers to it is registered after it. The list is static and shared by
     * every test class in the run.
     */
    protected static void undo(String query, int id) {
        undo.add(new Object[]{query, id});
    }

    @After
    public void deleteAddedRows() throws Exception {
        for (Object[] u : undo) {
            sql((String) u[0], u[1]);
        }
        // The event goes out only when something was deleted, and the list is emptied first so the
        // next test starts with no statements.
        if (!undo.isEmpty()) {
            undo.clear();
            // Tells the server's listeners that module rows changed once the added module rows are
            // gone.
            EventProcessor.getInstance().publish(new ModulesChangedEvent(0));
        }
    }

    /** the reply of a report: its content type and body */
    protected static class Reply {
        public String type;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** the texts of the filled Jasper report, one line each */
        public String print() throws Exception {
            // The body has to be a serialized JasperPrint; an error or CSV reply fails to load
            // here.
            JasperPrint print = (JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(body));
            StringBuilder result = new StringBuilder();
            for (JRPrintPage page : print.getPages()) {
                texts(page.getElements(), result);
            }
            return result.toString();
        }

        /**
         * Frames are walked recursively so that nested texts are kept. Elements that are neither
         * text nor frame add nothing.
         */
        private static void texts(List<JRPrintElement> elements, StringBuilder result) {
            for (JRPrintElement e : elements) {
                if (e instanceof JRPrintText) {
                    // Each text element becomes its own line, so a label and its value show up as
                    // adjacent lines, for example "count\n2\n".
                    result.append(((JRPrintText) e).getFullText()).append('\n');
                } else if (e instanceof JRPrintFrame) {
                    texts(((JRPrintFrame) e).getElements(), result);
                }
            }
        }
    }

    /** the report of the reports module (mid 1) with these report_* parameters as name, value pairs */
    protected static Reply report(String... params) throws Exception {
        return reportOf(1, params);
    }

    protected static Reply reportOf(int mid, String... params) throws Exception {
        String body = form("module", "reports", "action", "Report", "mid", String.valueOf(mid), "user", "admin",
            "pswd", "admin", "contentType", "binary") + "&" + form(params);
        HttpURLConnection con = (HttpURLConnection) new URL(url + "/executer").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = new Reply();
        // For an HTTP error status getInputStream throws, so a failed request fails the test
        // instead of returning a Reply.
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            in.transferTo(result);
            reply.body = result.toByteArray();
        }
        reply.type = con.getContentType();
        return reply;
    }

    /** a new contract with a unique title that starts with the prefix */
    protected static int contract(String prefix, long gr) throws Exception {
        // The nanoTime suffix keeps titles from clashing across tests and runs.
        String title = prefix + System.nanoTime();
        return sql("INSERT INTO contract (title, comment, gr, date1) VALUES (?, 'c', ?, '2020-01-01')", title, gr);
    }

    /** a year of its own for the rows of a test: 2100..2899 */
    protected static int year() {
        // Microseconds modulo 800, so the result is 2100..2899. For example, nanoTime 1234567000
        // gives 1234567 % 800 = 167, which is year 2267.
        return 2100 + (int) (System.nanoTime() / 1000 % 800);
    }

    /** a year of its own in which the count query (? the year) finds no rows */
    protected static int year(String count) throws Exception {
        int y = year();
        // The count query must take the year as its only parameter and answer "0" as text. The
        // loop keeps drawing years until it does.
        while (!"0".equals(select(count, y))) {
            y = year();
        }
        return y;
    }

    /** a new module instance with these settings, of the installed module of the name (made if missing) */
    protected static int module(String name, String config) throws Exception {
        // The installed module row is added only when none has the name. Its delete is registered
        // either way.
        undo("DELETE FROM installed_modules WHERE id=?", sql("INSERT INTO installed_modules (name, title) SELECT ?, ? FROM DUAL"
            + " WHERE NOT EXISTS (SELECT id FROM installed_modules WHERE name=?)", name, name, name));
        int mid = sql("INSERT INTO module (name, title) VALUES (?, ?)", name, name);
        sql("INSERT INTO module_config (mid, config) VALUES (?, ?)", mid, config);
        undo("DELETE FROM module WHERE id=?", mid);
        undo("DELETE FROM module_config WHERE mid=?", mid);
        return mid;
    }

    protected static String title(int cid) throws Exception {
        return select("SELECT title FROM contract WHERE id=?", cid);
    }
}
