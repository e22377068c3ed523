/*
 * Adds a block of IP addresses to a category from a given date. The block is given either as net
 * plus a prefix length in mask, or as explicit numeric bounds in range1 and range2. The bounds
 * must be positive and ordered. IPNResourceManager checks the block against existing resources for
 * that date before inserting it, so a failed check adds nothing.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Добавление IP-ресурсов
 */
public class ActionIPResourceAdd
    extends ActionBase
{
    public ActionIPResourceAdd()
    {
    }

    /**
     * Requires mid > 0, a date, and a category_id of at least 0; a missing category_id counts as
     * 0.
     */
    public void doAction()
            throws SQLException, BGException
    {
        int categoryId = getIntParameter("category_id", 0);
        Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
        if (mid > 0 && categoryId >= 0 && date != null)
        {
            String fromNumber = getParameter("range1");
            String toNumber = getParameter("range2");
            String net = getParameter("net");
            String mask = getParameter("mask");
            // The net-and-mask form is chosen by the presence of net; mask falls back to 0 when
            // absent or unparsable.
            boolean maskMode = net != null;

            long ip1, ip2;
            if (maskMode)
            {
                long netLong = Utils.parseLong(net, 0);
                if (netLong <= 0)
                    throw new BGIllegalArgumentException();

                IPUtils.Netv4 netv4 = IPUtils.getNet(netLong, (short) Utils.parseInt(mask, 0));
                ip1 = netv4.hostMin - 1;
                ip2 = netv4.hostMax + 1;
            }
            else
            {
                ip1 = Utils.parseLong(fromNumber, 0);
                ip2 = Utils.parseLong(toNumber, 0);
            }

            // Unparsable bounds parse to 0 and are rejected here, as are reversed bounds.
            if (ip1 <= 0 || ip2 <= 0 || ip2 < ip1)
                throw new BGIllegalArgumentException();

            if (ip2 >= ip1)
            {
                IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
                try
                {
                    // Rethrown as a new BGException that keeps only the message text.
                    resourceManager.checkResource(ip1, ip2, date);
                }
                catch (BGException e)
                {
                    throw new BGException( e.getMessage());
                }
                resourceManager.addResources(categoryId, date, ip1, ip2);
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
