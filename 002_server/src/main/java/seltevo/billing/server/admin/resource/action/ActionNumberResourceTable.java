/*
 * Lists the number resources of a category as rows under table/data in rootNode, with the status
 * parameter choosing which NumberResourceManager query fills the list. Every query is bounded by
 * from_number and to_number. Each row carries the period, number, id, contract title and comment,
 * reserve date and reserve comment, so one row shape serves every status.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceTable extends ActionBase {
    
    public void doAction() throws SQLException, BGException {
        
        int categoryId = getIntParameter("category_id", -1);
        
        Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
        
        String status = getParameter("status");
        
        String fromNumber = getParameter("from_number");
        String toNumber = getParameter("to_number");

        // category_id defaults to -1, so it must be given, and category 0 passes; mid must be
        // positive and status non-blank.
        if(categoryId>=0 && mid > 0 && !Utils.isBlankString(status)) {
            
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");
            
            NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
            
            List<NumberResource> resourceList = null;
            
            // "free" and "free_reserve" call the same query and differ only in the last flag,
            // false versus true; "busy" and "busy_reserve" follow the same pattern.
            if(status.equals("free")) {
                resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, false);
            } else if(status.equals("busy")) {
                resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, false);
            } else if(status.equals("free_reserve")) {
                resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, true);
            } else if(status.equals("busy_reserve")) {
                resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, true);
            } else if(status.equals("lastuse")) {
                // "lastuse" passes the current time in the date position and on_date as the last
                // argument, so on_date plays a different role here than in the other queries.
                resourceList = resourceManager.getLastUseNumberList(categoryId, new GregorianCalendar(), fromNumber, toNumber, onDate);
            } else if(status.equals("reserved")) {
                resourceList = resourceManager.getReservedNumberList(categoryId, onDate, fromNumber, toNumber);
            } else {
                // Any other status, including an unknown one, lists the category's resources by
                // number bounds only, with no date.
                resourceList = resourceManager.getResourceList(categoryId, fromNumber, toNumber);
            }
            
            for(NumberResource resource : resourceList) {
                Element row = createElement(data, "row");
                // The period text is built from dateFrom and dateTo, and the reserve date below is
                // formatted on its own.
                row.setAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
                row.setAttribute("number", resource.getNumber());
                row.setAttribute("id", String.valueOf(resource.getId()));
                row.setAttribute("title", resource.getContractTitle());
                row.setAttribute("comment", resource.getContractComment());
                row.setAttribute("dateReserve", TimeUtils.formatDate(resource.getDateReserve()));
                row.setAttribute("reserveComment", resource.getReserveComment());
            }
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
