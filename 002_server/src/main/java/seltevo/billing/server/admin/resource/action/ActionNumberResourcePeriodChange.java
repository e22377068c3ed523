/*
 * Sets a new period date1..date2 on the number resources listed in ids. Each listed resource is
 * loaded by NumberResourceManager and checked by NumberResourceUseManager for uses outside the new
 * dates. The first failing one stops the action with a message naming its number. Only if none
 * fails does updateResourcePeriod apply the dates to all ids.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionNumberResourcePeriodChange extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        String ids = getParameter("ids");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        if(mid > 0 && !Utils.isBlankString(ids)) {
            
            NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
            NumberResourceUseManager resourceUseManager = new NumberResourceUseManager(con, mid);
            
            List<NumberResource> resourceList = resourceManager.getResourceListByIds(ids);
            
            // Checks run one resource at a time and stop at the first failure, so the message
            // names only that number even if others would fail too.
            for(NumberResource res : resourceList) {
                if(resourceUseManager.checkResourceOutRange(res.getId(), date1, date2)) {
                    throw new BGMessageException("Использования ресурса "+res.getNumber()+" выходят за его период!");
                }
            }

            // The ids string is passed exactly as received, the same text given to
            // getResourceListByIds above.
            resourceManager.updateResourcePeriod(ids, date1, date2);

        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
