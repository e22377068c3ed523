/*
 * Lists the uses of one number resource, chosen by resource_id, as rows under table/data in
 * rootNode. Rows come from NumberResourceUseManager.getResourceUse and give the contract id, title
 * and comment, the use period, and the reserve date. A missing or non-positive resource_id, or a
 * non-positive mid, throws BGIllegalArgumentException before any element is added.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceUseHistory extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        int resourceId = getIntParameter("resource_id",0);
        
        if(mid > 0 && resourceId > 0 ) {
            
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");
            
            List<NumberResourceUse> resourceUseList = new NumberResourceUseManager(con, mid).getResourceUse(resourceId);
            for(NumberResourceUse ruse : resourceUseList) {
                Element row = createElement(data, "row");
                row.setAttribute("cid", String.valueOf(ruse.getContractId()));
                row.setAttribute("contract", ruse.getContractTitle());
                row.setAttribute("contract_comment", ruse.getContractComment());
                // The period text is built from the use's two dates, while the reserve date is
                // formatted separately.
                row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
                row.setAttribute("reserve", TimeUtils.formatDate(ruse.getDateReserve()));
            }
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
