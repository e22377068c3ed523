/*
 * Lists id and title from the table that getTable gives for the mode parameter, ordered by title
 * and skipping id 0. Each row is written both as a table row and as a country item.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetAddressCountry extends ActionDirectoryBase {

	@Override
	public void doAction() throws SQLException, BGException {

		Element country = createElement(rootNode, "country");

		int mode = getIntParameter("mode", -1);
		String table = getTable(mode);

		// With no table for the mode, only the empty country element is returned.
		if (table == null) {
			return;
		}
		
		String query = "SELECT id, title"+
		   	           " FROM "+table+
		   	           " WHERE id!=0"+
		   	           " ORDER BY title";
		
		PreparedStatement ps = con.prepareStatement(query);
		
		ResultSet rs = ps.executeQuery();
		
		Element tableEl = createElement(rootNode, "table");
		Element data = createElement(tableEl, "data");
		
		while(rs.next()){
		   Element row = createElement(data, "row");
		   row.setAttribute("f0", rs.getString(1));
		   row.setAttribute("f1", rs.getString(2));
		   
		   Element item = createElement(country, "item");
		   item.setAttribute("id", rs.getString(1));
		   item.setAttribute("title", rs.getString(2));
		}
		rs.close();
		ps.close();
	}
}
