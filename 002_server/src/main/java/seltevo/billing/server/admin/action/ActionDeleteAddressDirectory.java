package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressDirectory
	extends ActionDirectoryBase
{
	/**
	 * Mode 5 deletes a city and modes 6, 7 and 8 delete an area, street or quarter. Any other mode
	 * that maps to a table leaves unused false and is refused with the houses message. A mode
	 * without a table returns silently.
	 */
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		String flag = getParameter("flag");

		if (id < 0)
		{
			throw new BGIllegalArgumentException();
		}

		int mode = getIntParameter("mode", -1);
		String table = getTable(mode);
		if (table == null)
		{
			return;
		}

		//for area, quarter and street
		boolean unused = false;
		StringBuilder query = new StringBuilder();
		// Allowed only when no house refers to the id in the matching column.
		if (mode == 6 || mode == 8 || mode == 7)
		{
			query.append("SELECT count(*) FROM address_house WHERE ");
			if (mode == 6)
			{
				query.append("areaid");
			}
			else if (mode == 8)
			{
				query.append("quarterid");
			}
			else if (mode == 7)
			{
				query.append("streetid");
			}
			query.append("=");
			query.append(id);
			unused = check(query.toString());
		}
		//for city
		else if (mode == 5)
		{
			// & runs all three checks, and any house under one of the city's areas, quarters or
			// streets blocks deletion.
			unused = cityCheck(id, "area");
			unused = unused & cityCheck(id, "quarter");
			unused = unused & cityCheck(id, "street");
		}
		if (unused)
		{
			//before delete data from the others tables, we need their names
			//and then delete them
			if (flag != null && flag.equals("new"))
			{
				AddressManager addressManager = new AddressManager(con, setup);
				addressManager.deleteAddressParams(table, id);
			}

			query = new StringBuilder();
			query.append("DELETE FROM ");
			query.append(table);
			query.append(" WHERE id=?");

			delete(query.toString(), id);

			//for city
			if (mode == 5)
			{
				// The city's areas, streets and quarters go with it; the checks above found no
				// houses under them.
				delete("DELETE FROM address_area WHERE cityid=?", id);
				delete("DELETE FROM address_street WHERE cityid=?", id);
				delete("DELETE FROM address_quarter WHERE cityid=?", id);
			}
		}
		else
		{
			throw new BGMessageException("Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.");
		}
	}

	/**
	 * check if there are houses in the city that use this kind of parameter
	 * 
	 * @param id city id
	 * @param name - area, quarter or street
	 * @return false - if there are such houses
	 * @throws SQLException
	 */
	private boolean cityCheck(int id, String name) throws SQLException
	{
		StringBuilder query;
		query = new StringBuilder();
		// name is spliced into table and column names, so it must be area, quarter or street, e.g.
		// address_street joined on h.streetid.
		query.append("SELECT count(*) FROM address_house AS h");
		query.append(" LEFT JOIN address_");
		query.append(name);
		query.append(" AS c ON c.id=h.");
		query.append(name);
		query.append("id");
		query.append(" WHERE c.cityid=");
		query.append(id);
		return check(query.toString());
	}

	/**
	 * run a count query
	 * 
	 * @param query
	 * @return true - if the count is 0
	 * @throws SQLException
	 */
	private boolean check(String query) throws SQLException
	{
		// count(*) returns one row. An empty result keeps false, which blocks deletion.
		boolean unused = false;
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery(query);
		while (rs.next())
		{
			unused = rs.getInt(1) == 0;
		}
		rs.close();
		st.close();
		return unused;
	}

	/**
	 * run a delete query with the given id
	 * 
	 * @param query
	 * @param id
	 * @throws SQLException
	 */
	private void delete(String query, int id) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}
}
