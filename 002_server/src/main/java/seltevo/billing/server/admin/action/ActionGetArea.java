/*
 * Looks up one house by street id, house number and fraction. It reports the house's area,
 * quarter, box index, id and pod_diapazon on an address element. The house and fraction come
 * either from separate parameters or split from one houseAndFrac string.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionGetArea extends ActionBase {

    @Override
    public void doAction() throws SQLException {

	Element address = createElement(rootNode, "address");

	int streetid = getIntParameter("streetid", -1);

	int houseNumber = -1;
	String houseFrac = null;

	String houseAndFrac = getParameter("houseAndFrac", null);
	if (houseAndFrac != null) {

	    // Leading digits form the number and the rest, from the first non-digit, is the fraction.
	    // "12a" gives 12 and "a", while "12" leaves the fraction null.
	    StringBuilder digits = new StringBuilder();

	    for (int i = 0; i < houseAndFrac.length(); i++) {

		char ch = houseAndFrac.charAt(i);
		if (!Character.isDigit(ch)) {
		    houseFrac = houseAndFrac.substring(i);
		    break;
		}
		digits.append(ch);
	    }

	    houseNumber = Utils.parseInt(digits.toString(), 0);
	}

	// Explicit house and frac parameters override the values split from houseAndFrac.
	int house = getIntParameter("house", houseNumber);
	String frac = getParameter("frac", houseFrac);

	// Without both a street and a house the lookup is skipped, but canCreate is still set.
	if (streetid != -1 && house != -1) {

	    StringBuilder query = new StringBuilder();
	    query.append("SELECT t1.id, t3.title AS area, t2.title AS quarter, t1.box_index, t1.pod_diapazon AS pod_diapazon ");
	    query.append("FROM address_house AS t1 ");
	    query.append("LEFT JOIN address_quarter AS t2 ON t1.quarterid=t2.id ");
	    query.append("LEFT JOIN address_area AS t3 ON t1.areaid=t3.id ");
	    query.append("WHERE t1.streetid=? AND t1.house=? ");
	    // A null fraction matches houses whose frac is null or empty, so "12" finds house 12
	    // without a letter.
	    if (frac != null) {
		query.append(" AND t1.frac=?");
	    } else {
		query.append(" AND ( t1.frac is null OR t1.frac='' )");
	    }

	    PreparedStatement ps = con.prepareStatement(query.toString());

	    ps.setInt(1, streetid);
	    ps.setInt(2, house);
	    if (frac != null) ps.setString(3, frac);

	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {

		String title = rs.getString("area");
		// The raw title goes to the Value attribute, while the display attribute gets "Не указано"
		// when the title is null.
		address.setAttribute("areaValue", title);
		if (title == null) title = "Не указано";
		address.setAttribute("area", title);

		title = rs.getString("quarter");
		address.setAttribute("quarterValue", title);
		if (title == null) title = "Не указано";
		address.setAttribute("quarter", title);

		address.setAttribute("box_index", rs.getString("box_index"));

		address.setAttribute("hid", rs.getString("id"));

		address.setAttribute("pod_diapazon", rs.getString("pod_diapazon"));
	    }

	    rs.close();
	    ps.close();
	}

	address.setAttribute("canCreate", setup.get("address.create", null));
    }
}
