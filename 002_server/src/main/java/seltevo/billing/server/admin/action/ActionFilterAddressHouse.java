/*
 * Returns one page of address houses that match the request filters, as XML rows read through
 * HouseDao with the request page. Each row's f0 to f14 attributes hold the house id, post index,
 * city, area, quarter and street titles, number with fraction, amount, date, comment, the four ids
 * and pod. The table also gets the total record count and the page attributes.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;

public class ActionFilterAddressHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // City and street default to 0, but area, quarter and house default to -1, and these
        // values go to HouseDao as given.
        int cityid = getIntParameter("cityid", 0);
        int streetid = getIntParameter("streetid", 0);
        int areaid = getIntParameter("areaid", -1);
        int quarterid = getIntParameter("quarterid", -1);
        int house = getIntParameter("house", -1);
        String frac = getParameter("frac", "");
        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        List<House> list = new HouseDao(con).list(cityid, areaid, streetid,
                quarterid, house, frac, page);

        for (House h : list) {
            Element row = createElement(data, "row");
            row.setAttribute("f0", String.valueOf(h.getId()));
            row.setAttribute("f1", h.getPostIndex());
            row.setAttribute("f2", h.getCityTitle());
            String title = h.getAreaTitle();
            // A house with no area or quarter gets the fixed label instead of a null attribute.
            if (title == null)
                title = "Не указан";
            row.setAttribute("f3", title);
            title = h.getQuarterTitle();
            if (title == null)
                title = "Не указан";
            row.setAttribute("f4", title);
            row.setAttribute("f5", h.getStreetTitle());
            int houseNumber = h.getHouse();
            // The number is dropped when zero or less, and the fraction follows with no separator;
            // e.g. 12 and "a" give "12a", 0 and "a" give "a".
            row.setAttribute("f6", (houseNumber > 0 ? String.valueOf(houseNumber) : "")
                    + h.getFrac());
            row.setAttribute("f7", String.valueOf(h.getAmount()));
            row.setAttribute("f8", TimeUtils.formatDate(h.getDate()));
            row.setAttribute("f9", h.getComment());
            row.setAttribute("f10", String.valueOf(h.getCityId()));
            row.setAttribute("f11", String.valueOf(h.getAreaId()));
            row.setAttribute("f12", String.valueOf(h.getQuarterId()));
            row.setAttribute("f13", String.valueOf(h.getStreetId()));
            row.setAttribute("f14", h.getPod());
        }
        // The total is read from page after the list call, so it holds whatever HouseDao stored
        // there.
        table.setAttribute("allRecord", String.valueOf(page.getRecordCount()));
        setPageAttribute(table, page);
    }
}
