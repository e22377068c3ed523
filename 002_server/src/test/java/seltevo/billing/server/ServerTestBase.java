package seltevo.billing.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

/**
 * Starts the real server once, from data/data.properties and the tests' own test.properties on a free port, and calls
 * /executer as the client does. -Ddb.url=... points the tests at another database.
 */
public abstract class ServerTestBase {
    private static String serverUrl;
    /** where the calls go: the server started here unless a test points it elsewhere */
    protected static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts only once per JVM, and later test classes reuse its URL. url is reset
        // before each class, so a class that pointed it elsewhere does not affect the next one.
        if (serverUrl == null) {
            // These lines are appended after data.properties, so they come later in the text. Port
            // 0 asks for a free port, and db.url is added only when the system property is set.
            String settings = new String(Files.readAllBytes(Paths.get("data/data.properties")), StandardCharsets.UTF_8)
                + "\nserver.port=0\n" + (System.getProperty("db.url") != null ? "db.url=" + System.getProperty("db.url") + "\n" : "");
            // test.properties must be on the test classpath; without it the stream is null and
            // reading it throws.
            try (InputStream in = ServerTestBase.class.getResourceAsStream("/test.properties")) {
                settings += "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The trailing slash is cut so that paths such as /executer can be appended directly.
            serverUrl = Server.start(new Setup(settings)).getURI().toString().replaceAll("/$", "");
        }
        url = serverUrl;
    }

    /** form fields as name, value pairs */
    protected static String form(String... params) throws Exception {
        StringBuilder result = new StringBuilder();
        // A last name without a value is skipped. Only values are URL-encoded, so names must not
        // need encoding.
        for (int i = 0; i + 1 < params.length; i += 2) {
            result.append(result.length() > 0 ? "&" : "").append(params[i]).append("=")
                .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return result.toString();
    }

    protected static byte[] post(String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above the error stream is read, so a failure returns its body instead
        // of throwing.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            in.transferTo(result);
            return result.toByteArray();
        }
    }

    /** a call through the client's own transport */
    protected static Document callAs(String user, String pswd, String module, String action, String... params) throws Exception {
        Request request = new Request();
        request.setModule(module);
        request.setAction(action);
        // As in form, a last name without a value is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.setAttribute(params[i], params[i + 1]);
        }
        return XMLUtils.parseDocument(new TransferData(url, user, pswd).send(request).getInputStream());
    }

    /** a call of the seeded admin */
    protected static Document call(String module, String action, String... params) throws Exception {
        return callAs("admin", "admin", module, action, params);
    }

    protected static String status(Document doc) {
        return doc.getDocumentElement().getAttribute("status");
    }

    protected static Document ok(Document doc) {
        // The document's text is the assert message, so a wrong status shows what the server
        // answered.
        assertEquals(doc.getDocumentElement().getTextContent(), "ok", status(doc));
        return doc;
    }

    protected static String text(Document doc, String xpath) {
        return XMLUtils.selectText(doc, xpath);
    }

    /** how many elements the xpath finds */
    protected static int size(Document doc, String xpath) {
        return XMLUtils.selectElements(doc, xpath).size();
    }

    /** runs an update with the values as parameters; the generated key, 0 if none */
    protected static int sql(String query, Object... values) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** the first column of the first row of a query with the values as parameters, null if there is no row */
    protected static String select(String query, Object... values) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
