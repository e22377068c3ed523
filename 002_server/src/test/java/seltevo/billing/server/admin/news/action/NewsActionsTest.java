/*
 * Checks the news actions on a running server: the list, one news item split into lines, adding
 * and editing, and deletion. The tests insert rows with a helper or with SQL and read them back
 * through the actions or with SQL.
 */
package seltevo.billing.server.admin.news.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class NewsActionsTest extends ServerTestBase {

    /**
     * Inserts a group 5 news item whose text is two lines with a blank line between them, and
     * returns its id.
     */
    private static int news(String dt, String title) throws Exception {
        return sql("INSERT INTO news SET dt=?, title=?, txt='line 1\r\n\r\nline 2', gr=5", dt, title);
    }

    @Test
    public void listNewsListsTheNewestWithTheirDates() throws Exception {
        String title = "n" + System.nanoTime();
        // The date 9999-12-31 puts the item among the newest; it is deleted in finally so it does
        // not stay at the top for later runs.
        int id = news("9999-12-31", title);
        try {
            // The list shows the date in brackets before the title.
            assertEquals("[ 31.12.9999 ] " + title, text(ok(call("admin.news", "ListNews")), "/data/news/item[@id='" + id + "']/@title"));
        } finally {
            sql("DELETE FROM news WHERE id=?", id);
        }
    }

    @Test
    public void newsInfoShowsTheNewsByLines() throws Exception {
        String title = "n" + System.nanoTime();
        Document info = ok(call("admin.news", "NewsInfo", "nid", "" + news("2001-01-02", title)));
        assertEquals("5|02.01.2001|" + title, text(info, "/data/news/@group") + "|" + text(info, "/data/news/@date") + "|"
            + text(info, "/data/news/@title"));
        assertEquals("line 2", text(info, "/data/news/row[2]"));
        assertNull(text(info, "/data/news/row[3]"));
    }

    @Test
    public void updateNewsInfoAddsAndEdits() throws Exception {
        String title = "n" + System.nanoTime();
        // Without nid a new item is added; its id is then found by the unique title.
        ok(call("admin.news", "UpdateNewsInfo", "group", "5", "date", "02.01.2001", "title", title, "txt", "t"));
        String id = select("SELECT id FROM news WHERE title=?", title);
        String row = "SELECT CONCAT_WS('|', dt, title, txt, gr) FROM news WHERE id=?";
        assertEquals("2001-01-02|" + title + "|t|5", select(row, id));
        ok(call("admin.news", "UpdateNewsInfo", "nid", id, "date", "03.01.2001", "title", title + "x", "txt", "u"));
        // The edit sends no group, and gr is stored as 0.
        assertEquals("2001-01-03|" + title + "x|u|0", select(row, id));
    }

    @Test
    public void deleteNewsInfoDropsTheNews() throws Exception {
        int id = news("2001-01-02", "n" + System.nanoTime());
        ok(call("admin.news", "DeleteNewsInfo", "nid", "" + id));
        assertEquals("0", select("SELECT COUNT(*) FROM news WHERE id=?", id));
    }
}
