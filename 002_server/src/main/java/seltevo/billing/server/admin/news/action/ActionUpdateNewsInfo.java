/*
 * Saves one news entry built from request parameters through NewsManager.update. nid defaults to
 * -1 and group defaults to 0 when they are absent, and group is passed to setGroups as a single
 * long.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.news.common.bean.News;
import ru.seltevo.bgbilling.kernel.admin.news.server.bean.NewsManager;

@Deprecated
public class ActionUpdateNewsInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int nid = getIntParameter("nid", -1);
        long group = getLongParameter("group", 0);
        Date date = getDateParameter("date");
        String title = getParameter("title");
        String txt = getParameter("txt");

        // If date, title or text is missing, the action returns without saving. nid and group are
        // not checked because they fall back to defaults.
        if(date == null || title == null || txt == null)
        {
            return;
        }

        try {

            News news = new News();
            news.setId(nid);
            news.setGroups(group);
            news.setDate(date);
            news.setTitle(title);
            news.setBody(txt);
            new NewsManager(con).update(news);

        }catch (BGException ex) {
             // The new BGException carries only the message of the caught one.
             throw new BGException(ex.getMessage());
        }

    }
}
