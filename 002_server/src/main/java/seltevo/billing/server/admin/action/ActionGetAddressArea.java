/*
 * Returns one page of address areas with their city titles. Results can be narrowed by a LIKE
 * match on the area title and by city id, and a matching count query then sets the page total.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetAddressArea extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

	Page page = getPage();

	Element table = createElement(rootNode, "table");
	Element data = createElement(table, "data");

	// Row id 0 is excluded here and in the count query.
	String query = "SELECT a.id, a.title ,a.cityid,b.title FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

	String areaname = getParameter("areaname");
	int cityid = getIntParameter("cityid", -1);

	boolean hasName = areaname != null && !areaname.isEmpty();

	if (hasName) {
	    query += " AND a.title LIKE ? ";
	}

	if (cityid > 0) {
	    query += " AND a.cityid=" + cityid;
	}

	query += " ORDER BY a.title LIMIT ?,?";

	PreparedStatement ps = con.prepareStatement(query);

	// Parameters follow placeholder order: the name pattern only when present, then the offset and
	// the page size.
	int index = 1;
	if (hasName) {
	    ps.setString(index++, "%" + areaname + "%");
	}
	ps.setInt(index++, page.getPageFirstRecordNumber());
	ps.setInt(index, page.getPageSize());

	ResultSet rs = ps.executeQuery();

	while (rs.next()) {
	    Element row = createElement(data, "row");
	    row.setAttribute("f0", rs.getString(1));
	    row.setAttribute("f1", rs.getString(2));
	    row.setAttribute("f2", rs.getString(4));
	    row.setAttribute("f3", rs.getString(3));
	}
	rs.close();
	ps.close();

	// Stays 100 if the count query returns no row.
	int records = 100;

	// Repeats the same filters without LIMIT so the total matches the paged list.
	String countQuery = "SELECT count(a.id) FROM address_area AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

	if (hasName) {
	    countQuery += " AND a.title LIKE ? ";
	}
	if (cityid > 0) {
	    countQuery += " AND a.cityid=" + cityid;
	}

	ps = con.prepareStatement(countQuery);
	if (hasName) {
	    ps.setString(1, "%" + areaname + "%");
	}

	rs = ps.executeQuery();

	while (rs.next()) {
	    records = rs.getInt(1);
	}
	rs.close();
	ps.close();

	page.setRecordCount(records);

	setPageAttribute(table, page);

	table.setAttribute("allRecord", String.valueOf(records));
    }
}
