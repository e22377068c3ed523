/*
 * Sets the closing date of a period type in the shared ClosedDateChecker from the "date" request
 * string, using type 1 when typeId is absent; without a date it throws BGIllegalArgumentException
 * before anything is changed.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionSetClosedDate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String date = getParameter("date");
        int typeId = getIntParameter("typeId", 1);

        if (date == null)
        {
            throw new BGIllegalArgumentException();
        }
        ClosedDateChecker.getInstance().setClosePeriodDate(typeId, TimeUtils.convertStringToDate(date));
    }
}
