/*
 * Finds streets whose title contains a given substring and lists each one with its id and the
 * title of its city. Results are sorted by street title and then by city title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetStreetsBySubstring extends ActionBase {
    @Override
    public void doAction () throws SQLException, BGException {
        // The parameter is bound into the statement below rather than spliced into SQL text.
        String substr = getParameter("streetSubstring", null);
        StringBuffer query = new StringBuffer();
        query.append("SELECT street.id, street.title, city.title FROM " +
                "address_street as street JOIN address_city as city ON street.cityid=city.id " +
                "WHERE street.title LIKE ? ORDER BY street.title, city.title ");
        PreparedStatement ps = con.prepareStatement(query.toString());
        // Wrapping in "%" on both sides makes LIKE a contains-match: "len" finds "Lenina" and
        // "Kalenova". Any "%" or "_" typed by the user also acts as a wildcard.
        ps.setString(1, "%" + substr + "%");
        ResultSet rs = ps.executeQuery();
        // The "streetList" element is created before reading, so no match still yields an empty
        // list.
        Element streetList = createElement(rootNode, "streetList");
        while (rs.next()) {
            Element streetEl = createElement(streetList, "street");
            streetEl.setAttribute("streetId", rs.getString("street.id"));
            streetEl.setAttribute("streetTitle", rs.getString("street.title"));
            streetEl.setAttribute("cityTitle", rs.getString("city.title"));
        }
        rs.close();
        ps.close();
    }

}
