/*
 * Lists periodic-process error records for one calculation month as XML rows under a table/data
 * element of the response root. It reads paging, the month, an optional registration period and an
 * optional text filter from the request, passes them to PeriodicErrorManager.getErrors, and writes
 * one row element for each returned message.
 */
package seltevo.billing.server.admin.errorlog.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.errorlog.bean.PeriodicErrorManager;
import seltevo.billing.server.admin.errorlog.bean.PeriodicProcessErrorMessage;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class ActionGetPeriodicErrors extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        Page page = getPage();
        Date month = getDateParameter("month");
        Period period = getPeriod();
        String contains = getParameter("contains");
        
        // Page and month are required. The period and the text filter are optional and only narrow
        // the query.
        if(page == null || month == null)
        {
            throw new BGIllegalArgumentException();
        }
        
        // A period with either bound missing is dropped to null, so getErrors adds no reg_time
        // condition instead of binding a null date.
        if(period.getDateFrom() == null || period.getDateTo() == null)
        {
            period = null;
        }
        
        PeriodicErrorManager manager = new PeriodicErrorManager(con);
        List<PeriodicProcessErrorMessage> messages = manager.getErrors(month, period, page, contains);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        for(PeriodicProcessErrorMessage message : messages)
        {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(message.getId()));
            row.setAttribute("regdate", TimeUtils.formatDate(message.getRegistrationTime()));
            row.setAttribute("subject", message.getSubject());
            // calcdate shows only month and year, matching how getErrors selects records by
            // calculation month.
            row.setAttribute("calcdate", TimeUtils.format(message.getMonth(), "MM.yyyy"));
            row.setAttribute("comment", message.getText());
        }
    }
}
