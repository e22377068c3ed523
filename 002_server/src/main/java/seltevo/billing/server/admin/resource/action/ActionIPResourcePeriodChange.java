/*
 * Changes the validity period of the IP resource ranges listed in the ids string to date1..date2
 * for module mid. It first loads each listed range through one IPNResourceManager and asks whether
 * that range's uses fall outside the new dates. The first range that does stops the action with a
 * message naming its first and last address. The period update runs only when no range fails, and
 * then covers all ids in one call.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionIPResourcePeriodChange extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        String ids = getParameter("ids");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        // A positive module id and a non-blank ids string are both required; without them
        // BGIllegalArgumentException is thrown before any database work.
        if(mid > 0 && !Utils.isBlankString(ids)) {
            
            IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
            
            List<IPResourceRange> resourceList = resourceManager.getResourceListByIds(ids);
            
            for(IPResourceRange res : resourceList) {
                if(resourceManager.checkResourceOutRange(res.getId(), date1, date2)) {
                    throw new BGMessageException("Использования ресурса "+IPUtils.convertLongIpToString(res.getIp1())+"-"+IPUtils.convertLongIpToString(res.getIp2())+" выходят за его период!");
                }
            }

            // This line runs only after every listed range passed the check, so no period is
            // changed when any range failed.
            resourceManager.updateResourcePeriod(ids, date1, date2);

        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
