/*
 * Lists the registers of one type in a requested date range as rows of a client table. Each row
 * shows the id, date, pattern title, title, processed status, line count, error count and sum.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionRegisterTable
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // Without a regtype parameter, the table lists charge registers.
        int registerType = getIntParameter("regtype", Register.CHARGE_REGISTER);

        RegisterManager prm = new RegisterManager(con);

        // Both date parameters are converted to Calendar values and handed to getRegisterList as
        // the bounds of the range.
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Register pr = null;
        Element row = null;

        // The third argument passed to getRegisterList is 1000000.
        Iterator<Register> it = prm.getRegisterList(date1, date2, 1000000, registerType).iterator();
        while (it.hasNext()) {
            pr = it.next();
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(pr.getId()));
            // The "dd.MM.yyyy" pattern writes a two-digit day and month and a four-digit year,
            // separated by dots.
            row.setAttribute("date", TimeUtils.format(pr.getDate(), "dd.MM.yyyy"));
            row.setAttribute("pattern_title", pr.getPatternTitle());
            row.setAttribute("title", pr.getTitle());
            // The status is a Russian label: "проведен" for a processed register and "не проведен"
            // otherwise.
            row.setAttribute("status", (pr.isProcessed() ? "проведен" : "не проведен"));
            row.setAttribute("count", String.valueOf(pr.getStringsCount()));
            row.setAttribute("errorCount", String.valueOf(pr.getErrorCount()));
            row.setAttribute("summa", String.valueOf(pr.getSumm()));
        }
    }
}
