/*
 * Builds the house lookup page: it lists every street that has at least one house, and when both
 * street and house are given, sets a "connect" attribute showing whether that exact house and
 * fraction exist in the address table.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionCheckHouse extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException 
	{
		// The -1 default keeps the house lookup below from running, since it needs both values
		// above zero.
		int street = getIntParameter("street", -1);
		int house = getIntParameter("house", -1);
		String frac = getParameter("frac");

		rootNode.setAttribute("xslt", "findhouse.xsl");
		Element streetList = createElement(rootNode, "street_list");

		// DISTINCT is needed because the join yields one row per house, so a street with five
		// houses would otherwise be listed five times.
		String sql = "SELECT DISTINCT t1.id, t1.title FROM address_street AS t1 "+
				"INNER JOIN address_house AS t2 ON t1.id=t2.streetid " +
				"ORDER BY t1.title";

		PreparedStatement ps = con.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		while(rs.next())
		{
			Element item = createElement(streetList, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
		}

		rs.close();
		ps.close();

		// The empty houses element is added on every request, whether or not a lookup follows.
		createElement(rootNode, "houses");

		if(street > 0 && house > 0)
		{
			Element houseEl = createElement(rootNode, "house");

			StringBuffer query = new StringBuffer("SELECT * FROM address_house AS t1 ");
			query.append(" INNER JOIN address_street AS t2 ON t1.streetid=t2.id");

			query.append(" WHERE t1.house=");
			query.append(house);

			// A null fraction is turned into an empty string, so the query matches houses with an
			// empty frac and the frac attribute is never null.
			if(frac == null || frac.length() == 0)
				frac = "";

			query.append(" AND frac=?");

			query.append(" AND t1.streetid=");
			query.append(street);

			ps = con.prepareStatement(query.toString());
			ps.setString(1, frac);
			rs = ps.executeQuery();

			houseEl.setAttribute("street", String.valueOf(street));
			houseEl.setAttribute("house", String.valueOf(house));
			houseEl.setAttribute("frac", frac);

			if(rs.next())
				houseEl.setAttribute("connect", "ok");
			else
				houseEl.setAttribute("connect", "no");

			rs.close();
			ps.close();
		}
	}
}
