/*
 * Deletes periodic-process error records chosen by the request's "id" parameter, a comma-separated
 * id list handed to PeriodicErrorManager.deleteErrorsByIds. A blank parameter is rejected before
 * the database is touched.
 */
package seltevo.billing.server.admin.errorlog.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeletePeriodicError extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        String eids = getParameter("id"); 
        if(Utils.isBlankString(eids))
        {
            throw new BGIllegalArgumentException();
        }
        
        PeriodicErrorManager manager = new PeriodicErrorManager(con);
        manager.deleteErrorsByIds(eids);
    }
}
