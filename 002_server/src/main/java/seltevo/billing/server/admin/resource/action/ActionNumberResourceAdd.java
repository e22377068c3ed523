/*
 * Adds a batch of number resources to a category, all starting on one date. The numbers text is
 * split by parseNumberResources, and each number is checked against the module's existing
 * resources before anything is written, so a single clash on the date rejects the whole batch.
 * Each accepted number becomes a new NumberResource with only category, start date and number set,
 * and is saved through updateResource.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceAdd extends ActionBase {

    public void doAction() throws SQLException, BGException {
        int categoryId = getIntParameter("category_id", 0);
        
        String numbers = getParameter("numbers");
        
        Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

        // category_id defaults to 0 and the check allows 0, so a missing category is accepted as
        // category 0. A null date is rejected.
        if (mid > 0 && (categoryId >= 0) && !Utils.isBlankString(numbers) && date != null) {

            List<String> numberList = parseNumberResources(numbers);
            
            // A null list from parseNumberResources ends the action without an error and without
            // any change.
            if(numberList!=null) {
                NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
                // The map is keyed by number text, and one number may hold several resources with
                // different periods.
                Map<String, List<NumberResource>> resourceMap = resourceManager.getNumberResourceMap();
            
                // refuse the whole batch if any number already exists on the date
                for(String number : numberList) {
                    List<NumberResource> existResource = resourceMap.get(number);
                    if(existResource!=null) {
                        for(NumberResource res : existResource) {
                            // Each existing period of the number is tested. For example, a period
                            // covering days 1 to 31 blocks an add on day 15, while an add on day
                            // 40 passes that period.
                            if(TimeUtils.dateInRange(date, TimeUtils.convertDateToCalendar(res.getDateFrom()), TimeUtils.convertDateToCalendar(res.getDateTo()))) {
                                throw new BGMessageException("Номер "+number+" уже существует на указанную дату");
                            }
                        }
                    }
                }

                // This loop runs only after the first loop finished without a clash; no end date
                // is set on the new resources.
                for(String number : numberList) {
                    NumberResource resource = new NumberResource();
                    resource.setCategoryId(categoryId);
                    resource.setDateFrom(TimeUtils.convertCalendarToDate(date));
                    resource.setNumber(number);
                    resourceManager.updateResource(resource);
                }
            }
        } else {
            throw new BGIllegalArgumentException();
        }
	}
}
