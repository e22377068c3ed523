/*
 * Answers a request for the free IP resources of a category on a date by appending a list element
 * under rootNode. The free ranges come from IPNResourceManager. Both modes need mid > 0, a date
 * and a category id of at least 0, or the request is rejected. When a mask parameter is present,
 * each free range is cut into consecutive subnets of that prefix length, with the count per range
 * capped by a module setting. Otherwise each free range at least rangeSize addresses long is
 * listed, trimmed to rangeSize addresses when that is positive.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Список свободных IP-ресурсов, если передан параметр mask,
 * формируется список из свободных сетей, получаемых
 * из назначенной маски
 */
public class ActionFreeIPResourceList
    extends ActionBase
{
    /**
     * A missing category_id becomes 0, which passes the category check; a missing date fails it.
     */
    @Override
    public void doAction() throws SQLException, BGException
    {
        Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));
        int categoryId = getIntParameter("category_id", 0);
        if (mid > 0 && date != null && categoryId >= 0)
        {
            String fromNumber = getParameter("range1");
            String toNumber = getParameter("range2");

            String net = getParameter("net");
            String mask = getParameter("mask");
            // The mode depends only on whether mask was sent, even when its value is empty or
            // unparsable; in that case it parses to 0 and later becomes 32.
            boolean maskMode = mask != null;

            long ip1, ip2;
            if (maskMode)
            {
                // In mask mode net and mask are read as numbers: the mask is a prefix length, not
                // a dotted netmask.
                ip1 = Utils.parseLong(net, 0);
                ip2 = Utils.parseLong(mask, 0);
            }
            else
            {
                ip1 = Utils.parseLong(fromNumber, 0);
                ip2 = Utils.parseLong(toNumber, 0);
            }

            // rangeSize is read twice: the raw string tells whether it was sent at all, and the
            // int defaults to 0, meaning the whole free range is listed.
            String rangeSizeString = getParameter("rangeSize");
            int rangeSize = getIntParameter("rangeSize", 0);

            if (rangeSizeString == null && (!maskMode || ip1 > 0))
            {
            	throw new RuntimeException( "TODO?");
            }

            // Free ranges are computed for the category as of the requested date.
            Iterable<IPResourceRange> ranges = new IPNResourceManager(con, mid).getFreeResourceIterator( categoryId, date);

            // The list element is created before iterating, so a reply with no free ranges still
            // carries an empty list.
            Element list = createElement(rootNode, "list");

            if (maskMode)
            {
                // With no usable prefix length, every subnet is a single /32 address.
                if( ip2 <= 0)
                    ip2 = 32;
                
                for (IPResourceRange range : ranges)
                {
                    long address1 = range.getIp1();
                    long address2 = range.getIp2();
                    // The cap is read per range and subnet counts per call, so it limits subnets
                    // per free range, not in total; the default Integer.MAX_VALUE means no cap.
                    subnet(address1, address2, (short) ip2, list, moduleSetup.getInt("ip.resource.subnet.free.max", Integer.MAX_VALUE));
                }
            }
            else
            {
                for (IPResourceRange range : ranges)
                {
                    long address1 = range.getIp1();
                    long address2 = range.getIp2();

                    // TODO  получать свободные диапазоны меньшего размера
                    if( address2 - address1 + 1 < rangeSize)
                        continue;

                    if( rangeSize > 0)
                        address2 = address1+rangeSize-1;

                    String saddr1 = IPUtils.convertLongIpToString(address1);
                    String saddr2 = IPUtils.convertLongIpToString(address2);
                    String addr = saddr1 + " - " + saddr2;
                    // The same "first - last" text is passed as both list item values, and the
                    // bounds are repeated as hostMin and hostMax attributes.
                    Element item = addListItem(list, addr, addr);
                    item.setAttribute("hostMin", saddr1);
                    item.setAttribute("hostMax", saddr2);
                }
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Метод преобразования IP-диапазона в список адресов подсетей.
     *
     * @param address1  Начальный адрес диапазона.
     * @param address2  Конечный адрес диапазона.
     * @param bitmask   маска сети.
     * @param list      элемент, в который выводятся подсети.
     * @param max       максимальное количество выводимых подсетей.
     */
    private void subnet(long address1, long address2, short bitmask, Element list, int max)
    {
        // Each pass asks IPUtils.subnet for the next subnet of the given prefix length inside the
        // remaining range and emits one item for it, until max items have been emitted or no
        // subnet is left.
        int i = 0;
        while (i < max)
        {
            IPUtils.Netv4 netv4 = IPUtils.subnet(address1, address2, bitmask);
            if (netv4 == null)
            {
                // больше нечего обрабатывать, выходим
                break;
            }
            else
            {
            	// Moving the start past the subnet's last host makes the next call look only at
            	// addresses after it, so subnets never repeat.
            	address1 = netv4.hostMax+1;
                i++;
            }

            String smask = IPUtils.convertLongIpToString(netv4.netmask);
            String saddr = IPUtils.convertLongIpToString(netv4.address);
            String snet = IPUtils.convertLongIpToString(netv4.network);
            String hostMin = IPUtils.convertLongIpToString(netv4.hostMin);
            String hostMax = IPUtils.convertLongIpToString(netv4.hostMax);

            String addr = snet+"/"+netv4.bitmask+" ("+smask+" : "+hostMin+" - "+hostMax+")";
            Element item = addListItem(list, addr, addr);
            item.setAttribute("bitmask", String.valueOf(netv4.bitmask));
            item.setAttribute("netmask", smask);
            // The net attribute carries netv4.address, while the text shows netv4.network.
            item.setAttribute("net", saddr);
            item.setAttribute("hostMin", hostMin);
            item.setAttribute("hostMax", hostMax);
        }
    }
}
