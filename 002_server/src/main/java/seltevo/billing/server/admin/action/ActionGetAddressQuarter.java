/*
 * Returns one page of address quarters with city titles, optionally narrowed by a LIKE match on
 * title and by city id. A count of matching quarters then sets the page total. When the setup has
 * a non-blank "ufanet" value and register_group exists, group id and group title are added as two
 * more columns.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionGetAddressQuarter extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

	boolean isUfanet = false;

	if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) {

	    isUfanet = true;
	}

	// page-tuple
	Page page = getPage();

	Element table = createElement(rootNode, "table");
	Element data = createElement(table, "data");

	// Group columns come after the city title, so they are columns 5 and 6, and only when isUfanet
	// is set.
	String query = "SELECT a.id, a.title ,a.cityid, b.title ";
	if (isUfanet) {
	    // добавляем колонки группы
	    query += ", gr.id, gr.title ";
	}
	query += "FROM address_quarter AS a ";
	if (isUfanet) {
	    query += " LEFT JOIN register_group as gr ON a.gid=gr.id ";
	}
	query += "LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

	String qname = getParameter("qname");
	int cityid = getIntParameter("cityid", -1);

	boolean hasName = qname != null && !qname.isEmpty();

	if (hasName) {

	    query += " AND a.title LIKE ? ";
	}

	if (cityid > 0) {

	    query += " AND a.cityid=" + cityid;
	}

	query += " ORDER BY a.title LIMIT ?,?";

	PreparedStatement ps = con.prepareStatement(query);

	int index = 1;
	if (hasName) {
	    ps.setString(index++, "%" + qname + "%");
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
	    if (isUfanet) {
		// f4 takes the group title and f5 the group id.
		row.setAttribute("f4", rs.getString(6));
		row.setAttribute("f5", rs.getString(5));
	    }
	}
	rs.close();
	ps.close();

	// Stays 100 if the count query returns no row.
	int records = 100;

	// The count query keeps the name and city filters but drops the group join and LIMIT.
	query = "SELECT count(a.id) FROM address_quarter AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id!=0 ";

	if (hasName) {

	    query += " AND a.title LIKE ? ";
	}
	if (cityid > 0) {

	    query += " AND a.cityid=" + cityid;
	}

	ps = con.prepareStatement(query);
	if (hasName) {
	    ps.setString(1, "%" + qname + "%");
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
