/*
 * Writes the closing date of the closed period as a formatted "date" attribute on a "closed"
 * element, asking ClosedDateChecker for the period type given by the typeId parameter.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionGetClosedDate extends ActionBase {
    @Override
    public void doAction()
            throws SQLException, BGException {
        final Element closed = createElement(rootNode, "closed");

        // typeId defaults to 1 when the request does not supply it.
        closed.setAttribute("date", TimeUtils.formatDate(ClosedDateChecker.getInstance().getClosePeriodDate(getIntParameter("typeId", 1))));
    }
}
