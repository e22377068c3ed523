/*
 * Reads the mode and optional city parameters, picks a table through getTable and runs a
 * mode-specific select, writing items under the directory element. Cities also get a table of
 * rows. Street and area selects join the table from getTable(5) for city names. The quarter select
 * joins register_group when the setup has a non-blank "ufanet" value and that table exists.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Lists one address directory by mode: 5 cities, 6 areas, 7 streets, 8 quarters; other known
 * modes give only an empty directory.
 */
public class ActionGetAddressDirectory extends ActionDirectoryBase {
    @Override
    public void doAction() throws SQLException, BGException {
	Element directory = createElement(rootNode, "directory");

	int mode = getIntParameter("mode", -1);
	int cityId = getIntParameter("city", -1);

	String table = getTable(mode);
	String cityTable = getTable(5);
	// Without a table, only the empty directory element is returned.
	if (table == null)
	    return;

	// The mode checks are separate ifs rather than else-ifs, but each tests a different value, so
	// at most one branch runs.
	if (mode == 5) { //city
	    String query = "SELECT city.id, city.title, city.pos, country.id, country.title"+
	    		   " FROM "+table+" AS city LEFT JOIN address_country AS country ON city.country_id=country.id"+
		   	   " WHERE city.id!=0"+
		   	   " ORDER BY city.pos, city.title";

	    PreparedStatement ps;
	    ResultSet rs;

	    ps = con.prepareStatement(query);
	    rs = ps.executeQuery();
	    Element tableEl = createElement(rootNode, "table");
            Element data = createElement(tableEl, "data");

	    while (rs.next()) {
		// Row attributes are not in column order: f1 holds pos, f2 the title, f3 the country title
		// and f4 the country id.
		Element row = createElement(data, "row");
	        row.setAttribute("f0", rs.getString(1));
	        row.setAttribute("f2", rs.getString(2));
	        row.setAttribute("f1", rs.getString(3));
		row.setAttribute("f3", rs.getString(5));
		row.setAttribute("f4", rs.getString(4));

		Element item = createElement(directory, "item");
		item.setAttribute("id", rs.getString(1));
		item.setAttribute("title", rs.getString(2));
	    }
	} if (mode == 7) { //street
	    String query;

	    PreparedStatement ps;
	    ResultSet rs;

    	    query = "SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM "+table+" AS a LEFT JOIN "+cityTable+" AS b ON a.cityid=b.id WHERE a.id!=0 ";
	    // A city id of -1 or 0 leaves the list unfiltered.
	    if (cityId > 0) {
	        query += " AND a.cityid="+cityId;
	    }
	    query += " ORDER BY a.title";

	    ps = con.prepareStatement(query);
	    rs = ps.executeQuery();

	    while (rs.next()) {
	        Element item = createElement(directory, "item");
	        // Street items carry p_index as the index attribute, along with the city id and city
	        // name from the joined table.
	        item.setAttribute("id", rs.getString(1));
	        item.setAttribute("title", rs.getString(2));
		item.setAttribute("index", rs.getString(3));
		item.setAttribute("cityid", rs.getString(4));
		item.setAttribute("city_name", rs.getString(5));
	    }
	} if (mode == 6) { //area
	    String query;

	    PreparedStatement ps;
	    ResultSet rs;

    	    query = "SELECT a.id, a.title, a.cityid,b.title FROM "+table+" AS a LEFT JOIN "+cityTable+" AS b ON a.cityid=b.id WHERE a.id!=0 ";
	    if (cityId > 0) {
	        query += " AND a.cityid="+cityId;
	    }
	    query += " ORDER BY a.title";

	    ps = con.prepareStatement(query);
	    rs = ps.executeQuery();

	    while (rs.next()) {
	        Element item = createElement(directory, "item");
	        item.setAttribute("id", rs.getString(1));
	        item.setAttribute("title", rs.getString(2));
		item.setAttribute("cityid", rs.getString(3));
		item.setAttribute("city_name", rs.getString(4));
	    }
	} if (mode == 8) { //quarter
	    String query;

	    PreparedStatement ps;
	    ResultSet rs;
	    // Both conditions are needed, since the joined query reads register_group and its columns.
	    if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) {
	    query = "SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid, gr.title as group_title FROM "
		    + table + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ";
	    if (cityId > 0) {
		query += " AND cityid=" + cityId;
	    }
	    query += " ORDER BY title";

	    ps = con.prepareStatement(query);
	    rs = ps.executeQuery();

	    while (rs.next()) {
		Element item = createElement(directory, "item");
		item.setAttribute("id", rs.getString(1));
		item.setAttribute("title", rs.getString(2));
		// getInt returns 0 for SQL NULL, so a quarter with no group or city gets "0" rather than
		// an empty value.
		item.setAttribute("gid", String.valueOf(rs.getInt(3)));
		item.setAttribute("cityid", String.valueOf(rs.getInt(4)));
		item.setAttribute("group_title", rs.getString(5));
	    } } else {
		query = "SELECT id, title, cityid FROM " + table;
		if (cityId > 0) {
		    query += " WHERE cityid=" + cityId;
		}
		query += " ORDER BY title";
		ps = con.prepareStatement(query);
		rs = ps.executeQuery();

		while (rs.next()) {
		    Element item = createElement(directory, "item");
		    item.setAttribute("id", rs.getString(1));
		    item.setAttribute("title", rs.getString(2));
		    item.setAttribute("cityid", String.valueOf(rs.getInt(3)));
		}
	    }
	}// if 8
    }// action
}
