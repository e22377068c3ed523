/*
 * Returns one page of streets with postal index and city, filtered by street title, city id and
 * city title. When the street name is "*", it returns a page of cities instead. Each LIKE value is
 * queued in placeholder order, then offset and size are bound. The total comes from
 * processFoundRows after the SQL_CALC_FOUND_ROWS select.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionGetAddressStreet extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
	// page-tuple
	String stname = getParameter("stname", ""),
	       cityTitle = getParameter("city_title", "");
	int cityid = getIntParameter("cityid", -1);

	Page page = getPage();

	Element table = createElement(rootNode, "table");
	Element data = createElement(table, "data");

	List<String> likeParams = new ArrayList<>();
	StringBuffer query = new StringBuffer();
	if ("*".equals(stname)) {
	    // Cities are shaped like street rows: street id 0, title '*' and index 0, then the city id
	    // and title. This lets the same row mapping apply.
	    query.append("SELECT SQL_CALC_FOUND_ROWS 0, '*', 0, id, title ");
	    query.append("FROM address_city WHERE 1=1");
	    if (!cityTitle.isEmpty()) {
		query.append(" AND title LIKE ? ");
		likeParams.add("%" + cityTitle + "%");
	    }
	    query.append(" ORDER BY title LIMIT ?, ?");
    	} else {
	    query.append("SELECT SQL_CALC_FOUND_ROWS a.id, a.title, a.p_index, a.cityid, b.title ");
	    query.append("FROM address_street AS a LEFT JOIN address_city AS b ON a.cityid=b.id WHERE a.id<>0");

	    if (cityid > 0) {
		query.append(" AND a.cityid=");
		query.append(cityid);
	    }
	    if (!stname.isEmpty()) {
		query.append(" AND a.title LIKE ?");
		likeParams.add("%" + stname + "%");
	    } else {
		// With no street name, the page size comes from setup key contract.filter.address.result,
		// 100 by default.
		page.setPageSize(setup.getInt("contract.filter.address.result", 100));
	    }
	    if (!cityTitle.isEmpty()) {
		query.append(" AND b.title LIKE ? ");
		likeParams.add("%" + cityTitle + "%");
	    }
	    query.append(" ORDER BY a.title, b.title LIMIT ?, ?");
	}

	PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

	int index = 1;
	for (String param : likeParams) {
	    ps.setString(index++, param);
	}
	ps.setInt(index++, page.getPageFirstRecordNumber());
	ps.setInt(index, page.getPageSize());

	ResultSet rs = ps.executeQuery();
	while (rs.next()) {
	    Element row = createElement(data, "row");
	    row.setAttribute("f0", rs.getString(1));
	    row.setAttribute("f1", rs.getString(2));
	    // f2 is the city title, f3 the city id and f4 the p_index, not in column order.
	    row.setAttribute("f2", rs.getString(5));
	    row.setAttribute("f3", rs.getString(4));
	    row.setAttribute("f4", rs.getString(3));
	}
	rs.close();
	ps.close();

	page.processFoundRows(con);
	setPageAttribute(table, page);
    }
}
