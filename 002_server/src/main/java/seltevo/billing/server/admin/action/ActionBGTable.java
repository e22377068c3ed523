/*
 * Stores and serves column layouts (widths, positions, hidden columns) in user_tables, keyed by
 * user, module and table. A reset deletes the caller's row. A request with width replaces the row
 * for the caller, or for user 0 when as_default is set. Any other request reads the caller's row
 * and falls back to the user 0 row as the shared default.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionBGTable
	extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		String module = getParameter("table_module");
		String table = getParameter("table");
		if (module == null || table == null)
		{
			// Without both keys nothing is read or written and no element is returned.
			return;
		}

		String width = getParameter("width");
		String positions = getParameter("positions");
		String hiddens = getParameter("hiddens");
		String reset = getParameter("reset");

		boolean asDefault = getBooleanParameter("as_default", false);

		if (reset != null)
		{
			// Reset clears only the caller's own row; the user 0 default stays.
			PreparedStatement ps = con.prepareStatement("DELETE FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
			ps.setInt(1, userID);
			ps.setString(2, module);
			ps.setString(3, table);
			ps.executeUpdate();
			ps.close();
		}
		else if (width != null)
		{
			int saveUserId = userID;
			if (asDefault)
			{
				saveUserId = 0;
			}

			// Delete before insert makes a save replace the row rather than add one. Positions and
			// hiddens may be stored as null.
			PreparedStatement ps = con.prepareStatement("DELETE FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
			ps.setInt(1, saveUserId);
			ps.setString(2, module);
			ps.setString(3, table);
			ps.executeUpdate();
			ps.close();

			ps = con.prepareStatement("INSERT INTO user_tables (userId, table_module, table_id, widths, positions, hiddens) VALUES (?, ?, ?, ?, ?, ?)");
			ps.setInt(1, saveUserId);
			ps.setString(2, module);
			ps.setString(3, table);
			ps.setString(4, width);
			ps.setString(5, positions);
			ps.setString(6, hiddens);
			ps.executeUpdate();
			ps.close();
		}
		else
		{
			//	try own properties
			PreparedStatement ps = con.prepareStatement("SELECT widths, positions, hiddens FROM user_tables WHERE userId=? AND table_module=? AND table_id=?");
			ps.setInt(1, userID);
			ps.setString(2, module);
			ps.setString(3, table);
			ResultSet rs = ps.executeQuery();
			// With no row, the request values stay. A request that sends positions or hiddens
			// without width still yields a table_param from them.
			if (rs.next())
			{
				width = rs.getString(1);
				positions = rs.getString(2);
				hiddens = rs.getString(3);
			}
			rs.close();

			if (width != null || positions != null || hiddens != null)
			{
				Element param = createElement(rootNode, "table_param");
				if (width != null)
				{
					param.setAttribute("width", width);
				}
				if (positions != null)
				{
					param.setAttribute("positions", positions);
				}
				if (hiddens != null)
				{
					param.setAttribute("hiddens", hiddens);
				}
			}
			else
			{
				//	try default properties
				ps.setInt(1, 0);
				rs = ps.executeQuery();
				if (rs.next())
				{
					width = rs.getString(1);
					positions = rs.getString(2);
					hiddens = rs.getString(3);
				}
				rs.close();

				if (width != null || positions != null || hiddens != null)
				{
					Element param = createElement(rootNode, "table_param");
					if (width != null)
					{
						param.setAttribute("width", width);
					}
					if (positions != null)
					{
						param.setAttribute("positions", positions);
					}
					if (hiddens != null)
					{
						param.setAttribute("hiddens", hiddens);
					}
				}
			}
			ps.close();
		}
	}
}
