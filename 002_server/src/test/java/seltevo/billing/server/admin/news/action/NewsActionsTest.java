package seltevo.billing.server.admin.news.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class NewsActionsTest extends ServerTestBase {

    @Test
    public void newsIsAddedShownEditedAndDeleted() throws Exception {
        String title = "n" + System.nanoTime();
        ok(call("admin.news", "UpdateNewsInfo", "group", "5", "date", "02.01.2099", "title", title, "txt", "line 1\r\n\r\nline 2"));
        String id = text(call("admin.news", "ListNews"), "/data/news/item[@title='[ 02.01.2099 ] " + title + "']/@id");

        Document info = ok(call("admin.news", "NewsInfo", "nid", id));
        assertEquals("5", text(info, "/data/news/@group"));
        assertEquals("line 2", text(info, "/data/news/row[2]"));
        assertNull(text(info, "/data/news/row[3]"));

        ok(call("admin.news", "UpdateNewsInfo", "nid", id, "date", "03.01.2099", "title", title, "txt", "t"));
        assertEquals("03.01.2099", text(call("admin.news", "NewsInfo", "nid", id), "/data/news/@date"));
        ok(call("admin.news", "DeleteNewsInfo", "nid", id));
        assertNull(text(call("admin.news", "NewsInfo", "nid", id), "/data/news/@title"));
    }
}
