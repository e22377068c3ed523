/*
 * Deletes one news entry through NewsManager on the action's connection, using the id given in the
 * "nid" parameter.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.news.server.bean.NewsManager;

@Deprecated
public class ActionDeleteNewsInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int nid = getIntParameter("nid", -1);
        // A missing or negative nid ends the action without touching the database.
        if(nid < 0)
        {
            return;
        }

        new NewsManager(con).delete(nid);
    }
}
