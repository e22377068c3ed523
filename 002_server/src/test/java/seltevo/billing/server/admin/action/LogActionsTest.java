/*
 * Drives the admin module's query-log actions through the running server and checks what they
 * store and show. Each test makes its own rows under a key built from System.nanoTime(), so it
 * finds them among rows that other tests and earlier runs leave in the shared tables. The logging
 * test writes through a real request. The others insert log rows straight into the current month's
 * table, read them back through LogViewer, FindQueryLog, WebLogonLog or WebQueryLogTable, and
 * compare attributes picked by XPath.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ServerTestBase;

public class LogActionsTest extends ServerTestBase {
    /**
     * Today's date in the text form TimeUtils gives, used as both ends of the date range so a
     * search covers the rows made now.
     */
    private static final String TODAY = TimeUtils.formatDate(new Date());

    /**
     * Name of this month's query_log table; rows written with now() land in it, and the actions
     * find them there for today's range.
     */
    private static final String LOG = ServerUtils.getMonthTableName("query_log", new Date());

    @Test
    public void theExecuterLogsEachRequestButItsPasswords() throws Exception {
        String marker = "ql" + System.nanoTime();
        // The remainder below 1000000000 keeps the value within int, and the clock makes it
        // unlikely that another row already holds this cid.
        int cid = (int) (System.nanoTime() % 1000000000);
        // a request above 64 KB is logged too
        ok(call("admin", "LogViewer", "cid", "" + cid, "marker", marker, "user_pswd", "x", "pad", "x".repeat(70000)));
        // The request's parameters are stored in the query column, and looking the row up by the
        // cid sent finds this request only.
        String query = select("SELECT query FROM " + LOG + " WHERE cid=?", cid);
        assertTrue(query.contains("marker=" + marker) && query.contains("pad=xxx"));
        // No parameter whose name holds pswd, user_pswd here, may reach the stored text; on
        // failure the message shows the whole stored query.
        assertFalse(query, query.contains("pswd"));
        // CONCAT_WS joins user id, module and action with '|', so the row must name user 1 and the
        // admin LogViewer action.
        assertEquals("1|admin|LogViewer", select("SELECT CONCAT_WS('|', user, module, action) FROM " + LOG + " WHERE cid=?", cid));
    }

    @Test
    public void logViewerOffersTheUsersModulesAndActions() throws Exception {
        String mod = "m" + System.nanoTime();
        // The key sql returns for the insert is the id LogViewer uses for the action's item.
        int aid = sql("INSERT INTO user_module_action (description, module, action) VALUES ('log', ?, 'Find')", mod);
        Document viewer = ok(call("admin", "LogViewer"));
        // The -2 entry is titled as the choice of any user; real users are titled by login
        // followed by the bracketed name.
        assertEquals("Любой", text(viewer, "/data/users/item[@id='-2']/@title"));
        assertEquals("admin [ Администратор ]", text(viewer, "/data/users/item[@id='1']/@title"));
        assertEquals("Отчёты", text(viewer, "/data/modules/item[@id='reports']/@title"));
        // An action's title is its module and action joined with ' + '; the description column
        // plays no part in it.
        assertEquals(mod + " + Find", text(viewer, "/data/actions/item[@id='" + aid + "']/@title"));
    }

    @Test
    public void findQueryLogFiltersTheMonthsRows() throws Exception {
        String title = "ql" + System.nanoTime();
        int cid = sql("INSERT INTO contract (title) VALUES (?)", title);
        // The executer makes the month's table on each request, so this call ensures LOG exists
        // before rows are inserted directly.
        ok(call("admin", "LogViewer"));
        String row = "INSERT INTO " + LOG + " (user, ip, dt, query, cid, module, action) VALUES (1, '127.0.0.1', now(), ?, ?, 'admin', ?)";
        sql(row, "a=1\nb=2", cid, "LogViewer");
        sql(row, "c=3", cid, "UserList");
        // This row has cid 0, so the contract filter must drop it; with the two rows above, the
        // expected count is 2.
        sql(row, "d=4", 0, "LogViewer");

        Document log = ok(call("admin", "FindQueryLog", "userId", "1", "date1", TODAY, "date2", TODAY, "contractList", "" + cid));
        assertEquals("2", text(log, "/data/table/@allRecord"));
        // Lines of the stored query come back joined with '; ', so 'a=1\nb=2' is matched as 'a=1;
        // b=2'; f4 holds the contract title and f5 module ' + ' action.
        assertEquals(title + "|admin + LogViewer", text(log, "/data/table/data/row[@f0='a=1; b=2']/@f4") + "|"
            + text(log, "/data/table/data/row[@f0='a=1; b=2']/@f5"));
        int aid = sql("INSERT INTO user_module_action (description, module, action) VALUES ('log', 'admin', 'UserList')");
        // The action filter takes user_module_action ids; aid names admin and UserList, so of the
        // three rows only c=3 is left.
        Document byAction = ok(call("admin", "FindQueryLog", "date1", TODAY, "date2", TODAY, "contractList", "" + cid, "actionList", "" + aid));
        assertEquals("1", text(byAction, "/data/table/@allRecord"));
        assertEquals("c=3", text(byAction, "/data/table/data/row/@f0"));
        // A request without date2 and with a list joined by ';' gets the error status.
        assertEquals("error", status(call("admin", "FindQueryLog", "date1", TODAY, "contractList", "1;2")));
    }

    @Test
    public void webLogonLogShowsGoodAndFailedLogons() throws Exception {
        String title = "wl" + System.nanoTime();
        int cid = sql("INSERT INTO contract (title) VALUES (?)", title);
        sql("INSERT INTO contract_logon_ok (dt, cid, ip, session_id, password_type) VALUES (now(), ?, '127.0.0.2', 's1', '0')", cid);
        // The failed logon carries error code 3 and its request data, which the error view joins
        // as '[3] q=1'.
        sql("INSERT INTO contract_logon_error (dt, cid, ip, login, error_code, request_data) VALUES (now(), ?, '127.0.0.3', 'x', 3, 'q=1')", cid);

        Document good = ok(call("admin", "WebLogonLog", "contracts", String.valueOf(cid), "date1", TODAY, "date2", TODAY));
        assertEquals("s1", text(good, "/data/table/data/row/@sessionId"));
        assertEquals(title, text(good, "/data/table/data/row/@contract"));
        assertEquals("1", text(good, "/data/table/@recordCount"));

        // logType=error switches to the failed logons; no dates are sent here, yet the row is
        // still found.
        Document failed = ok(call("admin", "WebLogonLog", "logType", "error", "contracts", String.valueOf(cid)));
        assertEquals("[3] q=1", text(failed, "/data/table/data/row/@errorCode"));
        assertEquals("127.0.0.3", text(failed, "/data/table/data/row/@ip"));
    }

    @Test
    public void webQueryLogTableReadsTheMonthTable() throws Exception {
        String table = ServerUtils.getMonthTableName("web_query_log", new Date());
        // Creates this month's web_query_log table if absent, with the columns the action reads,
        // so the insert below has a target.
        sql("CREATE TABLE IF NOT EXISTS " + table + " (dtime DATETIME, cid INT, c_title VARCHAR(150), ip VARCHAR(50),"
            + " m_title VARCHAR(255), query TEXT)");
        int cid = (int) (System.nanoTime() % 1000000000);
        sql("INSERT INTO " + table + " VALUES (now(), ?, 'c', '127.0.0.4', 'm', 'a=1\nb=2')", cid);

        Document log = ok(call("admin", "WebQueryLogTable", "contracts", String.valueOf(cid), "date1", TODAY, "date2", TODAY));
        assertEquals("1", text(log, "/data/table/@allRecord"));
        assertEquals("a=1; b=2", text(log, "/data/table/data/row/@query"));
        assertEquals("m", text(log, "/data/table/data/row/@module"));
        // A contracts value that is not a plain list of numbers gets the error status rather than
        // a result.
        assertEquals("error", status(call("admin", "WebQueryLogTable", "contracts", "1) OR (1", "date1", TODAY, "date2", TODAY)));
    }
}
